package com.github.javiersantos.appupdater;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app-update check, which is not served here. The store it asks is absent, so
 * no update is ever found and nothing is shown.
 */
public class AppUpdater {

    private final Context context;
    private int showEvery = 1;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater showEvery(int times) {
        this.showEvery = times;
        return this;
    }

    public void start() {
        Log.i("AppUpdater", context.getPackageName() + ": no update found (checked every " + showEvery + " starts)");
    }
}
