package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Appodeal ad SDK, which is not served here: the calls the app makes are
 * accepted and logged, and no ad ever loads.
 */
public class Appodeal {

    private static final String TAG = "Appodeal";

    public static void disableNetwork(Context context, String network) {
        Log.i(TAG, "disableNetwork " + network);
    }

    public static void setAutoCacheNativeIcons(boolean autoCache) {
    }

    public static void setBannerViewId(int id) {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void confirm(int adTypes) {
    }

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.i(TAG, "initialize: no ads in this build");
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    /**
     * Nothing is ever loaded.
     */
    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        Log.i(TAG, "show: no ad loaded");
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
    }
}
