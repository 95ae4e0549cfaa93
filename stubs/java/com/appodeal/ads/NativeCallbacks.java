package com.appodeal.ads;

import java.util.List;

/**
 * Stand-in for Appodeal's native ad callbacks (the SDK is not served here).
 */
public interface NativeCallbacks {
    void onNativeLoaded(List<NativeAd> nativeAds);

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);
}
