/*
 * Stores an integer theme choice in the "my_prefs" shared preferences and applies the matching
 * light or dark style resource to a context. Each apply method reads the stored value, copies it
 * into the static theme field and calls setTheme. Three screen families have their own style pair:
 * main, Muzei and wallpaper. The main and Muzei variants also record 0 or 1 in ThemeUtil.sTheme.
 * In the apply methods any nonzero value selects the dark style, while getTheme treats values
 * other than 0 and 1 as light.
 */
package com.obvotix.hdstockwallpapers.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvotix.hdstockwallpapers.R;

public class ApplyTheme {

    public static final String TAG = "ApplyTheme";

    /**
     * Preference key and file name; PrefHelper uses the same file name, so both classes share one
     * preferences file with distinct keys.
     */
    private static String THEME = "app_theme";
    private static String PREFERENCE_NAME = "my_prefs";

    public static final int THEME_DEFAULT = 0;

    /**
     * Overwritten by every apply call and by getTheme, so it holds whichever value was read last.
     */
    private static int theme;

    public static int getConfigTheme(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getInt(THEME, THEME_DEFAULT);
    }

    public static void setConfigTheme(Activity ctx, int t) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putInt(THEME, t).apply();
    }

    /**
     * Persists the value first, then calls ThemeUtil.changeToTheme only for 0 or 1; any other
     * value is stored without that call.
     */
    public static void setConfigTheme2(Activity ctx, int t) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putInt(THEME, t).apply();

        if (t == 0) {
            ThemeUtil.changeToTheme(ctx, 0);
        }
        if (t == 1) {
            ThemeUtil.changeToTheme(ctx, 1);
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user ID.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static void applyThemeMain(Context activity) {
        Log.i(TAG, "applyTheme");
        theme = getConfigTheme(activity);

        if (theme == 0) {
            activity.setTheme(R.style.AppTheme);
            ThemeUtil.sTheme = 0;
        } else {
            activity.setTheme(R.style.AppThemeDark);
            ThemeUtil.sTheme = 1;
        }
    }

    public static void applyThemeMuzei(Context activity) {
        Log.i(TAG, "applyTheme");
        theme = getConfigTheme(activity);

        if (theme == 0) {
            activity.setTheme(R.style.MuzeiTheme);
            ThemeUtil.sTheme = 0;
        } else {
            activity.setTheme(R.style.MuzeiThemeDark);
            ThemeUtil.sTheme = 1;
        }
    }

    /**
     * Unlike the main and Muzei variants, this leaves ThemeUtil.sTheme unchanged.
     */
    public static void applyThemeWall(Context activity) {
        Log.i(TAG, "applyThemeWall");
        theme = getConfigTheme(activity);

        if (theme == 0) {
            activity.setTheme(R.style.WallPaperTheme);
        } else {
            activity.setTheme(R.style.WallPaperThemeDark);
        }
    }

    /**
     * Applies a style and returns the stored theme when it is 0 or 1; for example, a stored 2 hits
     * the default branch, applies AppTheme and returns 0.
     */
    public static int getTheme(Context activity) {
        theme = getConfigTheme(activity);
        int which = 0;

        switch (theme) {
            case 0:
                activity.setTheme(R.style.AppTheme);
                which = 0;
                break;
            case 1:
                activity.setTheme(R.style.AppThemeDark);
                which = 1;
                break;
            default:
                activity.setTheme(R.style.AppTheme);
                break;
        }

        return which;
    }
}
