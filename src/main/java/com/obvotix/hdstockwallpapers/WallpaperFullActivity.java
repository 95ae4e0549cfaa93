/*
 * Shows one wallpaper full-screen and lets the user save it, set it as the wallpaper or open an ad
 * offer. The NodeWallpaper passed in the intent supplies the URL to load through the shared
 * ImageLoader and the name used for files. A progress dialog is shown only when the image is not
 * already in the disk cache. Saving copies the cached file, or a fresh download, into an external
 * folder and registers it with the media store. Applying writes the loaded bitmap as a PNG and
 * then either sets it directly through AsyncTaskApplyWall or first passes it through uCrop, whose
 * result comes back in onActivityResult. On Android M and later, both actions first ask for
 * storage permission and resume in onRequestPermissionsResult according to the request code.
 */
package com.obvotix.hdstockwallpapers;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.appodeal.ads.Appodeal;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.crash.FirebaseCrash;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.obvotix.hdstockwallpapers.core.CurrentPixels;
import com.obvotix.hdstockwallpapers.core.NetworkUtil;
import com.obvotix.hdstockwallpapers.core.NodeWallpaper;
import com.obvotix.hdstockwallpapers.core.ScalingUtilities;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.core.crop.Util;
import com.obvotix.hdstockwallpapers.fragment.WallpaperCatFrag;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.DpPx;
import com.obvotix.hdstockwallpapers.util.GetDeviceInfo;
import com.obvotix.hdstockwallpapers.util.Utils;
import com.obvotix.hdstockwallpapers.util.booleans.WallpaperBoolean;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import uk.co.senab.photoview.PhotoView;

public class WallpaperFullActivity extends AppCompatActivity {
    public static final String TAG = "wallpaperfull";
    public static final String BUNDLE_TAG = "wallpaper_activity_data";
    /**
     * Request code that resumes the save task (getImage) once storage permission is granted.
     */
    private static final int REQUEST_CODE_STORAGE = 2;
    /**
     * Request code that resumes the apply task once storage permission is granted. It is kept
     * apart from REQUEST_CODE_STORAGE so the callback knows which action to continue.
     */
    private static final int REQUEST_CODE_APPLY_STORAGE = 3;
    /**
     * Static, so it holds the view of the most recently created instance. The cancel button built
     * by createDownloadDialog cancels the display task on this field.
     */
    public static PhotoView mImageView;
    FloatingActionMenu fabMenu;
    /**
     * The running apply task. The apply dialog's Cancel button cancels it through this field, so
     * it is assigned before execute is called.
     */
    applyImage mImageTask;
    /**
     * The bitmap the apply task writes out. It is set to the loaded image when loading completes,
     * or replaced by a resized copy when loadwall runs.
     */
    private Bitmap croppedBitmap;
    /**
     * Target folder made of three nested string resources under the external storage root.
     * onCreate creates it, and each task calls mkdirs again if it has disappeared.
     */
    private File dir;
    /**
     * Target wallpaper size chosen by loadwall. Only loadwall assigns it, so it stays 0 otherwise.
     * The apply task copies it into CurrentPixels.
     */
    private int width;
    private int height;
    /**
     * The full image as loaded. The apply task uses it only when croppedBitmap is null.
     */
    private Bitmap originalBitmap;
    private NodeWallpaper mNode;
    /**
     * True only while the image is downloading rather than coming from the disk cache. Progress
     * updates and the dialog dismissal on completion depend on it.
     */
    Boolean loaded = false;
    /**
     * Download progress dialog shared by the load callbacks and the lifecycle methods. It can be
     * null after onStop or onDestroy, so every callback that uses it checks for null and rebuilds
     * it.
     */
    MaterialDialog mDialog;


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, the point at which an activity theme
        // must already be in place.
        ApplyTheme.applyThemeWall(this);
        super.onCreate(savedInstanceState);

        // The folder is nested from the three resources as main/theme/wallpaper under the external
        // storage root.
        dir = new File(Environment.getExternalStorageDirectory(),
                super.getResources().getString(R.string.main_external_storage_folder) + "/" + super.getResources().getString(R.string.theme_external_storage_folder) + "/" + super.getResources().getString(R.string.wallpaper_external_storage_folder)
        );

        // A folder that cannot be created only produces a message and an analytics event. The
        // activity keeps running, and both tasks try mkdirs again later.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Snackbar.make(getWindow().findViewById(android.R.id.content),
                        getString(R.string.error_create_wallpaper_directory) + " " + dir, Snackbar.LENGTH_LONG).show();

                MainActivity.logEvents("createDirectory", "Directory not created", "createDirectory");
            }
        }

        setContentView(R.layout.activity_wallpaper_full);

        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_main);

        // Declared final so the Palette callback inside the load listener can recolour this button
        // and the other three.
        final FloatingActionButton fab_apply = (FloatingActionButton) findViewById(R.id.fab_apply);
        fab_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyImage();
            }
        });

        final FloatingActionButton fab_save = (FloatingActionButton) findViewById(R.id.fab_save);
        fab_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the ads preference is on (it defaults to false), an interstitial may be
                // shown first. The export runs in both cases.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WallpaperFullActivity.this);
                Boolean adsEnabled = pref.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
                if (adsEnabled) {
                    showInterstitial();
                }
                exportImage();
            }
        });

        final FloatingActionButton fab_back = (FloatingActionButton) findViewById(R.id.fab_back);
        fab_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final FloatingActionButton fab_offers = (FloatingActionButton) findViewById(R.id.fab_offers);
        fab_offers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.logEvents(TAG, "Open Offers", "present_offer");
                // Shows the offer only if Appodeal already has that ad type loaded; otherwise a
                // toast says none is available.
                if (Appodeal.isLoaded(128)) {
                    Appodeal.show(WallpaperFullActivity.this, 128);
                } else {
                    Toast.makeText(WallpaperFullActivity.this, getString(R.string.no_available_offers), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Only a hint to the runtime to collect garbage before a large bitmap is decoded. It does
        // not guarantee memory is freed.
        System.gc();
        mImageView = (PhotoView) findViewById(R.id.wp_image);
        // CENTER_CROP fills the whole view and trims the image edges that do not fit.
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Read only from the intent. onSaveInstanceState stores the node under the same key, but
        // savedInstanceState is not read here.
        mNode = (NodeWallpaper) getIntent().getSerializableExtra(BUNDLE_TAG);
        assert mNode != null;
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Built in advance but shown only from onLoadingStarted, when the image has to be
        // downloaded.
        mDialog = createDownloadDialog(imageLoader, mImageView);

        try {
            // When there is no network, no load is attempted. The dialog's OK button ends in
            // finish on both branches; the not-finishing branch also logs and dismisses first.
            if (!NetworkUtil.getNetworkState(this)) {
                MaterialDialog networkDialog = new MaterialDialog.Builder(this)
                        .title(getString(R.string.noconnection))
                        .content(getString(R.string.noconnection_msg))
                        .positiveText(R.string.okay)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                Utils.debug(TAG, "networkDialog positive + " + isFinishing());
                                if (isFinishing()) {
                                   finish();
                                } else {
                                    MainActivity.logEvents(TAG, "No Connection Error", "Error");
                                    dialog.dismiss();
                                    finish();
                                }
                            }

                        })
                        .theme(getDialogTheme())
                        .build();

                networkDialog.show();

            } else {
                // Two listeners are passed: the first follows the load start, failure and
                // completion, and the second receives byte counts while the image downloads.
                imageLoader.displayImage(mNode.url, mImageView, null, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // A cache hit means no download, so no dialog is shown and loaded stays
                        // false. Later progress callbacks then do nothing.
                        File imageFile = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
                        //Not in the cache yet, so show the download progress
                        if (imageFile == null) {
                            loaded = true;

                            // mDialog is null if onStop dropped it while it was showing, so it is
                            // rebuilt before use.
                            if (mDialog == null) {
                                mDialog = createDownloadDialog(imageLoader, mImageView);
                            }
                            // Resets the bar to 0 so a reopened dialog does not show a stale
                            // value.
                            ProgressBar progressBar = (ProgressBar) mDialog.getCustomView().findViewById(R.id.progressHorizontal);
                            progressBar.setProgress(0);
                            if (!isFinishing()) {
                                if (mDialog != null && !isFinishing())
                                    mDialog.show();
                            }
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        Utils.debug(TAG, "onLoadingFailed + " + isFinishing());
                        // Any load failure closes the activity. The dialog is dismissed first when
                        // the activity is not already finishing.
                        if (isFinishing()) {
                            finish();
                        } else {
                            if (mDialog != null && !isFinishing())
                                mDialog.dismiss();
                            finish();
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        Utils.debug(TAG, "onLoadingComplete + " + isFinishing());
                        if (!isFinishing()) {
                            // Only a download opened the dialog, so only then is it dismissed.
                            // Resetting loaded makes later progress callbacks ignore the dialog.
                            if (loaded) {
                                if (mDialog != null && !isFinishing())
                                    mDialog.dismiss();
                                loaded = false;
                            }
                            // Recolours all four buttons with the image's vibrant colour once the
                            // palette is ready. An image with no vibrant swatch keeps the default
                            // colours.
                            Palette.generateAsync(loadedImage, new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                                    if (vibrantSwatch != null) {
                                        fab_apply.setColorNormal(vibrantSwatch.getRgb());
                                        fab_back.setColorNormal(vibrantSwatch.getRgb());
                                        fab_save.setColorNormal(vibrantSwatch.getRgb());
                                        fab_offers.setColorNormal(vibrantSwatch.getRgb());
                                    }
                                }
                            });

                            // Both fields point to the same bitmap, so unless loadwall runs, the
                            // apply task writes the full image unchanged.
                            originalBitmap = loadedImage;
                            croppedBitmap = loadedImage;
                            YoYo.with(Techniques.FadeIn).duration(500).playOn(mImageView);
                        }
                    }
                }, new ImageLoadingProgressListener() {
                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        // Acts only during a download, that is, between onLoadingStarted finding
                        // no cached file and onLoadingComplete.
                        if (loaded) {

                            if (mDialog == null) {
                                mDialog = createDownloadDialog(imageLoader, mImageView);
                            }

                            // With no custom view there is nothing to update, so the case is only
                            // logged to crash reporting.
                            if (mDialog.getCustomView() != null) {
                                View dialogView = mDialog.getCustomView();

                                TextView currentP = (TextView) dialogView.findViewById(R.id.current);
                                TextView totalP = (TextView) dialogView.findViewById(R.id.total);
                                TextView slash = (TextView) dialogView.findViewById(R.id.slash);
                                ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progressHorizontal);

                                // set visibility
                                currentP.setVisibility(View.VISIBLE);
                                totalP.setVisibility(View.VISIBLE);
                                slash.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);

                                //Set progress
                                progressBar.setProgress(Math.round(100.0f * current / total));

                                //Colors
                                if (ApplyTheme.getTheme(WallpaperFullActivity.this) == 0) {
                                    currentP.setTextColor(getResources().getColor(R.color.mat_text_dark));
                                    totalP.setTextColor(getResources().getColor(R.color.mat_text_dark));

                                } else {
                                    currentP.setTextColor(getResources().getColor(R.color.mat_text_light));
                                    totalP.setTextColor(getResources().getColor(R.color.mat_text_light));
                                }

                                // Integer division by 1000 truncates, so 1,534,999 bytes shows as
                                // 1534 KB.
                                int current_int = current / 1000;
                                int total_int = total / 1000;

                                currentP.setText(String.format("%s KB", Integer.toString(current_int)));
                                totalP.setText(String.format("%s KB", Integer.toString(total_int)));

                                ProgressBar baseProgress = (ProgressBar) dialogView.findViewById(R.id.wall_progressSpinner);
                                if (current > 5) // more than 5 bytes received
                                {
                                    baseProgress.setVisibility(View.INVISIBLE); // hide the indeterminate spinner
                                }
                            } else {
                                FirebaseCrash.log("mDialog is null, Exception!");
                            }
                        }

                    }
                });
            }
        } catch (OutOfMemoryError e) {
            System.gc();
            FirebaseCrash.report(e);
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
            if (isFinishing()) {
                finish();
            } else {
                if (mDialog != null && !isFinishing())
                    mDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Theme 0 gives the light dialog theme; any other value gives the dark one.
     */
    private Theme getDialogTheme() {
        int theme = ApplyTheme.getTheme(this);
        return (theme == 0) ? Theme.LIGHT : Theme.DARK;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning from the uCrop screen logs the view event again.
        MainActivity.logEvents(TAG, "onStart", "view_item");
    }

    @Override
    protected void onStop() {
        Utils.info(TAG, "onStop");
        // The dialog is dropped here to avoid leaking its window. Progress callbacks that arrive
        // later rebuild it through createDownloadDialog.
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Utils.info(TAG, "onDestroy");
        // Same check as onStop: a dialog that is not showing is left as it is.
        if(mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) fabMenu.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, DpPx.dpToPx(this, 24));
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, DpPx.dpToPx(this, 64));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key as the intent extra.
        outState.putSerializable(BUNDLE_TAG, mNode);
        super.onSaveInstanceState(outState);
    }


    /**
     * Picks a target size from the screen size bucket and density names, using integer resources,
     * and fills width, height, originalBitmap and croppedBitmap. The branches are tested in order
     * and the first match wins; for example, size "large" with density "xxhdpi" takes the
     * wall_large size. Any combination not listed, such as "small" with "xhdpi", falls to the last
     * branch, which keeps the full image at the max size without resizing.
     */
    public void loadwall(Bitmap loaded) {

        int max_width = this.getResources().getInteger(R.integer.wall_max_width);
        int max_height = this.getResources().getInteger(R.integer.wall_max_height);
        int wall_large_width = this.getResources().getInteger(R.integer.wall_large_width);
        int wall_large_height = this.getResources().getInteger(R.integer.wall_large_height);
        int wall_medium_width = this.getResources().getInteger(R.integer.wall_medium_width);
        int wall_medium_height = this.getResources().getInteger(R.integer.wall_medium_height);
        int wall_small_width = this.getResources().getInteger(R.integer.wall_small_width);
        int wall_small_height = this.getResources().getInteger(R.integer.wall_small_height);

        // Set before any branch runs, so every branch reads the same source bitmap.
        originalBitmap = loaded;

        if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("small") &&
                (GetDeviceInfo.getDensityName(this).equalsIgnoreCase("hdpi") || GetDeviceInfo.getDensityName(this).equalsIgnoreCase("mdpi"))) {
            Log.i(TAG, "small mdpi/hdpi");
            height = wall_small_height;
            width = wall_small_width;
            croppedBitmap = performResize(originalBitmap, wall_small_width, wall_small_height);
        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("normal") &&
                (GetDeviceInfo.getDensityName(this).equalsIgnoreCase("hdpi") || GetDeviceInfo.getDensityName(this).equalsIgnoreCase("mdpi"))) {
            Log.i(TAG, "normal mdpi/hdpi");
            height = wall_small_height;
            width = wall_small_width;
            croppedBitmap = performResize(originalBitmap, wall_small_width, wall_small_height);

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("normal") &&
                GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xhdpi")) {
            Log.i(TAG, "normal xhdpi");
            height = wall_medium_height;
            width = wall_medium_width;
            croppedBitmap = performResize(originalBitmap, wall_medium_width, wall_medium_height);

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("normal") &&
                GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxhdpi")) {
            Log.i(TAG, "normal xxhdpi");
            height = wall_large_height;
            width = wall_large_width;
            croppedBitmap = performResize(originalBitmap, wall_large_width, wall_large_height);


        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("normal") &&
                GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxxhdpi")) {
            Log.i(TAG, "normal xxxhdpi");
            height = max_height;
            width = max_width;
            croppedBitmap = originalBitmap;
        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("large") &&
                GetDeviceInfo.getDensityName(this).equalsIgnoreCase("hdpi")) {
            Log.i(TAG, "large hdpi");
            height = wall_medium_height;
            width = wall_medium_width;
            croppedBitmap = performResize(originalBitmap, wall_medium_width, wall_medium_height);

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("large") &&
                (GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxhdpi") || GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xhdpi"))) {
            Log.i(TAG, "large xhdpi/xxhdpi");
            height = wall_large_height;
            width = wall_large_width;
            croppedBitmap = performResize(originalBitmap, wall_large_width, wall_large_height);

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("large") &&
                (GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxxhdpi") || GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxhdpi"))) {
            Log.i(TAG, "large xxhdpi/xxxhdpi");
            height = max_height;
            width = max_width;
            croppedBitmap = originalBitmap;

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("xlarge") &&
                GetDeviceInfo.getDensityName(this).equalsIgnoreCase("hdpi")) {
            Log.i(TAG, "xlarge hdpi");
            height = wall_medium_height;
            width = wall_medium_width;
            croppedBitmap = performResize(originalBitmap, wall_medium_width, wall_medium_height);

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("xlarge") &&
                (GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxhdpi") || GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xhdpi"))) {
            Log.i(TAG, "xlarge xhdpi/xxhdpi");
            height = wall_large_height;
            width = wall_large_width;
            croppedBitmap = performResize(originalBitmap, wall_large_width, wall_large_height);

        } else if (GetDeviceInfo.getSizeName(this).equalsIgnoreCase("xlarge") &&
                (GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxxhdpi") || GetDeviceInfo.getDensityName(this).equalsIgnoreCase("xxhdpi"))) {
            Log.i(TAG, "xlarge xxhdpi/xxxhdpi");
            height = max_height;
            width = max_width;
            croppedBitmap = originalBitmap;

        } else {
            Log.i(TAG, "other");
            height = max_height;
            width = max_width;
            croppedBitmap = originalBitmap;

        }
    }

    /**
     * Scales the image uniformly so that it covers at least requiredWidth by requiredHeight, then
     * centre-crops any extra height. It first matches the width; if the height would fall short,
     * it raises the same percentage until the height fits, which keeps the aspect ratio. For
     * example, 2000x1000 to 1080x1920 gives -46% and a height of 540, which is too short. The
     * percentage is raised by 138 to 92%, giving 3840x1920.
     */
    private Bitmap performResize(Bitmap bitmap, int requiredWidth, int requiredHeight) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        float differenceWidth = requiredWidth - imageWidth;
        float percentage = differenceWidth / imageWidth * 100;//find the percentage of increase in width
        float estimatedheight = imageHeight + (imageHeight * percentage) / 100;
        float estimatedwidth = requiredWidth;

        // Second pass, taken only when matching the width leaves the image too short. The extra
        // height is turned into more percentage and applied to both sides.
        if (estimatedheight < requiredHeight) {
            float incresePercentage = requiredHeight - estimatedheight;
            percentage = percentage + ((incresePercentage / imageHeight) * 100);
            estimatedheight = imageHeight + (imageHeight * percentage) / 100;
            estimatedwidth = imageWidth + (imageWidth * percentage) / 100;
        }

        int intHeight = (int) estimatedheight;
        int intWidth = (int) estimatedwidth;

        try {
            // Passes height before width. The actual size of the result is read back below rather
            // than assumed.
            bitmap = ScalingUtilities.performResize(bitmap, intHeight, intWidth);
            // Crops only when the result is taller than required, taking the middle. For example,
            // 1000x2000 to 1080x1920 needs no second pass (8% gives a height of 2160). If the
            // resize returns 1080x2160, the offsets are x=0 and y=120.
            if (bitmap.getHeight() > requiredHeight) {
                int xCropPosition = (bitmap.getWidth() - requiredWidth) / 2;
                int yCropPosition = (bitmap.getHeight() - requiredHeight) / 2;
                bitmap = Bitmap.createBitmap(bitmap, xCropPosition, yCropPosition, requiredWidth, requiredHeight);
            }
        } catch (
                java.lang.OutOfMemoryError e
                )

        {
            // bitmap is reassigned only after each step succeeds. After an out-of-memory error,
            // the method returns the last bitmap it produced: the input if the resize failed, or
            // the uncropped result if the crop failed.
            FirebaseCrash.report(e);
        }

        return bitmap;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Resumes an action only when exactly one result arrives and it is a grant. A denial, or
        // an empty array from an interrupted request, shows the denied message. Any other request
        // code is ignored.
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new getImage().execute();
            } else {
                Snackbar.make(getWindow().findViewById(android.R.id.content),
                        getString(R.string.permission_denied), Snackbar.LENGTH_LONG).show();
            }

        } else if (requestCode == REQUEST_CODE_APPLY_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mImageTask = new applyImage();
                mImageTask.execute();
            } else {
                Snackbar.make(getWindow().findViewById(android.R.id.content),
                        getString(R.string.permission_denied), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    public void exportImage() {
        MainActivity.logEvents(TAG, "ExportImage", "Save");

        // Below M the permission is granted at install time, so the save task runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
            } else {

                new getImage().execute();
            }
        } else {
            new getImage().execute();
        }
    }

    public void applyImage() {
        MainActivity.logEvents(TAG, "ApplyImage", "Apply");

        // Same permission gate as exportImage. Each path that starts the task stores it in
        // mImageTask first, so the dialog's Cancel button can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_APPLY_STORAGE);
            } else {

                mImageTask = new applyImage();
                mImageTask.execute();
            }
        } else {

            mImageTask = new applyImage();
            mImageTask.execute();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Utils.debug(TAG, "onActivityResult");
        // Only a successful uCrop result is applied. A cancelled crop does nothing, and an error
        // result is handled below whatever the request code.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {

            Uri sourceUri = UCrop.getOutput(result);
            InputStream is = null;

            if (sourceUri != null) {
                try {
                    is = getContentResolver().openInputStream(sourceUri);
                    // The cropped output is decoded in full and handed to AsyncTaskApplyWall,
                    // which sets it as the wallpaper.
                    Bitmap resultBitmap = BitmapFactory.decodeStream(is);

                    AsyncTaskApplyWall applyWall = new AsyncTaskApplyWall();
                    applyWall.updateActivity(resultBitmap, this);
                    applyWall.execute();
                } catch (IOException e) {
                    Log.e("android-crop", "Error reading picture: " + e.getMessage(), e);
                    FirebaseCrash.log("Error reading picture: " + e.getMessage());
                } catch (OutOfMemoryError e) {
                    Log.e("android-crop", "OOM while reading picture: " + e.getMessage(), e);
                    FirebaseCrash.log("OOM while reading picture: " + e.getMessage());
                } finally {
                    // Runs on success and on each caught error, so the stream is always closed.
                    Util.closeSilently(is);
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Throwable cropError = UCrop.getError(result);
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.wallpaper_error),
                    Snackbar.LENGTH_SHORT).show();
            FirebaseCrash.report(cropError);

        }
    }

    public void openFolder(File path) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + path.toString()), "image/*");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.wallpaper_error), Toast.LENGTH_SHORT).show();
            FirebaseCrash.report(e);
        }
    }

    private void showInterstitial() {
        // Shows the ad only when WallpaperCatFrag.isShowFullScreenAd() returns true; otherwise
        // nothing happens.
        if (WallpaperCatFrag.isShowFullScreenAd()) {
            Utils.info(TAG, "Showing an Interstitial via APPO_DEAl.");
            Utils.info(TAG, "Showing an Interstitial Ad for " + WallpaperCatFrag.INTERSTITIAL_AD_COUNT + " times");
            Appodeal.show(this, 1);
        }

    }

    /**
     * Offline notice used by the save task. Unlike the dialog in onCreate, its OK button only
     * dismisses the dialog and leaves the activity open.
     */
    private void dialogConnection() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getString(R.string.noconnection))
                .content(getString(R.string.noconnection_msg))
                .positiveText(R.string.okay)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                })
                .theme(getDialogTheme())
                .build();
        dialog.show();
    }

    /**
     * Saves the wallpaper file. img and saved pass the result from doInBackground to
     * onPostExecute, and saved stays false on any failure.
     */
    class getImage extends AsyncTask<Void, Void, InputStream> {

        File img;
        boolean saved;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelling here means onPostExecute is not called, so nothing is registered with the
            // media store.
            if (!UtilCat.isExternalStorageWritable()) {
                try {
                    Snackbar.make(getWindow().findViewById(android.R.id.content),
                            getString(R.string.error_cannot_write_to_sdcard) + dir.toString(), Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(WallpaperFullActivity.this,
                            getString(R.string.error_cannot_write_to_sdcard) + dir.toString(), Toast.LENGTH_LONG).show();
                }
                this.cancel(true);
            }
        }

        @Override
        protected InputStream doInBackground(Void... params) {
            InputStream sourceStream = null;

            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }

            // Ensures a .png name. For example, "sunset" becomes "sunset.png"; any name already
            // containing ".png" is kept as it is.
            String title = mNode.name;
            if (!title.contains(".png")) {
                title = title + ".png";
            }
            img = new File(dir, title);

            try {
                // Prefers the disk-cache file the viewer just used, which is looked up by URL, and
                // so avoids a second download. Without one, it downloads the URL again.
                File cachedImage = ImageLoader.getInstance().getDiskCache().get(mNode.url);
                if (cachedImage != null && cachedImage.exists()) {
                    Utils.debug(TAG, "using a cached image!");
                    sourceStream = new FileInputStream(cachedImage);
                } else {
                    Utils.debug(TAG, "using a fresh download image!");
                    ImageDownloader downloader = new BaseImageDownloader(WallpaperFullActivity.this);
                    sourceStream = downloader.getStream(mNode.url, null);
                }

                if (sourceStream != null) {
                    try {
                        // Commons IO creates any missing parent folders and overwrites an existing
                        // file of the same name.
                        OutputStream targetStream = FileUtils.openOutputStream(img);
                        try {
                            IoUtils.copyStream(sourceStream, targetStream, null);
                            // Set only after the whole copy succeeds, so onPostExecute runs only
                            // for a complete file.
                            saved = true;

                            // On N and later the message has no Show action. On M and earlier it
                            // adds one that opens the saved file through openFolder.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                Snackbar.make(getWindow().findViewById(android.R.id.content),
                                        getString(R.string.wallpaper_toast_saved) + img.toString(), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(getWindow().findViewById(android.R.id.content),
                                        getString(R.string.wallpaper_toast_saved) + img.toString(), Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.action_show), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                openFolder(img);
                                            }
                                        }).show();
                            }
                        } catch (FileNotFoundException e) {
                            Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
                            FirebaseCrash.log("App did not Crash -- " + "getImage" + ":FileNotFoundException: " + e);
                        } catch (IOException e) {
                            Snackbar.make(findViewById(android.R.id.content),
                                    getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
                            FirebaseCrash.log("App did not Crash -- " + "getImage" + ":IOException: " + e);
                        } finally {
                            // The inner finally closes the file before the outer one closes the
                            // source stream.
                            targetStream.close();
                        }
                    } finally {
                        sourceStream.close();
                    }
                }
            } catch (UnknownHostException | SocketTimeoutException e) {
                // Unknown host and timeout errors show the connection dialog on the UI thread only
                // when the device is offline; otherwise they show the generic error.
                if (!NetworkUtil.getNetworkState(WallpaperFullActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogConnection();
                        }
                    });
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
                }

                FirebaseCrash.log("App did not Crash -- " + "getImage" + ":UnknownHostException: " + e);

            } catch (IOException | NullPointerException e) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();

                FirebaseCrash.log("App did not Crash -- " + "getImage" + ":IOException: " + e);
            }
            // onPostExecute ignores this stream, which the finally block has already closed when
            // it was non-null, and relies on saved instead.
            return sourceStream;
        }

        @Override
        protected void onPostExecute(InputStream sourceStream) {
            // A failed download or write leaves nothing to scan or to list in the media store.
            if (!saved) {
                return;
            }
            if (Build.VERSION.SDK_INT <= 4.3) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(img)));
            } else {
                // Asks the scanner to index the file and also inserts a media store row pointing
                // at its path.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(img)));
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, img.toString());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    /**
     * Writes the bitmap to apply as <name>.png and returns two URIs: the written file and the crop
     * destination. The list is empty on failure. onPostExecute then either sets the wallpaper
     * directly or starts uCrop.
     */
    class applyImage extends AsyncTask<Void, Void, List<Uri>> {
        MaterialDialog materialDialog;

        @Override
        protected void onPreExecute() {

            // The dialog cannot be dismissed by back or outside taps. Its Cancel button is the
            // only way out, and it cancels the task through mImageTask.
            materialDialog = new MaterialDialog.Builder(WallpaperFullActivity.this)
                    .title(R.string.wallpaper_dialog_apply)
                    .negativeText(getString(R.string.cancel))
                    .customView(R.layout.dialog_loading, false)
                    .callback(new MaterialDialog.ButtonCallback() {

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            mImageTask.cancel(true);
                            materialDialog.dismiss();
                        }

                    })
                    .cancelable(false)
                    .theme(getDialogTheme())
                    .build();

            materialDialog.show();
        }

        @Override
        protected List<Uri> doInBackground(Void... params) {
            ArrayList<Uri> files = new ArrayList<>();
            OutputStream outStream = null;
            try {

                if (!dir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                }
                // For a node named "sunset", these are sunset.png and sunset_crop.png in dir.
                File img = new File(dir, mNode.name + ".png");
                File imgCrop = new File(dir, mNode.name + "_crop.png");

                // The old pair is removed only when the main file exists; a crop file left on its
                // own is not deleted here.
                if (img.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    img.delete();
                    //noinspection ResultOfMethodCallIgnored
                    imgCrop.delete();
                }

                outStream = new FileOutputStream(img);
                Utils.debug(TAG, "Getting bitmap for applying!");
                // Prefers croppedBitmap and falls back to originalBitmap. Both hold the same image
                // unless loadwall resized it.
                if (croppedBitmap != null) {
                    croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                } else {
                    originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                }
                outStream.flush();
                outStream.close();

                Utils.debug(TAG, "Parsing file!");
                Uri original = Uri.parse("file://" + img.toString());
                Uri cropped = Uri.parse("file://" + imgCrop.toString());
                Log.i(TAG, String.valueOf(width));
                Log.i(TAG, String.valueOf(height));

                // onPostExecute reads index 0 as the source and index 1 as the crop destination,
                // so the order matters.
                files.add(0, original);
                files.add(1, cropped);

                // width and height are 0 unless loadwall has run.
                CurrentPixels.setHeight(height);
                CurrentPixels.setWidth(width);
            } catch (Exception e) {
                Util.closeSilently(outStream);
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
                FirebaseCrash.log("App did not crash -- " + e.getMessage());
            }

            return files;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        protected void onPostExecute(List<Uri> picUri) {
            try {
                // Dismissing a dialog whose window is gone throws IllegalArgumentException. That
                // error is reported here rather than stopping the rest of the method.
                if (!isFinishing()) {
                    materialDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                FirebaseCrash.report(e);
            }

            // An empty list means the write in doInBackground failed.
            if (picUri.size() == 0) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
                FirebaseCrash.log("picUri -- IndexOutOfBoundsException: Invalid index 0, size is 0");
            } else {

                Uri original = picUri.get(0);
                Uri cropped = picUri.get(1);
                InputStream is = null;

                Utils.debug(TAG, "Calling uCrop!");
                final UCrop.Options options = new UCrop.Options();
                options.setToolbarColor(ContextCompat.getColor(WallpaperFullActivity.this, R.color.primary));
                options.setStatusBarColor(ContextCompat.getColor(WallpaperFullActivity.this, R.color.primaryDark));
                options.setActiveWidgetColor(ContextCompat.getColor(WallpaperFullActivity.this, R.color.accent));
                options.setToolbarWidgetColor(ContextCompat.getColor(WallpaperFullActivity.this, R.color.accent2));
                options.setCompressionFormat(Bitmap.CompressFormat.PNG);
                // On N and later, the written PNG is decoded and set directly, so the uCrop
                // options go unused. On M and earlier, uCrop opens with those options and its
                // result returns through onActivityResult.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    if (original != null) {
                        try {
                            is = getContentResolver().openInputStream(original);
                            Bitmap resultBitmap = BitmapFactory.decodeStream(is);

                            AsyncTaskApplyWall applyWall = new AsyncTaskApplyWall();
                            applyWall.updateActivity(resultBitmap, WallpaperFullActivity.this);
                            applyWall.execute();
                        } catch (IOException e) {
                            Log.e("android-crop", "Error reading picture: " + e.getMessage(), e);
                            FirebaseCrash.report(e);
                        } catch (OutOfMemoryError e) {
                            Log.e("android-crop", "OOM while reading picture: " + e.getMessage(), e);
                            FirebaseCrash.report(e);
                        } finally {
                            Util.closeSilently(is);
                        }
                    }

                } else {
                    UCrop.of(original, cropped)
                            .withOptions(options)
                            .start(WallpaperFullActivity.this);
                }

            }
        }
    }



    /**
     * Sets a bitmap as the system wallpaper behind a blocking progress dialog, then shows the
     * outcome. updateActivity must be called before execute, because onPreExecute builds the
     * dialog from mContext and doInBackground sets croppedBitmap. This croppedBitmap field hides
     * the activity field of the same name.
     */
    public class AsyncTaskApplyWall extends AsyncTask<Void, Integer, Void> {
        Bitmap croppedBitmap;
        IOException error;
        private ProgressDialog progressDialog;
        WallpaperManager wpManager;
        Context mContext;

        void updateActivity(Bitmap croppedBitmap, Context context) {
            this.croppedBitmap = croppedBitmap;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Takes the manager from MainActivity.activity and uses this activity instead if
                // that call throws.
                wpManager = WallpaperManager.getInstance(MainActivity.activity);
            } catch(Exception e) {
                wpManager = WallpaperManager.getInstance(WallpaperFullActivity.this);
            }

            // Indeterminate and not cancelable, so the user waits until the wallpaper is set.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.setting_wallpaper));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An IOException is kept for onPostExecute, which then shows the error.
                wpManager.setBitmap(croppedBitmap);
            } catch (IOException e) {
                error = e;
                FirebaseCrash.report(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Dismissed only while the activity is not finishing.
            if(progressDialog != null && !isFinishing())
                progressDialog.dismiss();

            // A stored IOException shows the error and stops, skipping the success steps.
            if (error != null) {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.wallpaper_error), Snackbar.LENGTH_SHORT).show();
                return;
            }
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.wallpaper_toast_applied), Snackbar.LENGTH_LONG).show();
            // When the wallpaper action flag is set, MainActivity.activity is also closed after a
            // successful apply.
            if (WallpaperBoolean.getWallpaperAction())
                MainActivity.activity.finish();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WallpaperFullActivity.this);
            Boolean adsEnabled = pref.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
            // With ads on, an interstitial may show and this activity stays open; with ads off, it
            // closes.
            if (adsEnabled) {
                showInterstitial();
            } else {
                finish();
            }
        }
    }

    /**
     * Builds the download progress dialog from dialog_loading_full. It cannot be dismissed by back
     * or outside taps, so Cancel is the only way out. Cancel stops the display task on the static
     * mImageView and then finishes the activity on both branches.
     */
    MaterialDialog createDownloadDialog(final ImageLoader imageLoader, ImageView imageView) {
        return new MaterialDialog.Builder(WallpaperFullActivity.this)
                .title(R.string.wallpaper_dialog_downloading)
                .negativeText(R.string.cancel)
                .customView(R.layout.dialog_loading_full, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        imageLoader.cancelDisplayTask(mImageView);
                        Utils.debug(TAG, "networkDialog negative + " + isFinishing());
                        if (isFinishing()) {
                            finish();
                        } else {
                            dialog.dismiss();
                            finish();
                        }
                    }
                })
                .cancelable(false)
                .theme(getDialogTheme())
                .build();
    }
}
