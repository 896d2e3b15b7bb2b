/*
 * Tests what tapping or sharing a grid item does under each display mode: by default it opens
 * RSSClassicContentActivity at the tapped position with OPEN_LINK_IN_APP false, IN_APP loads the
 * item's link in the page's WebView, and EXTERNAL opens a browser or shows an error toast. The two
 * screen subclasses change only getDisplayMode. Activities started in a test are only recorded, so
 * each test builds the detail screen itself from the recorded intent.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.raldanix.tweety.wallpaper.Feeds.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenItemTest {
    @Rule
    public final Feeds.Site site = new Feeds.Site();

    public static class InAppScreen extends RSSFeedActivity {
        @Override
        protected int getDisplayMode() {
            return DisplayMode.IN_APP;
        }
    }

    public static class ExternalScreen extends RSSFeedActivity {
        @Override
        protected int getDisplayMode() {
            return DisplayMode.EXTERNAL;
        }
    }

    /**
     * The position indexes the grid's attached children, which matches the item's position only
     * while the grid is scrolled to the top.
     */
    private static Intent tap(RSSFeedActivity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View currentPage(RSSContentActivity page) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the pager create its page; instantiateItem then hands back the
        // fragment already shown at the current item.
        return ((Fragment) page.pagerAdapter.instantiateItem(page.viewPager, page.viewPager.getCurrentItem())).getView();
    }

    /**
     * A one-row cursor whose link is null, already moved to its row, so the click and share
     * handlers read it as they would a grid item.
     */
    private static MatrixCursor itemWithoutLink() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"link"});
        cursor.addRow(new Object[]{null});
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void tapOpensTheItemsPageAndUpReturnsToTheList() throws Exception {
        RSSFeedActivity list = Feeds.launch(RSSFeedActivity.class);
        Intent detail = tap(list, 1);
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("POSITION", -1));
        assertEquals(false, detail.getBooleanExtra("OPEN_LINK_IN_APP", true));

        RSSClassicContentActivity page = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
        // The page title comes from the sample feed, not from the tapped item.
        assertEquals("Photos", page.getTitle());
        assertEquals("Green", ((TextView) currentPage(page).findViewById(R.id.title)).getText().toString());
        // In the default mode the item's description is loaded as HTML data rather than as a URL.
        assertEquals("A green photo", shadowOf((WebView) currentPage(page).findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL().data);
        // Moving to index 2 must show the third item, Blue, so the pager is indexed like the grid.
        page.viewPager.setCurrentItem(2);
        assertEquals("Blue", ((TextView) currentPage(page).findViewById(R.id.title)).getText().toString());

        // Up from the page starts the list screen again.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertEquals(RSSFeedActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapInAppModeLoadsTheLinkInThePage() throws Exception {
        Intent detail = tap(Feeds.launch(InAppScreen.class), 0);
        assertTrue(detail.getBooleanExtra("OPEN_LINK_IN_APP", false));
        RSSClassicContentActivity page = Robolectric.buildActivity(RSSClassicContentActivity.class, detail).setup().get();
        assertEquals("http://localhost:8089/red.png", shadowOf((WebView) currentPage(page).findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void tapInExternalModeOpensTheBrowserOrToasts() throws Exception {
        ExternalScreen list = Feeds.launch(ExternalScreen.class);
        Intent browser = tap(list, 0);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:8089/red.png"), browser.getData());
        // A null link gives the error toast instead of a view intent.
        list.onItemClick(itemWithoutLink(), 0);
        assertEquals(app().getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        // With checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException; no browser is installed here, so the tap takes that path and
        // must toast the same error.
        shadowOf(app()).checkActivities(true);
        tap(list, 0);
        assertEquals(app().getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheLink() throws Exception {
        RSSFeedActivity list = Feeds.launch(RSSFeedActivity.class);
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(2).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The shared text is the item's link followed by ": "; for an item without a link the
        // whole text is empty, not ": ".
        assertEquals("http://localhost:8089/blue.png: ",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        list.shareItem(itemWithoutLink(), 0);
        assertEquals("", shadowOf(list).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }
}
