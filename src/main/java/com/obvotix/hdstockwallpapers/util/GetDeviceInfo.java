/*
 * Converts the display density and the screen-size configuration into Android's standard bucket
 * names.
 */
package com.obvotix.hdstockwallpapers.util;

import android.content.Context;
import android.content.res.Configuration;

public class GetDeviceInfo {

    public static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Thresholds are tested from highest to lowest, so the first match wins. A density of
        // 2.625 fails 4.0 and 3.0, then passes 2.0 and gives "xhdpi"; 0.75 fails every test and
        // gives "ldpi".
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // screenLayout packs several flags; the mask keeps only the size bits so the switch can
        // match them, and any unlisted size falls to "undefined".
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }
}
