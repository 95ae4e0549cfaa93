/*
 * Lists the wallpaper categories held by UtilCat and opens a WallpaperFrag for the one the user
 * taps. onViewCreated reads both category lists from UtilCat and shows them at once if any exist,
 * or else downloads and parses a JSON manifest over HTTP. A successful download stores the parsed
 * categories through Paper and UtilCat, reloads both lists from UtilCat and only then builds the
 * view. A failed download swaps the spinner for a retry panel whose button starts the download
 * again. The adapter draws mDataCats, while a tapped position indexes nodeCategories, so the two
 * lists must stay in the same order.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.github.javiersantos.appupdater.AppUpdater;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.ThemeApp;
import com.obvotix.hdstockwallpapers.core.ManifestParser;
import com.obvotix.hdstockwallpapers.core.NodeCategory;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.fragment.adapters.OnTapListener;
import com.obvotix.hdstockwallpapers.fragment.adapters.WallCatAdapter;
import com.obvotix.hdstockwallpapers.util.GetDeviceInfo;
import com.obvotix.hdstockwallpapers.util.Utils;

import cz.msebera.android.httpclient.Header;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WallpaperCatFrag extends Fragment {

    public static final String FRAG_TAG = "wallpaper_cat";
    private static final String LIST_STATE_KEY = "saved_state";
    /**
     * Raw list handed to WallCatAdapter as its rows; loaded from UtilCat.getWallCats in
     * onViewCreated and reloaded after each successful download.
     */
    public List mDataCats;
    CircularProgressBar mProgress;
    LinearLayout mRetryView;
    Button mRetry;
    RecyclerView recyclerView;
    /**
     * Pairs with the download's onFailure: that callback shows the retry panel, and this listener
     * hides it, shows the spinner and runs the same download again.
     */
    View.OnClickListener mRetryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRetryView.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            initializeData();
        }
    };

    private SharedPreferences mDefaultSharedPreferences;
    /**
     * Categories indexed by adapter position when a row is tapped; read from UtilCat.getValue, and
     * may be null when nothing has been stored yet.
     */
    public ArrayList nodeCategories;
    /**
     * Static counter shared by every instance; it starts at -1 so that the first call to
     * isShowFullScreenAd raises it to 0 and returns true.
     */
    public static int INTERSTITIAL_AD_COUNT = -1;


    private static final int NATIVE_EXPRESS_AD_HEIGHT = 150;
    /**
     * Static, so the last tapped row survives the fragment being destroyed and recreated;
     * initializeView and onResume both scroll back to it.
     */
    private static int LAST_SCROLL_POSITION = 0;

    private InterstitialCallbacks interstitialCallbacks = new InterstitialCallbacks() {
        @Override
        public void onInterstitialLoaded(boolean b) {
            // Called when interstitial is loaded
        }

        @Override
        public void onInterstitialFailedToLoad() {
            // Called when interstitial failed to load
        }

        @Override
        public void onInterstitialShown() {
            // Called when interstitial is shown
        }

        @Override
        public void onInterstitialClicked() {
            // Called when interstitial is clicked
        }

        @Override
        public void onInterstitialClosed() {
            // Called when interstitial is closed
        }
    };

    public WallpaperCatFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wall_cat_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mProgress = (CircularProgressBar) view.findViewById(R.id.spinner_explore);
        mRetryView = (LinearLayout) view.findViewById(R.id.retry_explore);
        mRetry = (Button) view.findViewById(R.id.button_retry);
        mRetry.setOnClickListener(mRetryListener);
        //Improve recycler performance if each item in list has same size
        recyclerView.setHasFixedSize(true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(FRAG_TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        AppUpdater appUpdater = new AppUpdater(getActivity());
        appUpdater.showEvery(5);
        appUpdater.start();

        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The ads preference defaults to false, so interstitial callbacks are registered only
        // after the setting has been stored as true.
        boolean showAds = mDefaultSharedPreferences.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
        if (showAds) {
            Appodeal.setInterstitialCallbacks(interstitialCallbacks);
        }
        nodeCategories = UtilCat.getValue(getActivity());
        mDataCats = UtilCat.getWallCats(getActivity());

        // A null list and an empty list are both treated as "nothing cached", and either one
        // starts a network download instead of drawing an empty list.
        if (nodeCategories == null) {
            initializeData();
        } else if (nodeCategories.size() == 0) {
            initializeData();
        } else {
            initializeView();
        }
    }

    private void initializeView() {
        Log.d(FRAG_TAG, "initializeView");
        /* Grid in landscape or on large screens, list otherwise. */
        if (!isAdded()) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    || GetDeviceInfo.getSizeName(getActivity()).equalsIgnoreCase("xlarge")
                    || GetDeviceInfo.getSizeName(getActivity()).equalsIgnoreCase("large")) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        }

        // A new adapter is built each time this runs, so after a download or a retry it draws the
        // freshly reloaded mDataCats.
        WallCatAdapter adapter = new WallCatAdapter(getActivity(), mDataCats);
        adapter.setOnTapListener(new OnTapListener() {
            @Override
            public void onTapView(int position) {

                mDefaultSharedPreferences.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, true);
                // Interstitials on tap are switched off
                if (false) {
                    showInterstitial();
                }

                ((MainActivity) getActivity()).mDrawerList.setItemChecked(position, true);
                // The drawer row and MainActivity.mSelected are set to the same index as the
                // category, which assumes the drawer lists the categories in the same order.
                MainActivity.mSelected = position;
                Fragment walls = new WallpaperFrag();
                Bundle args = new Bundle();
                NodeCategory nodeCategory = (NodeCategory) nodeCategories.get(position);
                // Only the index is passed, and WallpaperFrag looks the category up again through
                // UtilCat.getValue, so this position must match the order of the list stored
                // there.
                args.putSerializable(WallpaperFrag.BUNDLE_TAG, position);
                walls.setArguments(args);
                ((MainActivity) getActivity())
                        .addFragment(walls, WallpaperFrag.FRAG_TAG, true, nodeCategory.name);
                // Remembered so that returning to this list scrolls back to the category that was
                // opened.
                LAST_SCROLL_POSITION = position;
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(LAST_SCROLL_POSITION);
    }

    public void initializeData() {
        Log.d(FRAG_TAG, "initializeData");
        // The manifest is always fetched from the single xxhdpi URL string resource, whatever the
        // device density.
        String url = this.getResources().getString(R.string.config_wallpaper_manifest_url_xxhdpi);
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(url, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {
                // Parsed categories go to two stores: Paper under MainActivity's all-wallpapers
                // key, and UtilCat, which onViewCreated and WallpaperFrag read later.
                ArrayList<NodeCategory> data = new ManifestParser().getResults(responseBody);
                Paper.book().write(MainActivity.PPR_ALL_WALLPAPERS_KEY, data);
                UtilCat.setValue(data, getActivity());
                // Both lists are read back from UtilCat rather than taken from data, so this
                // screen shows exactly what later readers of UtilCat will see.
                nodeCategories = UtilCat.getValue(getActivity());
                mDataCats = UtilCat.getWallCats(getActivity());
                // Undo the hide done by onFailure from an earlier attempt, and the spinner.
                mProgress.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
                initializeView();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject responseBody) {
                // Both the list and the spinner are hidden so that only the retry panel is
                // visible; a later successful retry makes the list visible again.
                mProgress.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
                mRetryView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onStart() {
        Log.i(FRAG_TAG, "onStart");
        super.onStart();
        MainActivity.logEvents(FRAG_TAG, "onStart", "view_item");
    }

    private void showInterstitial() {
        boolean isEligible = isShowFullScreenAd();
        if (isEligible) {
            Utils.info(FRAG_TAG, "Showing an Interstitial via APPO_DEAl.");
            Utils.info(FRAG_TAG, "Showing an Interstitial Ad for " + INTERSTITIAL_AD_COUNT + " times");
            Appodeal.show(getActivity(), 1);
        }
    }

    public static boolean isShowFullScreenAd() {
        // The event is logged before the counter moves, so it is recorded even on calls that
        // return false.
        MainActivity.logEvents("Wallpaper", "isShowFullScreenAd", "show_ad");
        // The counter is raised before the test, so starting from -1 the calls return true on the
        // 1st, 8th and 15th call, that is once in every seven.
        INTERSTITIAL_AD_COUNT++;
        return (INTERSTITIAL_AD_COUNT % 7 == 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scrolls back on every resume, including a return from the wallpaper screen that was
        // opened by a tap.
        recyclerView.scrollToPosition(LAST_SCROLL_POSITION);
    }

    private void addNativeAds() {
        Utils.debug(FRAG_TAG, "addNativeAds");

        recyclerView.post(new Runnable() {
            @Override
            public void run() {

                Appodeal.setNativeCallbacks(new NativeCallbacks() {
                    public void onNativeLoaded(List<NativeAd> list) {
                        Log.i(FRAG_TAG, "Ads onNativeLoaded and list size is : " + list.size());

                        // Insert an ad every 8 items
                        for (int i = 0; i <= mDataCats.size(); i += 8) {
                            Utils.debug(FRAG_TAG, "index: " + i);
                            mDataCats.add(i, list.get(0));
                            nodeCategories.add(i, list.get(0));
                        }

                        recyclerView.getAdapter().notifyDataSetChanged();
                    }

                    public void onNativeFailedToLoad() {
                        Log.i(FRAG_TAG, "Ads onNativeFailedToLoad");
                    }

                    public void onNativeShown(NativeAd nativeAd) {
                        Log.i(FRAG_TAG, "Ads onNativeShown");
                    }

                    public void onNativeClicked(NativeAd nativeAd) {
                        Log.i(FRAG_TAG, "Ads onNativeClicked");
                    }
                });
            }
        });
    }
}
