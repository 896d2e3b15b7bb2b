/*
 * Shared helpers for the Robolectric tests. Site runs the local feed site for one test, and
 * startSite serves it on the port of R.string.feed_url, so app and site agree. launch builds a
 * screen, runs the service intent it recorded and waits for the grid. runStartedService calls the
 * recorded service's onHandleIntent directly on the test thread, then drains the main looper so
 * results posted back reach the screen. lastUpdate reads the stored channel stamp.
 */
package com.raldanix.tweety.wallpaper;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the feed site, the host's run of RssService, the main looper and the grid.
 */
final class Feeds {

    /**
     * Runs the feed site during each test.
     */
    static final class Site extends ExternalResource {
        /**
         * Package-visible so a test can stop the site early; after() then stops it a second time.
         */
        HttpServer server;

        @Override
        protected void before() throws IOException {
            server = startSite();
        }

        @Override
        protected void after() {
            server.stop(0);
        }
    }

    static HttpServer startSite() throws IOException {
        return FeedSite.start(Uri.parse(app().getString(R.string.feed_url)).getPort());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Launches the screen, runs the RssService intent it started and waits for the sample's items.
     */
    static <T extends RSSFeedActivity> T launch(Class<T> screen) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen).setup().get();
        runStartedService();
        // The returned titles are dropped, so launch returns even when four items do not appear
        // within five seconds.
        gridTitles(activity, 4);
        return activity;
    }

    static void runStartedService() {
        // Takes the oldest recorded service start and removes it from the list, so each call runs
        // the next one.
        Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(RssService.class, intent).get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUpdate() {
        try (Cursor c = app().getContentResolver().query(FeedContract.Channels.CONTENT_URI, null, null, null, null)) {
            // Reads only the first channel row, which fits tests that store a single channel.
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("last_update"));
        }
    }

    /**
     * Runs the main looper until the grid shows the given number of items, or 5 seconds pass.
     */
    static List<String> gridTitles(RSSFeedActivity activity, int count) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // At most 250 rounds of 20 ms, about 5 seconds; the real sleep lets background threads
        // finish while idleFor advances the main looper's clock by the same amount.
        for (int i = 0; i < 250 && titles.size() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The list is rebuilt each round, so the last snapshot is returned even if its size
            // never reached count.
            titles.clear();
            RecyclerView grid = activity.findViewById(R.id.recycler);
            // Only the grid's attached child views are read, so items scrolled out of view are not
            // counted.
            for (int k = 0; k < grid.getChildCount(); k++) {
                titles.add(((TextView) grid.getChildAt(k).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }
}
