/*
 * Exercises WallpaperFrag, the wallpaper grid of one category, reached by tapping the City card on
 * a main screen built by MainActivityTest.startWithCategories. It covers opening the full view,
 * the columns choice, the hint snackbar, setting a wallpaper by long press, and the category
 * list's own fetch with retry when no categories are cached. grid reads the frag's view, so it
 * works only once openCity has waited for that view.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvotix.hdstockwallpapers.core.NodeWallpaper;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.fragment.WallpaperCatFrag;
import com.obvotix.hdstockwallpapers.fragment.WallpaperFrag;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

import io.paperdb.Paper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperFragTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Looks the fragment up by FRAG_TAG on every call, so it reads whichever WallpaperFrag is
     * current at that moment.
     */
    private static RecyclerView grid(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag(WallpaperFrag.FRAG_TAG)
                .getView().findViewById(R.id.recycler_view);
    }

    /**
     * Taps the third category's card (City: three wallpapers) and waits for its thumbnails.
     */
    private static MainActivity openCity() throws Exception {
        MainActivity activity = MainActivityTest.startWithCategories();
        // The tap needs child index 2, so all three cards must be laid out first.
        TestSupport.waitFor("the third card", () -> ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount() == 3);
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(2).performClick();
        TestSupport.waitFor("the thumbnails", () -> {
            WallpaperFrag frag = (WallpaperFrag) activity.getSupportFragmentManager().findFragmentByTag(WallpaperFrag.FRAG_TAG);
            // The fragment and its view appear only after the transaction runs; three grid
            // children match City's three wallpapers.
            return frag != null && frag.getView() != null && grid(activity).getChildCount() == 3;
        });
        return activity;
    }

    @Test
    public void categoryCardOpensItsWallpapersAndATapOpensTheFullView() throws Exception {
        MainActivity activity = openCity();
        assertEquals("City", MainActivityTest.title(activity));
        // Before any columns choice, the grid uses a GridLayoutManager.
        assertTrue(grid(activity).getLayoutManager() instanceof GridLayoutManager);

        grid(activity).getChildAt(1).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperFullActivity.class.getName(), full.getComponent().getClassName());
        // The second thumbnail's wallpaper, Bridge, is passed to WallpaperFullActivity as a
        // serializable extra under BUNDLE_TAG.
        assertEquals("Bridge", ((NodeWallpaper) full.getSerializableExtra(WallpaperFullActivity.BUNDLE_TAG)).name);
    }

    @Test
    public void columnsChoiceIsKeptAndRelaysTheGrid() throws Exception {
        MainActivity activity = openCity();
        WallpaperFrag frag = (WallpaperFrag) activity.getSupportFragmentManager().findFragmentByTag(WallpaperFrag.FRAG_TAG);

        RoboMenuItem columns = new RoboMenuItem(R.id.menu_item_columns);
        columns.setTitle("Columns");
        frag.onOptionsItemSelected(columns);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Row 0 of the columns dialog stores 1 column, after which the grid uses a plain
        // LinearLayoutManager.
        TestSupport.choose(dialog, 0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PrefHelper.getConfigColumns(activity));
        RecyclerView.LayoutManager manager = grid(activity).getLayoutManager();
        assertTrue(manager instanceof LinearLayoutManager && !(manager instanceof GridLayoutManager));
    }

    @Test
    public void hintActionDismissesTheHintForGood() throws Exception {
        MainActivity activity = openCity();
        // Opening a category shows a hint snackbar with an action; tapping it sets the stored flag
        // that removes the hint.
        View action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertNotNull(action);

        action.performClick();
        assertTrue(PrefHelper.getSnackbarRemove(activity));
    }

    @Test
    public void longPressOnAThumbnailSetsTheWallpaper() throws Exception {
        MainActivity activity = openCity();
        WallpaperManager manager = WallpaperManager.getInstance(activity);

        grid(activity).getChildAt(0).performLongClick();
        TestSupport.waitFor("the wallpaper", () -> TestSupport.wallpaper(manager) != null);
        // The long-pressed first thumbnail becomes the system wallpaper; read back through
        // TestSupport.wallpaper, it is 90 pixels wide.
        assertEquals(90, TestSupport.wallpaper(manager).getWidth());
    }

    @Test
    public void categoryListFetchesItselfWhenTheCacheIsEmptyAndOffersRetry() throws Exception {
        // A later run whose cache holds no categories: the list asks the server itself.
        android.preference.PreferenceManager.getDefaultSharedPreferences(ThemeApp.getAppContext()).edit()
                .putBoolean(MainActivity.MAIN_ACTIVITY_FIRST_RUN_FLAG, false).commit();
        UtilCat.mDataCat = null;
        UtilCat.mDataCats = null;
        StubServer.setFailing(true);
        // With the first-run flag false and nothing cached, the failing server leaves the category
        // list showing its retry panel.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the retry panel", () -> {
            View retry = activity.findViewById(R.id.retry_explore);
            return retry != null && retry.getVisibility() == View.VISIBLE;
        });

        StubServer.setFailing(false);
        // After the retry succeeds, the spinner is hidden and the three downloaded categories are
        // also written to the Paper book.
        activity.findViewById(R.id.button_retry).performClick();
        TestSupport.waitFor("the cards", () -> ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount() > 0);
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.spinner_explore).getVisibility());
        assertEquals(3, Paper.book().read(MainActivity.PPR_ALL_WALLPAPERS_KEY, new java.util.ArrayList<>()).size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(WallpaperCatFrag.FRAG_TAG));
    }
}
