package com.obvotix.hdstockwallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.util.booleans.WallpaperBoolean;

import io.paperdb.Paper;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub server, clears what the app keeps in statics between tests, and waits for the
 * app's background work.
 */
public final class TestSupport {

    /**
     * Waits for the prefetch that every app start makes, then clears what it and earlier tests
     * left behind.
     */
    public static void reset() throws Exception {
        waitFor("the start's prefetch", () -> Paper.book().contains(MainActivity.PPR_ALL_WALLPAPERS_KEY));
        UtilCat.mDataCat = null;
        UtilCat.mDataCats = null;
        UtilCat.mDrawerListItems = null;
        WallpaperBoolean.wallBackPressed = false;
        WallpaperBoolean.wallpaperAction = false;
        MainActivity.activity = null;
        Paper.book().destroy();
    }

    /**
     * Activity.isFinishing itself: MainActivity's override also asks for isDestroyed.
     */
    public static boolean finishing(android.app.Activity activity) throws ReflectiveOperationException {
        java.lang.reflect.Field finished = android.app.Activity.class.getDeclaredField("mFinished");
        finished.setAccessible(true);
        return finished.getBoolean(activity);
    }

    /**
     * Picks an item of a shown list dialog as a tap would.
     */
    public static void choose(com.afollestad.materialdialogs.MaterialDialog dialog, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system wallpaper that was set, or null.
     */
    public static android.graphics.Bitmap wallpaper(android.app.WallpaperManager manager) {
        android.os.ParcelFileDescriptor file = manager.getWallpaperFile(android.app.WallpaperManager.FLAG_SYSTEM);
        return file == null ? null : android.graphics.BitmapFactory.decodeFileDescriptor(file.getFileDescriptor());
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
