/*
 * Holds two process-wide static flags with logging setters. Because the fields are public, code
 * can also write them directly and skip the log lines.
 */
package com.obvotix.hdstockwallpapers.util.booleans;

import android.util.Log;

public class WallpaperBoolean {

    static final String TAG = "WallpaperBoolean";
    public static boolean wallpaperAction;
    public static boolean wallBackPressed;

    public static boolean getWallpaperAction() {
        return wallpaperAction;
    }

    public static void setWallpaperAction(boolean newValue) {
        Log.i(TAG, "setWallpaperAction");
        wallpaperAction = newValue;
    }

    public static boolean getWallBackPressed() {
        return wallBackPressed;
    }

    public static void setWallBackPressed(boolean newValue) {
        Log.i(TAG, "setValue");
        wallBackPressed = newValue;
        // Logs the new value with an empty tag, after the assignment.
        Log.v("", "" + wallBackPressed);
    }

}
