/*
 * Checks the Muzei side of the app. ArtSource, given the command ThemeApp sends at start,
 * publishes one of the stored wallpapers and schedules its next update after the interval kept by
 * PrefHelper. MuzeiSettings stores the interval picked from its list and then closes.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obvotix.hdstockwallpapers.core.ManifestParser;
import com.obvotix.hdstockwallpapers.muzei.ArtSource;
import com.obvotix.hdstockwallpapers.muzei.MuzeiSettings;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

import io.paperdb.Paper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuzeiTest {

    /**
     * 3 × 3600 × 1000 = 10,800,000 ms, the interval that the first row of the settings list
     * stores.
     */
    private static final long THREE_HOURS = 3 * 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void nextArtworkPublishesACachedWallpaperAndSchedulesTheNextAfterTheStoredInterval() throws Exception {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/www/manifest.json"))));
        // The served manifest is parsed from its file on disk and written under the key read back
        // as cached wallpapers, so no MainActivity has to run first.
        Paper.book().write(MainActivity.PPR_ALL_WALLPAPERS_KEY, new ManifestParser().getResults(manifest));
        Context context = ThemeApp.getAppContext();
        PrefHelper.setTimer(context, THREE_HOURS);

        // The command ThemeApp sends at every start
        Intent next = new Intent(context, ArtSource.class)
                .setAction("com.google.android.apps.muzei.api.action.HANDLE_COMMAND")
                .putExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID", 1001);
        long before = System.currentTimeMillis();
        // The result shows up later, so the test polls the source's own preference file rather
        // than checking right after startCommand.
        Robolectric.buildService(ArtSource.class, next).create().startCommand(0, 1);

        SharedPreferences state = context.getSharedPreferences("muzeiartsource_HDStockWallpapersArtSource", Context.MODE_PRIVATE);
        TestSupport.waitFor("the next artwork", () -> state.contains("scheduled_update_time_millis")
                && state.getString("state", "").contains("currentArtwork"));
        long scheduled = state.getLong("scheduled_update_time_millis", 0);
        // The schedule is computed between the two clock reads, so it must lie in [before + 3 h,
        // now + 3 h]. For example, with before = 1,000 ms the value must be at least 10,801,000
        // ms.
        assertTrue(scheduled >= before + THREE_HOURS && scheduled <= System.currentTimeMillis() + THREE_HOURS);
        JSONObject artwork = new JSONObject(state.getString("state", "{}")).getJSONObject("currentArtwork");
        String name = artwork.getString("title");
        assertEquals("http://localhost:8766/images/" + name.toLowerCase() + ".png", artwork.getString("imageUri"));
    }

    @Test
    public void settingsStoreTheChosenInterval() {
        MuzeiSettings settings = Robolectric.buildActivity(MuzeiSettings.class).setup().get();
        ListView intervals = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // With no stored choice, position 3 is checked; tapping row 0 must store three hours and
        // close the screen.
        assertEquals(3, intervals.getCheckedItemPosition());

        intervals.performItemClick(intervals.getChildAt(0), 0, 0);
        assertEquals(THREE_HOURS, (long) PrefHelper.getTimer(settings));
        assertTrue(settings.isFinishing());
    }
}
