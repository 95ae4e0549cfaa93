package com.appodeal.ads;

/**
 * Stand-in for Appodeal's banner callbacks (the SDK is not served here).
 */
public interface BannerCallbacks {
    void onBannerLoaded(int height, boolean isPrecache);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerClicked();
}
