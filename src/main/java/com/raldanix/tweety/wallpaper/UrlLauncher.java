/*
 * Opens a URL with ACTION_VIEW and turns a null URL into the same ActivityNotFoundException that
 * startActivity throws when no app handles it.
 */
package com.raldanix.tweety.wallpaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlLauncher {

    /**
     * Opens the URL in a browser. Throws ActivityNotFoundException when there is no URL or nothing
     * can open it.
     */
    public static void launchUrl(Context context, String url) {
        if (url == null) {
            // Thrown before Uri.parse, so callers need one catch for both failures.
            throw new ActivityNotFoundException("No URL");
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
