/*
 * Exercises MainActivity from start-up through the StubServer manifest download. It covers the
 * first run's category cards, drawer and changelog, reuse of the stored copy on a later run, the
 * retry screen after a failed download, and the no-connection dialog. It also covers drawer and
 * back navigation, menu actions and the set-wallpaper intent. Each test starts from
 * TestSupport.reset and syncs with background work through TestSupport.waitFor, which runs the
 * main looper until a condition holds. The two static helpers are shared with SettingsTest and
 * WallpaperFragTest, which need a main screen already showing categories.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvotix.hdstockwallpapers.fragment.RetryFrag;
import com.obvotix.hdstockwallpapers.fragment.WallpaperCatFrag;
import com.obvotix.hdstockwallpapers.fragment.WallpaperFrag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds and fully sets up a MainActivity, then waits until the category RecyclerView has at
     * least one laid-out child. A null view is tolerated while the list is not yet in the layout.
     */
    static MainActivity startWithCategories() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the category cards", () -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            return list != null && list.getChildCount() > 0;
        });
        return activity;
    }

    /**
     * Reads the toolbar title, which the tests use to tell which screen the content frame is
     * showing.
     */
    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void firstRunDownloadsCachesAndShowsTheCategoriesAndTheChangelog() throws Exception {
        MainActivity activity = startWithCategories();

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The served manifest holds three categories with Nature first, so both the cards and the
        // drawer list count three.
        assertEquals("Nature", ((TextView) list.getChildAt(0).findViewById(R.id.cat_text)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, activity.mDrawerList.getAdapter().getCount());
        assertEquals("Categories", title(activity));
        // The first run leaves the changelog as the latest dialog.
        MaterialDialog changelog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.changelog), changelog.getTitleView().getText().toString());
    }

    @Test
    public void laterRunReadsTheCacheWithoutARequest() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The drawer adapter is set once the categories arrive, so its presence marks the first
        // download as done.
        TestSupport.waitFor("the download", () -> first.get().mDrawerList.getAdapter() != null);
        first.pause().stop().destroy();
        // Clearing these in-memory copies makes the second start rebuild its categories from the
        // Paper book the first start wrote, which reset does not clear between the two starts.
        com.obvotix.hdstockwallpapers.core.UtilCat.mDataCat = null;
        com.obvotix.hdstockwallpapers.core.UtilCat.mDrawerListItems = null;
        // Snapshot of the server's manifest hit count; if it is unchanged at the end, the later
        // start made no request.
        int requests = StubServer.manifestRequests();

        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the categories", () -> later.mDrawerList.getAdapter() != null);
        assertEquals(3, later.mDrawerList.getAdapter().getCount());
        assertEquals("City", later.nodeCategories.get(2).name);
        assertEquals(requests, StubServer.manifestRequests());
    }

    @Test
    public void failedDownloadShowsRetryWhoseButtonDownloadsAgain() throws Exception {
        // With the server failing, the download ends on RetryFrag instead of the category list.
        StubServer.setFailing(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the retry screen", () ->
                activity.getSupportFragmentManager().findFragmentByTag(RetryFrag.FRAG_TAG) != null);

        StubServer.setFailing(false);
        // The server is healed first so that the retry's new download can succeed and replace
        // RetryFrag with WallpaperCatFrag.
        activity.findViewById(R.id.button_retry).performClick();
        TestSupport.waitFor("the categories", () ->
                activity.getSupportFragmentManager().findFragmentByTag(WallpaperCatFrag.FRAG_TAG) != null);
        assertEquals(3, activity.nodeCategories.size());
    }

    @Test
    public void rotationOnTheRetryScreenDownloadsAgainAndLeavesTheOldScreenAlone() throws Exception {
        StubServer.setFailing(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = controller.get();
        TestSupport.waitFor("the retry screen", () ->
                old.getSupportFragmentManager().findFragmentByTag(RetryFrag.FRAG_TAG) != null);

        StubServer.setFailing(false);
        // recreate destroys the old activity and builds a new one, as a configuration change does.
        // The new activity must run its own download and fill its drawer with the three
        // categories.
        MainActivity rotated = controller.recreate().get();
        // Destroyed by the rotation, the old screen counts as finishing: late download callbacks skip it.
        assertTrue(old.isFinishing());
        TestSupport.waitFor("the drawer", () -> rotated.mDrawerList.getAdapter() != null
                && rotated.mDrawerList.getAdapter().getCount() == 3);
    }

    @Test
    public void noConnectionDialogClosesTheApp() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) ThemeApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline, so the no-connection
        // dialog is shown.
        shadowOf(manager).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noconnection), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // TestSupport.finishing reads Activity's own finished flag, so the check is not met by
        // MainActivity's override, which also counts a destroyed activity.
        assertTrue(TestSupport.finishing(activity));
    }

    @Test
    public void drawerOpensACategoryAndBackReturnsToTheCategoriesThenLeaves() throws Exception {
        MainActivity activity = startWithCategories();

        // Opened without animation so the drawer is open at once; back must then close it rather
        // than leave.
        activity.mDrawerLayout.openDrawer(android.view.Gravity.START, false);
        activity.onBackPressed();
        assertFalse(TestSupport.finishing(activity));
        // The drawer's close animation does not run here; settle it.
        activity.mDrawerLayout.closeDrawer(android.view.Gravity.START, false);

        // Position and id 1 pick the second category, Canyons; the fragment change shows only
        // after the looper is idled.
        activity.mDrawerList.performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof WallpaperFrag);
        assertEquals("Canyons", title(activity));

        // The first back leaves a category's wallpapers for the category list; only a second back
        // finishes the activity.
        activity.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Categories", title(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WallpaperCatFrag);

        activity.onBackPressed();
        assertTrue(TestSupport.finishing(activity));
    }

    @Test
    public void menuItemsStartTheirScreensAndIntents() throws Exception {
        MainActivity activity = startWithCategories();

        // getNextStartedActivity pops started intents in order, so each assertion sees the intent
        // of the item just selected.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_rate_now));
        assertEquals("market://details?id=com.obvotix.hdstockwallpapers",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_muzeisettings));
        assertEquals(com.obvotix.hdstockwallpapers.muzei.MuzeiSettings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Contact starts no activity; it swaps the content to a contact screen with its floating
        // button visible.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_contact));
        assertEquals("Contact", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_contact).getVisibility());

        int requests = StubServer.manifestRequests();
        // Update starts a new download, seen as a rise in the manifest hit count.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_update));
        TestSupport.waitFor("the new download", () -> StubServer.manifestRequests() > requests);
    }

    @Test
    public void setWallpaperIntentShowsTheFirstCategory() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.waitFor("the categories", () -> activity.nodeCategories != null);

        // Delivered to the running activity after the categories exist, the intent opens the first
        // category, Nature, as a WallpaperFrag.
        controller.newIntent(new Intent(Intent.ACTION_SET_WALLPAPER));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Nature", title(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(WallpaperFrag.FRAG_TAG) instanceof WallpaperFrag);
    }
}
