/*
 * Looks up a screen's title by its index in a resource array, with a bounds check so an index
 * outside it gives null.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;

/**
 * The titles of the screens listed in R.array.activity_000_classes, at the same index.
 */
public final class FeedTitles {

    /**
     * Returns null for an index outside the array, such as -1 for an unlisted screen.
     */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // With three titles, index 2 returns the last one and index 3 returns null.
        return (index >= 0 && index < titles.length) ? titles[index] : null;
    }
}
