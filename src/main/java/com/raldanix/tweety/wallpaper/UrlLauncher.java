package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UrlLauncher {

    /**
     * Opens the URL in a browser. Throws ActivityNotFoundException when nothing can open it.
     */
    public static void launchUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
