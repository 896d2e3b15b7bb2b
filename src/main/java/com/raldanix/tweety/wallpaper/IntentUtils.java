/*
 * Starts activities without the ActivityNotFoundException that startActivity raises when nothing
 * handles the intent.
 */
package com.raldanix.tweety.wallpaper;

import android.content.Context;
import android.content.Intent;

public final class IntentUtils {

    /**
     * Starts the activity only when one resolves the intent.
     */
    public static void startSafely(Context context, Intent intent) {
        // resolveActivity returns null when no installed activity matches, and the intent is then
        // dropped silently.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
