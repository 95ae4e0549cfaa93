/*
 * Provides typed getters and setters over the "my_prefs" file that ApplyTheme also uses. Each key
 * has a default that is returned when the key has never been written. Setters commit with apply(),
 * which updates the in-memory values at once and writes to disk in the background, so a getter
 * called right after a setter already sees the new value.
 */
package com.obvotix.hdstockwallpapers.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {

    public static final int COLUMNS_DEFAULT = 2;
    public static final boolean LICENSED_DEFAULT = false;
    public static final boolean SNACKBAR_REMOVE_DEFAULT = false;
    public static final int REMOVE_DEFAULT = 0;
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    public static final long TIMER_DEFAULT = (long) 24 * 3600 * 1000;
    /**
     * Boxed, but unboxed when passed to getBoolean as the default.
     */
    public static final Boolean FIRSTRUN_DEFAULT = true;
    private static String NUM_COLUMNS = "number_columns";
    private static String LICENSED = "license_check";
    private static String REMOVE = "remove_app";
    private static String SNACKBAR_REMOVE = "snackbar_remove";
    private static String TIMER = "timer";
    private static String FIRSTRUN = "first_run";
    /**
     * Shared with ApplyTheme, so every key name here must stay distinct from "app_theme".
     */
    private static String PREFERENCE_NAME = "my_prefs";

    public static int getConfigColumns(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getInt(NUM_COLUMNS, COLUMNS_DEFAULT);
    }

    public static void setConfigColumns(Context ctx, int columns) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putInt(NUM_COLUMNS, columns).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static Boolean getConfigLicense(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getBoolean(LICENSED, LICENSED_DEFAULT);
    }

    /**
     * The Boolean argument is unboxed by putBoolean, so passing null throws a
     * NullPointerException; the same holds for the other Boolean setters.
     */
    public static void setConfigLicense(Context ctx, Boolean columns) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putBoolean(LICENSED, columns).apply();
    }

    public static Boolean getSnackbarRemove(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getBoolean(SNACKBAR_REMOVE, SNACKBAR_REMOVE_DEFAULT);
    }

    public static void setSnackbarRemove(Context ctx, Boolean remove) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putBoolean(SNACKBAR_REMOVE, remove).apply();
    }

    public static Boolean getFirstRun(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getBoolean(FIRSTRUN, FIRSTRUN_DEFAULT);
    }

    public static void setFirstRun(Context ctx, Boolean firstRun) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putBoolean(FIRSTRUN, firstRun).apply();
    }

    public static int getRemoveApp(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getInt(REMOVE, REMOVE_DEFAULT);
    }

    public static void setRemoveApp(Context ctx, int remove) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putInt(REMOVE, remove).apply();
    }

    /**
     * The stored long is boxed into a Long on return; until setTimer runs, the one-day default
     * comes back.
     */
    public static Long getTimer(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getLong(TIMER, TIMER_DEFAULT);
    }

    public static void setTimer(Context ctx, long time) {
        SharedPreferences prefs = getPreferences(ctx);

        prefs.edit().putLong(TIMER, time).apply();
    }

}
