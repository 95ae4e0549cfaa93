package com.obvotix.hdstockwallpapers.licensing;

/**
 * Told the outcome of LicenseChecker.checkAccess, on the main thread.
 */
public interface LicenseCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
