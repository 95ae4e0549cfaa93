package com.obvotix.hdstockwallpapers;

import stubserver.StubServer;

/**
 * The app as the tests run it: the stub server is up before ThemeApp starts its prefetch.
 */
public class TestThemeApp extends ThemeApp {

    @Override
    public void onCreate() {
        try {
            StubServer.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        StubServer.setFailing(false);
        super.onCreate();
    }
}
