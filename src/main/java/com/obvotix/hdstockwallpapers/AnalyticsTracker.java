/*
 * Keeps one analytics Tracker per TrackerName in a lazily created singleton. Each tracker is built
 * once, from the application context and the same ga_tracking_id string, and then reused.
 */
package com.obvotix.hdstockwallpapers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * One Google Analytics tracker per TrackerName, made on first use.
 */
public final class AnalyticsTracker {

    private static AnalyticsTracker sInstance;
    private final Map<TrackerName, Tracker> trackers = new HashMap<>();

    /**
     * synchronized, so two threads asking at the same moment both get the one instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsTracker();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(TrackerName name) {
        // The first request for a name creates its tracker; every later request returns the stored
        // one.
        if (!trackers.containsKey(name)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(ThemeApp.getAppContext());
            trackers.put(name, analytics.newTracker(ThemeApp.getAppContext().getString(R.string.ga_tracking_id)));
        }
        return trackers.get(name);
    }
}
