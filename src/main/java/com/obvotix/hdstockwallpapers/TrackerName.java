package com.obvotix.hdstockwallpapers;

/**
 * The analytics trackers the app uses.
 */
public enum TrackerName {
    APP
}
