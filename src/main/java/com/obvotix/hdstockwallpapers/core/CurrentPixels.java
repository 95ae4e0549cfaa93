/*
 * Holds a width and a height as static fields shared across the whole process, and logs each time
 * a setter changes one.
 */
package com.obvotix.hdstockwallpapers.core;

import android.util.Log;

public class CurrentPixels {

    static final String TAG = "CurrentPixels";

    public static int height;

    public static int getHeight() {
        return height;
    }

    public static void setHeight(int newValue) {
        Log.i(TAG, "setValue");
        height = newValue;

    }

    public static int width;

    public static int getWidth() {
        return width;
    }

    public static void setWidth(int newValue) {
        Log.i(TAG, "setValue");
        width = newValue;
    }



}
