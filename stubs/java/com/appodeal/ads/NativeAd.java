package com.appodeal.ads;

/**
 * Stand-in for an Appodeal native ad (the SDK is not served here); none is ever made.
 */
public interface NativeAd {
}
