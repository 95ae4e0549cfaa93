package com.obvotix.hdstockwallpapers.core;

import android.graphics.Bitmap;

public class ScalingUtilities {

    /**
     * Scales the bitmap to exactly height x width.
     */
    public static Bitmap performResize(Bitmap bitmap, int height, int width) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
