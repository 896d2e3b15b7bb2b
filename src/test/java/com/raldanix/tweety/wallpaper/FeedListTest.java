/*
 * Robolectric tests of the feed list screen: launching it shows the sample feed's four items, a
 * fetch starts only once the stored channel is more than five minutes old, a refresh expands the
 * refresh menu item until the service run ends and then stamps last_update, a screen keeps its own
 * feed URL after another feed's screen opens, and an unreachable site still ends the refresh.
 * Services that the activities start are only recorded by the shadow application, and the tests
 * run them by hand through Feeds.runStartedService.
 */
package com.raldanix.tweety.wallpaper;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import static com.raldanix.tweety.wallpaper.Feeds.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    /**
     * Starts the local feed site before each test and stops it after, so every test sees a fresh
     * server.
     */
    @Rule
    public final Feeds.Site site = new Feeds.Site();

    public static class OtherFeedScreen extends RSSFeedActivity {
        @Override
        protected String getFeedUrl() {
            // A second feed on the same local site, so a test can tell which URL a refresh sends.
            return "http://localhost:8089/other.xml";
        }
    }

    @Test
    public void launchShowsTheFeedsItems() throws Exception {
        RSSFeedActivity activity = Feeds.launch(RSSFeedActivity.class);
        assertEquals(Arrays.asList("Red", "Green", "Blue", "Yellow"), Feeds.gridTitles(activity, 4));
    }

    @Test
    public void fetchesOnlyWhenLastUpdateIsOlderThanFiveMinutes() {
        // A channel row for the app's own feed, stamped now, is stored before the screen is built,
        // so setup finds it fresh and no service start is recorded.
        ContentValues channel = new ContentValues();
        channel.put("link", app().getString(R.string.feed_url));
        channel.put("last_update", DateUtils.now());
        app().getContentResolver().insert(FeedContract.Channels.CONTENT_URI, channel);
        RSSFeedActivity activity = Robolectric.buildActivity(RSSFeedActivity.class).setup().get();
        assertNull(shadowOf(app()).getNextStartedService());

        ContentValues stale = new ContentValues();
        // Six minutes ago, one minute past the five-minute limit; with null selection the update
        // restamps every channel row.
        stale.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        app().getContentResolver().update(FeedContract.Channels.CONTENT_URI, stale, null, null);
        // Asks for a refresh again on the same screen, which now finds the channel stale and
        // starts the service.
        activity.refreshFeed(false);
        assertNotNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void refreshShowsProgressKeepsItemsAndStampsLastUpdate() throws Exception {
        RSSFeedActivity activity = Feeds.launch(RSSFeedActivity.class);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The click clears the stamp to an empty string before any fetch, while the four items
        // already in the grid stay shown.
        assertEquals("", Feeds.lastUpdate());
        assertEquals(4, Feeds.gridTitles(activity, 4).size());

        // Sends the broadcast the service sends when it starts a fetch; the main looper must be
        // idled so the receiver gets it and expands the refresh item.
        app().sendBroadcast(new Intent("com.raldanix.tweety.wallpaper.intent.action.FEED_STARTING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", app().getString(R.string.feed_url)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refresh.isActionViewExpanded());

        // Running the recorded service ends the fetch: the item collapses, the stamp parses again,
        // and the items table still holds four rows rather than eight.
        Feeds.runStartedService();
        assertFalse(refresh.isActionViewExpanded());
        assertNotNull(DateUtils.parse(Feeds.lastUpdate()));
        assertEquals(4, app().getContentResolver().query(FeedContract.Items.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void aScreenKeepsItsFeedWhenAnotherFeedsScreenOpens() throws Exception {
        RSSFeedActivity activity = Feeds.launch(RSSFeedActivity.class);
        // Building this screen records its own service start, so the list is cleared and the next
        // recorded start comes from the click.
        Robolectric.buildActivity(OtherFeedScreen.class).setup();
        shadowOf(app()).clearStartedServices();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(app().getString(R.string.feed_url), shadowOf(app()).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void unreachableFeedStillEndsTheRefresh() throws Exception {
        // The server is stopped before the screen is built, so its fetch fails to connect.
        site.server.stop(0);
        RSSFeedActivity activity = Robolectric.buildActivity(RSSFeedActivity.class).setup().get();
        Feeds.runStartedService();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertNotNull(DateUtils.parse(Feeds.lastUpdate()));
    }
}
