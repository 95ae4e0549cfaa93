/*
 * Checks what the application start does by itself, with no reset first. That is the manifest
 * prefetch into the Paper book, image loader setup, font overriding with no logged error, and the
 * start command sent to ArtSource.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvotix.hdstockwallpapers.core.NodeCategory;
import com.obvotix.hdstockwallpapers.muzei.ArtSource;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThemeAppTest {

    @Test
    public void startSetsUpAndPrefetchesTheManifestAndAsksMuzeiForTheNextArtwork() throws Exception {
        // The test waits on the drawer-items key and then reads the wallpapers key, so both must
        // be stored by the time the first is.
        TestSupport.waitFor("the prefetch", () -> Paper.book().contains(MainActivity.PPR_DRAWER_ITEMS_KEY));
        ArrayList<NodeCategory> cached = Paper.book().read(MainActivity.PPR_ALL_WALLPAPERS_KEY);
        assertEquals("Nature", cached.get(0).name);
        assertEquals(3, cached.get(0).wallpaperList.size());
        assertTrue(ImageLoader.getInstance().isInited());
        // The fonts were overridden without an error
        assertTrue(ShadowLog.getLogsForTag("FontsOverride").isEmpty());

        // The application's next started service is ArtSource, carrying command id 1001.
        Intent muzei = shadowOf(ThemeApp.getInstance()).getNextStartedService();
        assertEquals(ArtSource.class.getName(), muzei.getComponent().getClassName());
        assertEquals(1001, muzei.getIntExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID", 0));
    }
}
