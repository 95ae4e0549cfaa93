/*
 * Main screen of the wallpaper app. On launch it either downloads the wallpaper manifest or reads
 * the category and drawer lists cached with Paper, and a first-run flag in the default preferences
 * chooses between them. Either path stores the lists in fields and in UtilCat, then goes through
 * setupDrawer, initializeView and changelogPopup. After that, drawer clicks, menu items and
 * intents swap fragments into content_frame and keep the toolbar title, its scroll flags and the
 * contact button in step. The toolbar title text doubles as the marker of the current screen for
 * back navigation and the button.
 */
package com.obvotix.hdstockwallpapers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.obvotix.hdstockwallpapers.core.ManifestParser;
import com.obvotix.hdstockwallpapers.core.NetworkUtil;
import com.obvotix.hdstockwallpapers.core.NodeCategory;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.fragment.ContactFrag;
import com.obvotix.hdstockwallpapers.fragment.LoadingFrag;
import com.obvotix.hdstockwallpapers.fragment.RetryFrag;
import com.obvotix.hdstockwallpapers.fragment.WallpaperCatFrag;
import com.obvotix.hdstockwallpapers.fragment.WallpaperFrag;
import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListAdapter;
import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListModel;
import com.obvotix.hdstockwallpapers.muzei.MuzeiSettings;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.ChangeLogUtil;
import com.obvotix.hdstockwallpapers.util.Utils;
import com.obvotix.hdstockwallpapers.util.booleans.WallpaperBoolean;

import cz.msebera.android.httpclient.Header;

import io.paperdb.Paper;
import io.paperdb.PaperDbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.codechimp.apprater.AppRater;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	private final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Static reference to the latest instance, set in onCreate and again in onResume; logEvents
	 * and dialogConnection rely on it being set.
	 */
	public static Activity activity;
	/**
	 * Drawer position of the last category opened from the drawer; written only by
	 * DrawerItemClickListener.
	 */
	public static int mSelected;
	public static final int ITEMS_PER_AD = 8;
	public static final String PPR_ALL_WALLPAPERS_KEY = "PPR_ALL_WALLPAPERS_KEY";
	public static final String PPR_DRAWER_ITEMS_KEY = "PPR_DRAWER_ITEMS_KEY";
	public static final String PPR_WALLPAPERS_ITEMS_KEY = "PPR_WALLPAPERS_ITEMS_KEY";
	/**
	 * Key in the default SharedPreferences that stays true until a download has been written to
	 * Paper; read at the start of onCreate to choose online or cached data.
	 */
	public static final String MAIN_ACTIVITY_FIRST_RUN_FLAG = "MAIN_ACTIVITY_FIRST_RUN_FLAG";
	/**
	 * Static and created lazily, so logEvents can also work when called before onCreate has
	 * created it.
	 */
	private static FirebaseAnalytics mFirebaseAnalytics;
	boolean mToolbarCollapse;

	public Toolbar mToolbar;
	ActionBar mActionBar;
	public DrawerLayout mDrawerLayout;
	private ProgressBar mProgress;
	CoordinatorLayout mCoordinator;
	AppBarLayout mAppbar;
	FloatingActionButton mFabContact;
	private TextView mToolbarTitleView;
	/**
	 * Category list filled either from the Paper cache or from a parsed download; drawer row
	 * positions index into it.
	 */
	public ArrayList<NodeCategory> nodeCategories;
	List<DrawerListModel> mDrawerListItems;
	public ListView mDrawerList;
	private MaterialDialog materialDialog;
	private final String KEY_WALL_DATA = "wall_cache";
	/**
	 * Field initializer, so the same manager is reused by checkInternetAndInitializeData, the
	 * download callbacks and the drawer listener; addFragment and addFragmentIntent fetch their
	 * own local one.
	 */
	private FragmentManager fm = getSupportFragmentManager();
	/**
	 * Created with the activity, so delayed drawer closes posted on it run on the thread that
	 * built the activity.
	 */
	private Handler mHandlerWall = new Handler();
	/**
	 * Each callback that logs sends an analytics event whose item id is the class name plus
	 * "$Banner"; a finished load logs nothing.
	 */
	private BannerCallbacks bannerCallbacks = new BannerCallbacks() {

		public void onBannerFailedToLoad() {
			logEvents(MainActivity.class.getSimpleName() + "$Banner", "Banner_Failed", "Banner_Failed");
		}

		public void onBannerLoaded(final int size, boolean precache) {
		}

		public void onBannerShown() {
			logEvents(MainActivity.class.getSimpleName() + "$Banner", "Banner_Shown", "Banner_Shown");
		}

		public void onBannerClicked() {
			logEvents(MainActivity.class.getSimpleName() + "$Banner", "Banner_Clicked", "Banner_Clicked");
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Utils.debug(TAG, "onCreate");

		// The themetype resource selects the configured theme; values other than 0 or 1 leave it
		// unchanged. It is applied before super.onCreate and setContentView.
		if (getResources().getInteger(R.integer.themetype) == 0) {
			ApplyTheme.setConfigTheme(this, 0);
		} else
		if (getResources().getInteger(R.integer.themetype) == 1) {
			ApplyTheme.setConfigTheme(this, 1);
		}
		ApplyTheme.applyThemeMain(this);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// If the superclass setup throws, recreate() is requested but the rest of this method
		// still runs.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception ignored) {
			recreate();
		}
		activity = this;
		AppRater.app_launched(this);// Show the dialog ask to rate

		setContentView(R.layout.activity_main);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarTitleView = (TextView) mToolbar.findViewById(R.id.toolbar_title);

		// Defines Toolbar view
		setSupportActionBar(mToolbar);
		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setHomeAsUpIndicator(R.drawable.app_ic_drawer_menu);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowCustomEnabled(true); // enable ToolBar to
															// display custom
															// views
			mActionBar.setDisplayShowTitleEnabled(false); // disable the default
															// title element
															// here (for
															// centered title)
		}

		setupPreLollipopStatusBar();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mProgress = (ProgressBar) findViewById(R.id.base_progressSpinner);
		mCoordinator = (CoordinatorLayout) findViewById(R.id.main_content);
		mAppbar = (AppBarLayout) findViewById(R.id.appbar);
		mFabContact = (FloatingActionButton) findViewById(R.id.fab_contact);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mToolbarCollapse = false;

		// The default of true means a missing key, as on a fresh install, is treated like a first
		// run.
		final boolean firstLaunch = PreferenceManager
			.getDefaultSharedPreferences(this)
			.getBoolean(MAIN_ACTIVITY_FIRST_RUN_FLAG, true);

		// Download whenever the first-run flag is still set, also when the activity is restored
		// before a download succeeded. The flag defaults to true, so a fresh install always takes
		// this branch.
		if (firstLaunch) {

			Log.d(TAG, "online");
			logEvents(MainActivity.class.getSimpleName(), "Using_online", "online");
			checkInternetAndInitializeData();

		} else { // Later launches read the cached data
			
			Log.d(TAG, "offline");
			logEvents(MainActivity.class.getSimpleName(), "Using_DB_offline", "offline");
			try {
				// Paper returns the given empty list when a key has no entry, so a missing cache
				// yields empty lists here rather than null.
				nodeCategories = Paper.book().read(
						PPR_ALL_WALLPAPERS_KEY, new ArrayList<NodeCategory>());
				mDrawerListItems = Paper.book().read(PPR_DRAWER_ITEMS_KEY,
						new ArrayList<DrawerListModel>());
			} catch (PaperDbException e) {
				FirebaseCrash.report(e);
				checkInternetAndInitializeData();
			}
			// After a failed read the fields may still be null, in which case a download is
			// started instead of using them.
			if (nodeCategories == null) {
				checkInternetAndInitializeData();
			}

			// Hands the cached lists to UtilCat before the drawer asks it for items; if UtilCat
			// returns null, setupDrawer falls back to downloading.
			UtilCat.setValue(nodeCategories, MainActivity.this);
			UtilCat.setValue(mDrawerListItems);
			setupDrawer(UtilCat.getDrawerItems(this));
		}

		// This read defaults to true, while onResume and showBannerAds read the same key with a
		// default of false.
		final boolean enableAdmob = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean(ThemeApp.ENABLE_MOBILE_ADS,	true);

		// Ad initialization is switched off
		if (false && enableAdmob){
			Utils.info(TAG, "Ads is enabled!");
			final String appKey = getString(R.string.appodeal_app_id);
			MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));

			Appodeal.disableNetwork(this, "cheetah");
			Appodeal.setAutoCacheNativeIcons(true);
			Appodeal.setBannerViewId(R.id.appodealBannerView);
			Appodeal.setAutoCache(128, true);
			Appodeal.setAutoCache(512, true);
			Appodeal.confirm(2);
			Appodeal.initialize(this, appKey, 647);
			Appodeal.setBannerCallbacks(bannerCallbacks);
		}
	}

	/**
	 * Reads the Toolbar's private title field by reflection and returns null when the lookup
	 * fails.
	 */
	private TextView getActionBarTextView() {
		TextView titleTextView = null;

		try {
			// getDeclaredField searches only the runtime class itself, not its superclasses, so a
			// Toolbar subclass ends up in the NoSuchFieldException branch.
			Field f = mToolbar.getClass().getDeclaredField("mTitleTextView");
			f.setAccessible(true);
			titleTextView = (TextView) f.get(mToolbar);
		} catch (NoSuchFieldException e) {
			FirebaseCrash.report(e);
		} catch (IllegalAccessException e) {
			FirebaseCrash.report(e);
		}

		return titleTextView;
	}

	/**
	 * Without a network it shows a dialog whose OK button closes the activity. With one it shows
	 * LoadingFrag in content_frame and starts the manifest download.
	 */
	private void checkInternetAndInitializeData() {
		if (!NetworkUtil.getNetworkState(this)) {
			dialogConnection();
		} else {
			fm.beginTransaction()
					.replace(R.id.content_frame, new LoadingFrag(), LoadingFrag.FRAG_TAG)
					.commit();
			initializeData();
		}
	}

	/**
	 * Downloads the JSON manifest and, on success, caches it and builds the drawer; on failure
	 * RetryFrag replaces the loading screen.
	 */
	public void initializeData() {

		// A new progress dialog replaces the field on each call, so onDestroy only dismisses the
		// one from the latest download.
		materialDialog = createSetupDialog();
		Log.d(TAG, "initializeData");

		mProgress.setVisibility(View.VISIBLE);
		String url = getResources().getString(
				R.string.config_wallpaper_manifest_url_xxhdpi);
		AsyncHttpClient client = new AsyncHttpClient();
		// AsyncHttpClient calls these handlers asynchronously, so the activity may already be
		// finishing when they arrive; hence the isFinishing checks.
		client.get(url, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				if (null != materialDialog)
					materialDialog.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				// The same response is parsed twice, once into categories and once into drawer
				// rows, by two separate parser instances.
				final ArrayList<NodeCategory> data = new ManifestParser()
						.getResults(response);
				final List<DrawerListModel> drawerItems = new ManifestParser()
						.getDrawerItems(response);

				UtilCat.setValue(data, MainActivity.this);
				UtilCat.setValue(drawerItems);

				nodeCategories = data;
				mDrawerListItems = drawerItems;

				// The flag is only cleared after both writes succeed; a PaperDbException sets it
				// back to true, so the next launch downloads again instead of reading a partial
				// cache.
				try {
					Paper.book().write(PPR_ALL_WALLPAPERS_KEY, data);
					Paper.book().write(PPR_DRAWER_ITEMS_KEY, drawerItems);

					// Clearing the flag once the lists are cached makes later launches read them
					// in the offline branch of onCreate.
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
							.edit()
							.putBoolean(MAIN_ACTIVITY_FIRST_RUN_FLAG, false)
							.apply();
				} catch (PaperDbException e) {
					PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
							.edit()
							.putBoolean(MAIN_ACTIVITY_FIRST_RUN_FLAG, true)
							.apply();
				}

				// Runs whether or not caching succeeded, so the freshly parsed lists are shown
				// either way.
				setupDrawer(drawerItems);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// commitAllowingStateLoss lets the retry screen be set even if the state has
				// already been saved; the isFinishing guard skips activities that are closing or
				// destroyed.
				if (!isFinishing()) {
					fm.beginTransaction()
							.replace(R.id.content_frame, new RetryFrag(),
									RetryFrag.FRAG_TAG)
							.commitAllowingStateLoss();
					dismissDialog(materialDialog);
				}
			}

			@Override
			public void onRetry(int retryNo) {
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				if (null != materialDialog) {
					// Turns bytes into a percentage for the dialog, whose maximum is 100: 512 of
					// 2048 bytes gives 0.25 * 100 = 25. If totalSize is 0, the double division
					// gives NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
					double d = ((bytesWritten * 1.0) / totalSize) * 100;
					materialDialog.setProgress((int) d);
				}
			}

			@Override
			public void onFinish() {
				// onFinish follows both success and failure, so this is where the dialog is closed
				// on the success path.
				super.onFinish();
				if (!isFinishing()){
					dismissDialog(materialDialog);
				}
			}

		});
	}

	/**
	 * A determinate progress bar with a maximum of 100, matching the percentage from onProgress;
	 * it cannot be cancelled, so it stays up for the whole download.
	 */
	MaterialDialog createSetupDialog() {
		return new MaterialDialog.Builder(this)
				.title(getString(R.string.setup_download_content_title))
				.content(getString(R.string.setup_download_content))
				.progress(false, 100, true).cancelable(false).build();
	}

	/**
	 * Only dismisses a dialog that exists and is showing, so it can be called more than once or
	 * with null.
	 */
	void dismissDialog(MaterialDialog dialog) {
		if (null != dialog && dialog.isShowing())
			dialog.dismiss();
	}

	private void setupDrawer(List<DrawerListModel> items) {

		// A null list is taken to mean there is no usable data and restarts the download path.
		if (items == null) {
			checkInternetAndInitializeData();
		} else {
			// Set DrawerItems

			DrawerListAdapter adapter = new DrawerListAdapter(this, items);
			mDrawerList.setAdapter(adapter);

			// Listening to list Drawer item clicks
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

			initializeView();
		}
	}

	private void initializeView() {

		Utils.debug(TAG, "initializeView");

		// INVISIBLE hides the spinner but keeps its space in the layout.
		mProgress.setVisibility(View.INVISIBLE);

		// Replaces the loading screen with the category grid without adding to the back stack, so
		// Back cannot return to the loading screen.
		if (!isFinishing()) {
			// While the app was Initiated we don't permit back navigation
			fm.beginTransaction()
					.replace(R.id.content_frame, new WallpaperCatFrag(),
							WallpaperCatFrag.FRAG_TAG).commitAllowingStateLoss();

			// Sets ToolbarTitle
			mToolbarTitleView.setText(R.string.drawer_categories);

			// Since we are displaying the ArrayList<NodeCategory> we SetScrollFlags
			final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar
					.getLayoutParams();
			// Flags of 0 pin the toolbar while the category grid is shown.
			params.setScrollFlags(0);

			// Runs only after data is in place, on both the download and the cache path.
			changelogPopup();
		}
	}

	@Override
    public void onStart() {
        Utils.debug(TAG, "onStart");
        super.onStart();

		logEvents(MainActivity.class.getSimpleName(), "onStart", "app_open");

	}

	@Override
	public void onResume() {
		Utils.debug(TAG, "onResume");
		super.onResume();
		activity = this;
		ApplyTheme.applyThemeMain(this);

		// Defaults to false, so banners are resumed and shown only once the ads preference has
		// been stored as true.
		final boolean enableAdmob = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
		if (enableAdmob) {
			Appodeal.onResume(this, 4);
			showBannerAds();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes a download dialog still showing so it does not outlive the window.
		dismissDialog(materialDialog);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onBackPressed() {
		Utils.debug(TAG, "onBackPressed");
		// close nav drawer
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
			return;
		}

		// While the wallpaper flag is set, Back first pops the back stack and restores the
		// wallpaper title, then clears the flag so the next Back goes on to the checks below.
		if (WallpaperBoolean.getWallBackPressed()){
			fm.popBackStack();
			WallpaperBoolean.setWallBackPressed(false);
			mToolbarTitleView.setText(R.string.drawer_wallpaper);
		} else if (!mToolbarTitleView.getText().toString().equals(getString(R.string.drawer_categories))) {

			// Any screen whose title is not the categories title returns to the category grid;
			// only from that grid does Back reach the default behaviour.
			addFragment(new WallpaperCatFrag(), WallpaperCatFrag.FRAG_TAG, true,
					getString(R.string.drawer_categories));
			if (mDrawerList != null) {
				try {
					// Unchecking every row as well as clearing choices leaves no drawer item
					// highlighted once the grid is back.
					mDrawerList.clearChoices();
					for (int i = 0; i < mDrawerList.getCount(); i++) {
						mDrawerList.setItemChecked(i, false);
					}
				} catch (NullPointerException e) {
					FirebaseCrash.report(e);
				}
			}

		} else {
			super.onBackPressed();
		} // If backpressed in "Last Fragment", call super
	}

	/**
	 * Swaps fragment into content_frame, re-expands the app bar, sets the toolbar scroll mode from
	 * collapse, and updates the title and the contact button from title.
	 */
	public void addFragment(final Fragment fragment, final String tag, boolean collapse,
			final String title) {

		Utils.debug(TAG, "addFragment");
		FragmentManager fm = super.getSupportFragmentManager();
		final FragmentTransaction transaction = fm.beginTransaction();

		mToolbarCollapse = collapse;
		if (fragment != null) {

			transaction.replace(R.id.content_frame, fragment, tag);
			try {
				// commit throws IllegalStateException once the state has been saved; the error is
				// logged and the toolbar updates below still run.
				transaction.commit();
			} catch (final Exception ex) {
				FirebaseCrash.log("App did not Crash -- addFragment: " + ex.getMessage());
			}
		}

		final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppbar
				.getLayoutParams();
		final AppBarLayout.LayoutParams params2 = (AppBarLayout.LayoutParams) mToolbar
				.getLayoutParams();
		final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();

		// A negative y velocity with consumed set makes the behaviour animate the app bar to fully
		// expanded, so each new screen starts with the toolbar showing.
		behavior.onNestedFling(mCoordinator, mAppbar, null, 0, -1000, true);
		if (collapse) {
			// The toolbar scrolls away with the content and comes back on any upward scroll. 0 pins
			// it in place.
			params2.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
					| AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
		} else {
			params2.setScrollFlags(0);
		}

		// Sets ToolbarTitle
		mToolbarTitleView.setText(title);

		// setupFAB compares this title with the contact string, so callers must pass the exact
		// localized title.
		setupFAB(title);
	}

	/**
	 * Like addFragment, but with slide-up animations and without touching the app bar or scroll
	 * flags.
	 */
	public void addFragmentIntent(Fragment fragment, String tag,
			boolean collapse, final String title) {

		Log.d(TAG, "addFragmentIntent");

		// Only a request to the runtime to collect garbage before the new fragment loads.
		System.gc();

		FragmentManager fm = super.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		mToolbarCollapse = collapse;
		if (fragment != null) {
			transaction.setCustomAnimations(R.anim.push_up_in,
					R.anim.push_up_out);
			transaction.replace(R.id.content_frame, fragment, tag);

			try {
				transaction.commit();
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}

		}
		// Sets ToolbarTitle
		mToolbarTitleView.setText(title);

		setupFAB(title);
	}

	/**
	 * Shows the contact button only when the given title equals the contact title, and hides it
	 * (GONE) for every other screen.
	 */
	private void setupFAB(String fragment) {
		Log.d(TAG, "setupFAB");
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mFabContact
				.getLayoutParams();

		if (fragment.equals(getString(R.string.drawer_contact))) {
			// Removing the layout behaviour in both branches keeps the button from reacting to
			// coordinator scrolling.
			params.setBehavior(null);
			mFabContact.setVisibility(View.VISIBLE);
			mFabContact.setImageResource(R.drawable.contact_fab_icon);
		} else {
			params.setBehavior(null);
			mFabContact.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		Log.i(TAG, "onPrepareOptionsMenu");
		// Do this, because after modifying the Activity, this will overlap and
		// duplicate Menu items
		menu.clear();
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "onOptionsItemSelected");
		switch (item.getItemId()) {
		// The home icon was set to the drawer menu icon in onCreate, so it opens the drawer
		// instead of navigating up.
		case android.R.id.home: { // ActionBar Icon is pressed
			mDrawerLayout.openDrawer(Gravity.START);
			return true;
		}
			case R.id.menu_item_update: {
				// Forces a new download even when cached data exists, with the same network check
				// as at launch.
				checkInternetAndInitializeData();
				return true;
			}
			case R.id.menu_item_contact: {
				// collapse false pins the toolbar on the contact screen, and the contact title
				// makes setupFAB show the button.
				addFragment(new ContactFrag(), ContactFrag.FRAG_TAG, false, getString(R.string.drawer_contact));
				return true;
			}
			case R.id.menu_item_muzeisettings: {
				Intent intent = new Intent(this, MuzeiSettings.class);
				startActivity(intent);
				return true;
			}
			
			case R.id.menu_item_settings: {
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;
			}
			
			case R.id.menu_item_rate_now: {
				logEvents(MainActivity.class.getSimpleName(), "Rate", "Rate");
				AppRater.rateNow(this);
				return true;
			}

			case R.id.menu_item_share: {
				logEvents(MainActivity.class.getSimpleName(), "Rate", "share");
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				return true;
			}
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void dialogConnection() {
		// Uses the static activity as the dialog context; pressing OK finishes this activity.
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title(getString(R.string.noconnection))
				.content(getString(R.string.noconnection_msg))
				.positiveText(R.string.okay)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						MainActivity.this.finish();
					}
				})
				.theme(getDialogTheme())
				.build();
		dialog.show();
	}

	private Theme getDialogTheme() {
		int theme = ApplyTheme.getTheme(this);
		// Theme value 0 gives the light dialog theme and any other value gives the dark one.
		return (theme == 0 ? Theme.LIGHT : Theme.DARK);
	}

	/** Intent Actions **/
	@Override
	protected void onNewIntent(Intent intent) {
		Utils.info(TAG, "onNewIntent");

		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		Utils.info(TAG, "handleIntent");
		String action = intent.getAction();

		// The wallpaper action flag is reset for every new intent, before the action is inspected.
		WallpaperBoolean.setWallpaperAction(false);

		// Only the set-wallpaper action is handled, compared ignoring case; any other action
		// leaves the screen unchanged.
		if (action != null
				&& action.equalsIgnoreCase(Intent.ACTION_SET_WALLPAPER)) {

			Utils.info(TAG, "ACTION_SET_WALLPAPER");
			if (!NetworkUtil.getNetworkState(this)) {
				dialogConnection();
			} else {
				Fragment walls = new WallpaperFrag();
				Bundle args = new Bundle();

				args.putSerializable(WallpaperFrag.BUNDLE_TAG, 0);
				walls.setArguments(args);

				// Opens the first category, so nodeCategories must already hold at least one
				// entry.
				addFragmentIntent(walls, WallpaperFrag.FRAG_TAG, true, nodeCategories
						.get(0).name);
			}
		}
	}

	private void changelogPopup() {
		Utils.info(TAG, "changelogPopup");
		SharedPreferences sharedPrefs = getSharedPreferences(getResources()
				.getString(R.string.app_name), MODE_PRIVATE);
		// The changelog is shown, and the image caches cleared, only when checkBuild returns 0.
		int version_back = ChangeLogUtil.checkBuild(this, sharedPrefs);

		if (version_back == 0) {
			// Load ChangeLog Dialog's HTML (Webview)
			ImageLoader.getInstance().clearDiskCache();
			ImageLoader.getInstance().clearMemoryCache();

			try {
				MaterialDialog dialog = new MaterialDialog.Builder(this)
						.title(R.string.changelog)
						.customView(R.layout.dialog_changelog, false)
						.positiveText(android.R.string.ok)
						.theme(getDialogTheme())
						.build();

				WebView webView = (WebView) dialog.getCustomView()
						.findViewById(R.id.webview);

				// Uses the configured theme rather than getTheme as in getDialogTheme: 0 loads the
				// light page, and any other value loads the dark one.
				int theme = ApplyTheme.getConfigTheme(this);

				webView.setBackgroundColor(getResources().getColor(
						R.color.transparent));

				if (theme == 0) {
					webView.loadUrl("file:///android_asset/changelog_light.html");
				} else {
					webView.loadUrl("file:///android_asset/changelog_dark.html");
				}

				dialog.show();
			} catch (Exception ignored){
				// Any failure while building or loading the dialog is logged, and no changelog is
				// shown.
				FirebaseCrash.log("Some Error!");
			}
		}
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {

			// Leaves a wallpaper detail first, so the new category does not sit on top of it.
			if (WallpaperBoolean.getWallBackPressed()) {
				fm.popBackStack();
				WallpaperBoolean.setWallBackPressed(false);
			}
			// The clicked position is used both as the WallpaperFrag argument and as the index
			// into nodeCategories, so drawer rows must be in the same order as the category list.
			mDrawerList.setItemChecked(position, true);
			mSelected = position;

			final Fragment walls = new WallpaperFrag();
			Bundle args = new Bundle();

			args.putSerializable(WallpaperFrag.BUNDLE_TAG, position);
			walls.setArguments(args);

			addFragment(walls, WallpaperFrag.FRAG_TAG, true, nodeCategories.get(position).name);

			// Closes the drawer 150 ms after the fragment swap has started.
			mHandlerWall.postDelayed(new Runnable() {
				@Override
				public void run() {
					mDrawerLayout.closeDrawer(Gravity.START);
				}
			}, 150);
		}
	}

	public void setupPreLollipopStatusBar() {
		// Only run on KitKat and below
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);

			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.primaryDark); // KitKat status bar color
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Sets or clears only the translucent-status bit and leaves the other window flags
			// unchanged.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		// Changes to the attributes object take effect only once they are set back on the window.
		win.setAttributes(winParams);
	}


	/**
	 * Static so fragments and callbacks can log; while no activity has been stored, the event is
	 * dropped silently.
	 */
	public static void logEvents(String id, String name, String eventKey) {
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, id);
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
		if (activity != null) {
			if (mFirebaseAnalytics == null) {
				mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
			}
			mFirebaseAnalytics.logEvent(eventKey, params);
		}
	}

	public void showBannerAds() {
		final boolean enableAdmob = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
		// Shows the banner when ads are enabled and hides it otherwise; onResume calls this only
		// when the preference is true.
		if (enableAdmob) {
			Appodeal.show(this, 64);
		} else {
			Appodeal.hide(this, 64);
		}
	}

	/*
		A destroyed activity, also one destroyed by a rotation, counts as finishing, so late
		download callbacks leave it alone. isDestroyed() only exists on Android 17 and above, so
		it is only checked there.
	 */

	@Override
	public boolean isFinishing() {
		// Used as the guard in the download callbacks and in initializeView.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? super.isFinishing() || isDestroyed() : super.isFinishing();
	}
}
