/*
 * Robolectric tests of the detail screen: open stores items through the real FeedProvider and
 * starts RSSClassicContentActivity on them, and menu reads the options menu once pending
 * main-thread work has run. They check which menu entries each page offers and the order in which
 * content falls back.
 */
package com.raldanix.tweety.wallpaper;

import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.raldanix.tweety.wallpaper.Feeds.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Stores the items for channel 1 and opens its detail screen at position 0.
     */
    static RSSClassicContentActivity open(boolean openLinkInApp, String... links) {
        for (String link : links) {
            ContentValues item = new ContentValues();
            item.put("channel_id", 1);
            item.put("title", "Photo " + link);
            item.put("link", link);
            // The link doubles as the photo to download, so every page has a media_link.
            item.put("media_link", link);
            app().getContentResolver().insert(FeedContract.Items.CONTENT_URI, item);
        }
        Intent intent = new Intent(app(), RSSClassicContentActivity.class)
                .putExtra("CHANNELID", 1L).putExtra("OPEN_LINK_IN_APP", openLinkInApp);
        // setup drives the activity through create, start, resume and visible, so the pager and
        // the menu exist.
        return Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
    }

    private static Menu menu(RSSClassicContentActivity page) {
        // Page changes invalidate the menu through posted work; idling the main looper runs that
        // work before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getOptionsMenu();
    }

    @Test
    public void menuOffersRefreshOnlyForALinkOpenedInTheApp() {
        // Page 0 has an empty link and page 1 a null one; only page 2 has a real link. The null
        // link never clashes in the unique index.
        RSSClassicContentActivity inApp = open(true, "", null, "http://localhost:8089/red.png");
        assertNull(menu(inApp).findItem(R.id.refresh));
        inApp.viewPager.setCurrentItem(1);
        assertNull(menu(inApp).findItem(R.id.refresh));
        inApp.viewPager.setCurrentItem(2);
        assertNotNull(menu(inApp).findItem(R.id.refresh));
        assertNotNull(menu(inApp).findItem(R.id.download));

        // No items are added here, so page 1 is the null-link item stored earlier in this test for
        // channel 1.
        RSSClassicContentActivity internal = open(false);
        internal.viewPager.setCurrentItem(1);
        assertNull(menu(internal).findItem(R.id.refresh));
    }

    @Test
    public void contentFallsBackToDescriptionThenSummary() {
        MatrixCursor cursor = new MatrixCursor(new String[]{"content", "description", "summary"});
        cursor.addRow(new Object[]{"c", "d", "s"});
        cursor.addRow(new Object[]{"", "d", "s"});
        // The first row gives c, the second skips the empty content, and the third skips two
        // nulls.
        cursor.addRow(new Object[]{null, null, "s"});
        cursor.moveToFirst();
        assertEquals("c", RSSContentActivity.getContent(cursor));
        cursor.moveToNext();
        assertEquals("d", RSSContentActivity.getContent(cursor));
        cursor.moveToNext();
        assertEquals("s", RSSContentActivity.getContent(cursor));
    }
}
