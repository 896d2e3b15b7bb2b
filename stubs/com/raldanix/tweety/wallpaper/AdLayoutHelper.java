package com.raldanix.tweety.wallpaper;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and hides the ad layout.
 */
public final class AdLayoutHelper {

    public static void loadInto(Activity activity, LinearLayout layout) {
        layout.setVisibility(View.GONE);
    }
}
