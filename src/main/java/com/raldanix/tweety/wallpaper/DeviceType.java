/*
 * Static checks on Build fields that pick out one manufacturer's devices and generic builds.
 */
package com.raldanix.tweety.wallpaper;

import android.os.Build;

public final class DeviceType {

    public static boolean isNook() {
        // Compared ignoring case; a null MANUFACTURER gives false.
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * An emulator or another device without a brand of its own.
     */
    public static boolean isGeneric() {
        return Build.BRAND.startsWith("generic") || Build.DEVICE.startsWith("generic");
    }
}
