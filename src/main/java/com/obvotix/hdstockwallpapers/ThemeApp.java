/*
 * Application entry point that wires up shared services when the process starts. onCreate first
 * stores the application context in a static field, and every static helper here reads that field,
 * so those helpers work only after onCreate has run. It then starts a background download of the
 * wallpaper manifest, asks the Muzei art source for its next artwork and configures the image
 * loader. Billing is set up as a Checkout over four in-app SKUs, and it keeps only purchases whose
 * signatures verify. The static helpers measure and delete the cache and wallpaper folders.
 */
package com.obvotix.hdstockwallpapers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.muzei.api.MuzeiArtSource;
import com.google.firebase.crash.FirebaseCrash;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obvotix.hdstockwallpapers.billing.Security;
import com.obvotix.hdstockwallpapers.core.ManifestParser;
import com.obvotix.hdstockwallpapers.core.NodeCategory;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListModel;
import com.obvotix.hdstockwallpapers.muzei.ArtSource;
import com.obvotix.hdstockwallpapers.util.FontsOverride;
import com.obvotix.hdstockwallpapers.util.Utils;

import cz.msebera.android.httpclient.Header;

import io.paperdb.Paper;
import io.paperdb.PaperDbException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Cache;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseVerifier;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;

public class ThemeApp extends MultiDexApplication {

    public static final String ENABLE_MOBILE_ADS = "com.obvotix.hdstockwallpapers.ENABLE_MOBILE_ADS";
    private static final String LOG_TAG = "ThemeApp";
    private static final String BASE_64_LICENCE = "YOUR_BASE64_LICENCE_KEY";
    private static Context context;
    public static String mUrl;

    private static ThemeApp sInstance;
    public static final String SKU_PREMIUM = "premium";
    public static final String SKU_DIAMOND = "diamond";
    public static final String SKU_KING = "king";
    public static final String SKU_INFINITY = "infinity";

    /**
     * Returns false instead of throwing when no installed activity can handle ACTION_VIEW for the
     * parsed URI, so callers can fall back to something else.
     */
    static boolean openUri(@NonNull Activity activity, @NonNull String uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("Checkout", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Set in onCreate and read by initImageLoader as the disk cache location, so it must be
     * assigned before initImageLoader runs.
     */
    private File cacheDir;
    /**
     * This holds the same singleton that ImageLoader.getInstance() returns, so its isInited check
     * and the init call in initImageLoader act on one object.
     */
    protected static ImageLoader imageLoader = ImageLoader.getInstance();
    private final String TAG = "ThemeApp";
    @NonNull
    public final Billing billing = new Billing(this, new Billing.Configuration() {

        @Nullable
        @Override
        public Cache getCache() {
            return Billing.newCache();
        }

        @Override
        @Nullable
        public Inventory getFallbackInventory(@NonNull Checkout checkout, @NonNull Executor onLoadExecutor) {
            // A fallback inventory is offered only when a Robotmedia database already exists for
            // this context. Returning null means there is no fallback source.
            return RobotmediaDatabase.exists(ThemeApp.this.billing.getContext()) ? new RobotmediaInventory(checkout, onLoadExecutor) : null;
        }

        @Override
        @NonNull
        public String getPublicKey() {
            return BASE_64_LICENCE;
        }

        @Override
        @NonNull
        public PurchaseVerifier getPurchaseVerifier() {
            return new AppPurchaseVerifier(BASE_64_LICENCE);
        }

        @Override
        public boolean isAutoConnect() {
            // Automatic connection is off, so the billing service connects only when asked to
            // explicitly.
            return false;
        }
    });

    @NonNull
    private final Checkout checkout = Checkout.forApplication(billing, products);

    @NonNull
    public Billing getBilling() {
        return billing;
    }

    @NonNull
    public Checkout getCheckout() {
        return checkout;
    }

    @NonNull
    public Products getProducts() {
        return products;
    }

    /**
     * An inner class, so it can read the outer TAG for its logging.
     */
    public class AppPurchaseVerifier implements PurchaseVerifier {

        @NonNull
        private final String publicKey;

        public AppPurchaseVerifier(String publicKey) {
            this.publicKey = publicKey;
        }

        @Override
        public void verify(@NonNull List<Purchase> purchases, @NonNull RequestListener<List<Purchase>> listener) {
            final List<Purchase> verifiedPurchases = new ArrayList<>(purchases.size());
            for (Purchase purchase : purchases) {
                final boolean verified = Security.verifyPurchase(publicKey, purchase.data, purchase.signature);
                if (verified) {
                    verifiedPurchases.add(purchase);
                } else if (TextUtils.isEmpty(purchase.signature)) {
                    Utils.error(TAG, "Cannot verify purchase: " + purchase + ". Signature is empty");
                } else {
                    Utils.error(TAG, "Cannot verify purchase: " + purchase + ". Wrong signature");
                }
            }
            listener.onSuccess(verifiedPurchases);
        }
    }

    public static Context getAppContext() {
        return ThemeApp.context;
    }

    /**
     * Adds up the lengths of the top-level entries in the internal cache directory and in the
     * external cache folder, in bytes. Files inside subdirectories are not walked. If the external
     * folder does not exist, listFiles returns null and it counts as 0.
     */
    public static long getCacheSize() {
        File cacheDir = context.getCacheDir();
        long appCache = 0;
        for (File cacheFile : cacheDir.listFiles()) {
            appCache += cacheFile.length();
        }
        long externalCache = 0;
        File customCacheDir = new File(
                Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.main_external_storage_folder)
                        + "/"
                        + context.getResources().getString(R.string.theme_external_storage_folder)
                        + "/"
                        + context.getResources().getString(R.string.cache_external_storage_folder));
        File[] customCacheFiles = customCacheDir.listFiles();
        if (customCacheFiles != null) {
            for (File cacheFile : customCacheFiles) {
                externalCache += cacheFile.length();
            }
        }
        return appCache + externalCache;
    }

    /**
     * Adds up the lengths of the top-level entries in the external wallpaper folder, or returns 0
     * when that folder is missing or cannot be listed.
     */
    public static long getDirectorySize() {
        File sd = new File(
                Environment.getExternalStorageDirectory(),
                context.getResources().getString(R.string.main_external_storage_folder)
                        + "/"
                        + context.getResources().getString(R.string.theme_external_storage_folder)
                        + "/"
                        + context.getResources().getString(R.string.wallpaper_external_storage_folder)
        );
        long dirSize = 0;
        File[] files = sd.listFiles();
        if (files != null) {
            for (File file : files) {
                dirSize += file.length();
            }
        }
        return dirSize;
    }

    /**
     * Returns null until onCreate has assigned sInstance.
     */
    public static synchronized ThemeApp getInstance() {
        return sInstance;
    }

    /**
     * Fetches the manifest URL from a string resource asynchronously, so it returns at once and
     * the stored data is updated later.
     */
    public static void initializeWalls() {
        String manifestUrl = context.getResources().getString(R.string.config_wallpaper_manifest_url_xxhdpi);

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(manifestUrl, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The response is parsed twice, once for wallpaper categories and once for drawer
                // entries. Both results go to UtilCat in memory and then to Paper storage.
                ArrayList<NodeCategory> wallpapers = new ManifestParser().getResults(response);
                ArrayList<DrawerListModel> drawerListModels = new ManifestParser().getDrawerItems(response);
                UtilCat.setValue(wallpapers, context);
                UtilCat.setValue(drawerListModels);
                try {
                    // These keys belong to MainActivity, which presumably reads them back. A
                    // storage failure is logged, and the in-memory values set above remain.
                    Paper.book().write(MainActivity.PPR_ALL_WALLPAPERS_KEY, wallpapers);
                    Paper.book().write(MainActivity.PPR_DRAWER_ITEMS_KEY, drawerListModels);
                } catch (PaperDbException e) {
                    FirebaseCrash.log("Couldn't rename file PPR_ALL_WALLPAPERS_KEY or PPR_DRAWER_ITEMS_KEY");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty. It stops at
     * the first child that cannot be deleted and returns false, leaving the remaining entries in
     * place.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            for (String child : dir.list()) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // When dir is a plain file, the loop is skipped and only the file itself is deleted.
        return dir.delete();
    }

    @Override
    protected void attachBaseContext(Context base) {
        Utils.info(LOG_TAG, "ThemeApp - attachBaseContext");
        super.attachBaseContext(base);
    }

    /**
     * Removes the internal cache directory itself as well as its contents, then removes the
     * external cache folder built from the same folder names that onCreate passes to StorageUtils
     * for the image loader's disk cache.
     */
    public static void trimCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                ThemeApp.deleteDir(cacheDir);
            }

            File customCacheDir = new File(
                    Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.main_external_storage_folder)
                            + "/"
                            + context.getResources().getString(R.string.theme_external_storage_folder)
                            + "/"
                            + context.getResources().getString(R.string.cache_external_storage_folder));
            if (customCacheDir.isDirectory()) {
                ThemeApp.deleteDir(customCacheDir);
            }

        } catch (Exception e) {
            // Any exception during deletion is reported and swallowed, so the image loader caches
            // below are still cleared.
            FirebaseCrash.report(e);
        }
        // The loader's memory and disk caches are cleared only when it has been initialized,
        // because those calls need a configuration.
        if (ImageLoader.getInstance().isInited()) {
            Log.i(LOG_TAG, "ImageLoader.getInstance().isInited()");
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
    }

    /**
     * Deletes the whole external wallpaper folder, including the folder itself. Errors are
     * reported, not thrown.
     */
    public static void trimDirectory() {
        try {
            File appFilesDir = new File(
                    Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.main_external_storage_folder)
                            + "/"
                            + context.getResources().getString(R.string.theme_external_storage_folder)
                            + "/"
                            + context.getResources().getString(R.string.wallpaper_external_storage_folder));
            if (appFilesDir.isDirectory()) {
                ThemeApp.deleteDir(appFilesDir);
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }

    }

    /**
     * Each call passes a default typeface name and an asset file name to FontsOverride. DEFAULT,
     * DEFAULT_BOLD and MONOSPACE all get the Book face, SANS_SERIF gets Medium and SERIF gets
     * Semibold.
     */
    public void overrideFonts() {
        Log.i(LOG_TAG, "overrideFonts");
        FontsOverride.setDefaultFont(this, "DEFAULT", "CooperHewitt-Book.otf");
        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", "CooperHewitt-Book.otf");
        FontsOverride.setDefaultFont(this, "MONOSPACE", "CooperHewitt-Book.otf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "CooperHewitt-Medium.otf");
        FontsOverride.setDefaultFont(this, "SERIF", "CooperHewitt-Semibold.otf");
    }

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "onCreate");

        super.onCreate();

        // Must come first, because Paper.init and the static helpers called below all read this
        // static context.
        ThemeApp.context = getApplicationContext();
        Paper.init(context);
        // The same manifest URL that initializeWalls requests, kept in a public static field.
        mUrl = getResources().getString(R.string.config_wallpaper_manifest_url_xxhdpi);

        sInstance = this;
        // Create global configuration and initialize ImageLoader with this configuration
        cacheDir = StorageUtils.getOwnCacheDirectory(context, context.getResources().getString(R.string.main_external_storage_folder) + "/" + context.getResources().getString(R.string.theme_external_storage_folder) + "/" + context.getResources().getString(R.string.cache_external_storage_folder));
        // custom fonts
        overrideFonts();
        // Starts before the image loader is configured, but it only downloads JSON, so the order
        // does not matter here.
        initializeWalls();
        // Sends the art source service Muzei's built-in next-artwork command, so a new artwork is
        // requested on every process start.
        Intent muzeiIntent = new Intent(this, ArtSource.class);
        muzeiIntent.setAction("com.google.android.apps.muzei.api.action.HANDLE_COMMAND");
        muzeiIntent.putExtra("com.google.android.apps.muzei.api.extra.COMMAND_ID",
                MuzeiArtSource.BUILTIN_COMMAND_ID_NEXT_ARTWORK);
        this.startService(muzeiIntent);
        // Runs after cacheDir is assigned above, because the disk cache configuration reads it.
        initImageLoader(getApplicationContext());

    }

    public void initImageLoader(Context context) {

        // The guard makes repeated calls harmless: the configuration is applied only once per
        // process.
        if (!imageLoader.isInited()) {
            //display options
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.NONE)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .showImageOnLoading(R.drawable.app_image_holder) // resource or drawable
                    .showImageForEmptyUri(R.drawable.app_no_image_holder) // resource or drawable
                    .showImageOnFail(R.drawable.app_no_image_holder); // resource or drawable
            // Images are neither scaled nor subsampled and are decoded at 4 bytes per pixel, so a
            // 1080×1920 wallpaper takes about 8.3 MB in memory.
            DisplayImageOptions defaultOptions = builder.build();
            // Three loader threads take tasks in first-in, first-out order. The disk cache has no
            // size limit, lives in cacheDir and names files by the MD5 hash of the image URI.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(3)
                    .threadPriority(3)
                    .diskCache(new UnlimitedDiskCache(cacheDir))
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.FIFO)
                    .writeDebugLogs()
                    .defaultDisplayImageOptions(defaultOptions);
            ImageLoader.getInstance().init(config.build());

        }

    }

    /**
     * A single in-app product type that lists the four SKU constants declared above.
     */
    @NonNull
    private static final Products products = Products.create()
            .add("inapp", Arrays.asList(SKU_PREMIUM, SKU_DIAMOND, SKU_KING, SKU_INFINITY));
}
