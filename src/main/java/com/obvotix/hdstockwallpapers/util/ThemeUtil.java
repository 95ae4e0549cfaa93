package com.obvotix.hdstockwallpapers.util;

import android.app.Activity;

public class ThemeUtil {

    /**
     * 0 light, 1 dark: the style that ApplyTheme set last.
     */
    public static int sTheme;

    /**
     * The activity is created again, so it takes the new theme at once.
     */
    public static void changeToTheme(Activity activity, int theme) {
        sTheme = theme;
        activity.recreate();
    }
}
