/*
 * Closes a Closeable and swallows any IOException. null is ignored, and other exceptions still
 * propagate.
 */
package com.obvotix.hdstockwallpapers.core.crop;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
