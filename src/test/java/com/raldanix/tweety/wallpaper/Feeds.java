package com.raldanix.tweety.wallpaper;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: lets the main looper and the loader's thread run, and reads the grid.
 */
final class Feeds {

    /**
     * Runs the main looper until the grid shows the given number of items, or 5 seconds pass.
     */
    static List<String> gridTitles(RSSFeedActivity activity, int count) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 250 && titles.size() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            titles.clear();
            RecyclerView grid = activity.findViewById(R.id.recycler);
            for (int k = 0; k < grid.getChildCount(); k++) {
                titles.add(((TextView) grid.getChildAt(k).findViewById(R.id.title)).getText().toString());
            }
        }
        return titles;
    }
}
