/*
 * Robolectric tests of the full-screen wallpaper view. Each test starts WallpaperFullActivity with
 * an Intent that carries a NodeWallpaper whose url points at a local port, and often waits until
 * the full image has arrived. It then clicks the activity's buttons and checks the dialogs,
 * snackbars, toasts, saved file, media store entry and wallpaper that follow. The image view is
 * read through the activity's static mImageView field, and dialogs through Robolectric's record of
 * the latest dialog.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvotix.hdstockwallpapers.core.NodeWallpaper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperFullActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Every test starts with external storage reported as mounted, so the save test's file
        // under getExternalStorageDirectory has a mounted volume to go to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static WallpaperFullActivity open() {
        return open("forest");
    }

    /**
     * The node's name and its url are set apart: open("dune") fetches dune.png, but the node is
     * still named Forest. setup() takes the activity through create, start and resume before it is
     * returned.
     */
    private static WallpaperFullActivity open(String image) {
        NodeWallpaper node = new NodeWallpaper();
        node.name = "Forest";
        node.author = "Ana Silva";
        node.url = "http://localhost:8766/images/" + image + ".png";
        Intent intent = new Intent(ThemeApp.getAppContext(), WallpaperFullActivity.class)
                .putExtra(WallpaperFullActivity.BUNDLE_TAG, node);
        return Robolectric.buildActivity(WallpaperFullActivity.class, intent).setup().get();
    }

    private static WallpaperFullActivity openLoaded() throws InterruptedException {
        return openLoaded("forest");
    }

    private static WallpaperFullActivity openLoaded(String image) throws InterruptedException {
        WallpaperFullActivity activity = open(image);
        // The condition holds only once the view has a drawable whose intrinsic width is 90, the
        // width of the test images. Until then the drawable is null or has another width, and
        // waiting goes on.
        TestSupport.waitFor("the full image", () -> WallpaperFullActivity.mImageView.getDrawable() != null
                && WallpaperFullActivity.mImageView.getDrawable().getIntrinsicWidth() == 90);
        return activity;
    }

    private static String snackbar(WallpaperFullActivity activity) {
        // Runs the tasks queued on the main looper first, so a snackbar posted from a callback is
        // in the view tree before its text is read. With no snackbar view found, the method gives
        // null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void fullViewDownloadsTheImageWithProgressAndBackCloses() throws Exception {
        WallpaperFullActivity activity = openLoaded();
        // Once the image is in, the newest dialog must still be the progress dialog opened for the
        // download, titled with the downloading string.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.wallpaper_dialog_downloading), progress.getTitleView().getText().toString());

        activity.findViewById(R.id.fab_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStateLeavesTheLoadedImageOut() throws Exception {
        WallpaperFullActivity activity = openLoaded("dune");
        android.os.Bundle state = new android.os.Bundle();
        activity.onSaveInstanceState(state);

        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Flattening the bundle to a parcel measures the bytes the state would take. The image is
        // 90 * 160 * 4 = 57,600 bytes, and the state must stay below that.
        state.writeToParcel(parcel, 0);
        // The image's pixels (90 x 160, four bytes each) would take the saved state past a binder's limit.
        assertTrue(parcel.dataSize() < 90 * 160 * 4);
        parcel.recycle();
    }

    @Test
    public void aFailedDownloadClosesTheFullView() throws Exception {
        // "missing" makes the url end in images/missing.png. The activity must then finish by
        // itself and leave no dialog showing.
        WallpaperFullActivity activity = open("missing");
        TestSupport.waitFor("the failed download", activity::isFinishing);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutNetworkTheDialogClosesTheFullView() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) ThemeApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared before open(), so the activity finds no connection from
        // its first start.
        shadowOf(manager).setActiveNetworkInfo(null);
        WallpaperFullActivity activity = open();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.noconnection), dialog.getTitleView().getText().toString());
        // Pressing the dialog's positive button is the only action taken, and it alone must end
        // the activity.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveCopiesTheImageShowsThePathAndAddsItToTheMediaStore() throws Exception {
        // The permission is granted before the click, so the save goes ahead without a permission
        // request.
        shadowOf(ThemeApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreRecorder media = new MediaStoreRecorder();
        // The provider is registered under MediaStore.AUTHORITY, so the app's media insert reaches
        // this recorder.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        WallpaperFullActivity activity = openLoaded();

        activity.findViewById(R.id.fab_save).performClick();
        // The expected file takes its name from the node's name, "Forest", not from the url's
        // "forest", and sits under HDStockWallpapers/Stock/Wallpapers in external storage.
        File saved = new File(Environment.getExternalStorageDirectory(), "HDStockWallpapers/Stock/Wallpapers/Forest.png");
        TestSupport.waitFor("the media store entry", () -> media.inserted != null);
        assertEquals(new File("stubs/www/images/forest.png").length(), saved.length());
        // The snackbar text is the saved string followed directly by the absolute path, with no
        // separator.
        assertEquals(activity.getString(R.string.wallpaper_toast_saved) + saved, snackbar(activity));
        assertEquals(saved.toString(), media.inserted.getAsString(MediaStore.Images.Media.DATA));
    }

    /**
     * Robolectric's own media provider refuses the _data column that this app's target SDK may
     * still write; this one records the insert.
     */
    public static class MediaStoreRecorder extends ContentProvider {
        /**
         * Holds the values passed to the last insert. It is null until the app inserts, and the
         * save test waits on it.
         */
        ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Keeps only the latest values and answers with the same uri it was given.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return uri; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void saveWithoutTheStoragePermissionSaysDenied() throws Exception {
        WallpaperFullActivity activity = openLoaded();

        activity.findViewById(R.id.fab_save).performClick();
        // Without the grant, clicking save must request the permission with request code 2. The
        // test then delivers the denial itself with that same code, because Robolectric shows no
        // permission dialog to answer.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denied), snackbar(activity));
    }

    @Test
    public void applySetsTheWallpaperAndCloses() throws Exception {
        shadowOf(ThemeApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WallpaperFullActivity activity = openLoaded();
        WallpaperManager manager = WallpaperManager.getInstance(activity);

        activity.findViewById(R.id.fab_apply).performClick();
        TestSupport.waitFor("the wallpaper", () -> TestSupport.wallpaper(manager) != null && activity.isFinishing());
        // 160 is the test image's height, so the applied bitmap keeps the height of the image.
        assertEquals(160, TestSupport.wallpaper(manager).getHeight());
        assertEquals(activity.getString(R.string.wallpaper_toast_applied), snackbar(activity));
    }

    @Test
    public void offersWithNoAdLoadedSayNoOffers() throws Exception {
        // Only open() is used, with no wait for the image, so offers is clicked straight away and
        // must toast no_available_offers.
        WallpaperFullActivity activity = open();

        activity.findViewById(R.id.fab_offers).performClick();
        assertEquals(activity.getString(R.string.no_available_offers), ShadowToast.getTextOfLatestToast());
    }
}
