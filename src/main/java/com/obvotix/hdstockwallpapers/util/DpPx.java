/*
 * Converts dp to pixels by screen density, rounded to the nearest pixel: 15 dp at density 1.5
 * gives 23.
 */
package com.obvotix.hdstockwallpapers.util;

import android.content.Context;

public class DpPx {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
