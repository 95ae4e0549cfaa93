/*
 * Thin wrappers over android.util.Log at debug, info and error level. The three-argument error
 * also logs the throwable's stack trace.
 */
package com.obvotix.hdstockwallpapers.util;

import android.util.Log;

public class Utils {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
