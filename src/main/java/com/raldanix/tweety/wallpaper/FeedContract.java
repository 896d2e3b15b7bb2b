/*
 * Holds the provider authority and the two table URIs; FeedProvider reads the path segment after
 * the authority as the table name.
 */
package com.raldanix.tweety.wallpaper;

import android.net.Uri;

/**
 * The tables of FeedProvider.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.raldanix.tweety.wallpaper.feed";

    public static final class Channels {
        /**
         * Appending a row id, as ContentUris does, targets a single row.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Items {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}
