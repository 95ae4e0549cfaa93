/*
 * Reads this app's own versionCode and versionName from the PackageManager. It can also compare
 * the versionCode with a "Build Number" kept in caller-supplied preferences to spot an upgrade.
 * Each method first saves the given context in the static mContext. A failed package lookup prints
 * its stack trace and leaves the default in place: 0 for numbers, null for the name.
 */
package com.obvotix.hdstockwallpapers.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ChangeLogUtil extends Activity {

    /**
     * Replaced on every call and kept statically afterwards, so it holds the most recent caller's
     * context.
     */
    private static Context mContext;

    // Returns 0 when a newer build was detected and stored, 1 otherwise.
    public static int checkBuild(Context context, SharedPreferences sharedPreferences) {
        mContext = context;
        int buildNumber;
        int newBuildNumber = 0;
        boolean done;
        // The stored number defaults to 1. On a first run with versionCode 5, 5 > 1 stores 5 and
        // returns 0. A later call with the same build compares 5 > 5, stores nothing and returns
        // 1.
        buildNumber = sharedPreferences.getInt("Build Number", 1);
        PackageManager manager = mContext.getPackageManager();
        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(
                        mContext.getPackageName(), 0);
                newBuildNumber = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // If the lookup failed, newBuildNumber stays 0, which never exceeds the default of 1, so
        // no write happens.
        if (newBuildNumber > buildNumber) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("Build Number", newBuildNumber);
            editor.apply();
            done = true;
        } else {
            done = false;
        }
        return done ? 0 : 1;
    }

    /**
     * Returns 0 when the package lookup fails or the manager is null.
     */
    public static int getVersion(Context context) {
        mContext = context;
        int newBuildNumber = 0;
        PackageManager manager = mContext.getPackageManager();
        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(
                        mContext.getPackageName(), 0);
                newBuildNumber = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return newBuildNumber;
    }

    /**
     * Returns null when the package lookup fails or the manager is null, so callers must handle a
     * null name.
     */
    public static String getBuild(Context context) {
        mContext = context;
        PackageManager manager = mContext.getPackageManager();
        String newVersionName = null;
        if (manager != null) {
            try {
                PackageInfo info = manager.getPackageInfo(
                        mContext.getPackageName(), 0);
                newVersionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return newVersionName;
    }

}
