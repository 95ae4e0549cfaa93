/*
 * Shows the wallpapers of the category whose index was passed in the arguments, as a list or a 2-
 * or 3-column grid chosen by a saved preference. onCreate resolves that index against the category
 * list from UtilCat once. Because the instance is retained, the resolved wallpaper list survives
 * configuration changes. Tapping a thumbnail opens WallpaperFullActivity with the chosen
 * wallpaper, and the Columns menu item saves a new column count, then detaches and re-attaches
 * this fragment so that onViewCreated rebuilds the layout with it.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.ThemeApp;
import com.obvotix.hdstockwallpapers.WallpaperFullActivity;
import com.obvotix.hdstockwallpapers.core.NodeCategory;
import com.obvotix.hdstockwallpapers.core.NodeWallpaper;
import com.obvotix.hdstockwallpapers.core.UtilCat;
import com.obvotix.hdstockwallpapers.fragment.adapters.OnTapListener;
import com.obvotix.hdstockwallpapers.fragment.adapters.WallListAdapter;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.PrefHelper;
import com.obvotix.hdstockwallpapers.util.Utils;

import java.util.ArrayList;

public class WallpaperFrag extends Fragment implements AdapterView.OnItemClickListener {

    public static final String FRAG_TAG = "wallpaper";
    public static final String BUNDLE_TAG = "WallpaperFrag_data";
    /**
     * Static, so every WallpaperFrag shares one remembered row whatever category it shows; it is
     * set on tap and restored in onViewCreated and onResume.
     */
    private static int LAST_SCROLL_POSITION = 0;
    RecyclerView recyclerView;
    /**
     * Set once in onCreate from the chosen category and reused each time the view is rebuilt,
     * including after a column change.
     */
    private ArrayList<NodeWallpaper> nodeWallpapers;

    public WallpaperFrag() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wall_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance skips onCreate on configuration changes, so the category lookup
        // below runs only once per fragment.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle args = super.getArguments();
        // The arguments must hold an Integer under BUNDLE_TAG; WallpaperCatFrag stores the tapped
        // category position there.
        int wallpaperPosition = (Integer) args.getSerializable(BUNDLE_TAG);

        ArrayList<NodeCategory> nodeCategories = UtilCat.getValue(getActivity());
        // The index is resolved against UtilCat's stored list, which must be in the same order as
        // the list the user tapped in.
        NodeCategory nodeCategory = nodeCategories.get(wallpaperPosition);
        nodeWallpapers = nodeCategory.wallpaperList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        //Improve recycler performance if each item in list has same size
        recyclerView.setHasFixedSize(true);

        // A stored column count of 1 gives a list and 2 gives a two-column grid; any other value,
        // including 3, gives a three-column grid.
        if (PrefHelper.getConfigColumns(getActivity()) == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if (PrefHelper.getConfigColumns(getActivity()) == 2) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        } else
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        WallListAdapter adapter = new WallListAdapter(getActivity(), nodeWallpapers);

        adapter.setOnTapListener(new OnTapListener() {
            @Override
            public void onTapView(int position) {
                MainActivity.logEvents(WallpaperFrag.FRAG_TAG, "View Wallpaper", "view_item");
                // Image loading is stopped before leaving, so pending thumbnail loads for this
                // grid do not keep running behind the full-screen view.
                ImageLoader.getInstance().stop();
                Intent myIntent = new Intent(getActivity(), WallpaperFullActivity.class);
                /** Send Serializable object */
                myIntent.putExtra(WallpaperFullActivity.BUNDLE_TAG, nodeWallpapers.get(position));
                startActivity(myIntent);
                // Recorded after startActivity, so coming back scrolls to the thumbnail that was
                // opened.
                LAST_SCROLL_POSITION = position;
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(LAST_SCROLL_POSITION);

        //Snackbar
        if (!PrefHelper.getSnackbarRemove(getActivity())) {
            Snackbar.make(recyclerView, "Long press thumb to quick apply", Snackbar.LENGTH_LONG)
                    .setAction("Dismiss", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The action can be clicked after the fragment has left its activity,
                            // so the flag is saved only while an activity is available.
                            if ((getActivity() != null))
                                PrefHelper.setSnackbarRemove(getActivity(), true);
                        }
                    }).show();
        }

        SharedPreferences mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mDefaultSharedPreferences.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, true);
        // Ads are switched off here
        if (false) {
            showAds();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.logEvents(FRAG_TAG, "onStart", "view_item");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        getActivity().getMenuInflater().inflate(R.menu.wall_menu, menu);
        // The columns item is forced into the action bar instead of the overflow menu.
        menu.findItem(R.id.menu_item_columns).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(FRAG_TAG, "onOptionsItemSelected");
        boolean result;
        // The item is matched by its title text rather than its id, so the menu title must stay
        // exactly "Columns".
        if (item.getTitle().equals("Columns")) {
            int theme = ApplyTheme.getTheme(getActivity());
            Theme current = Theme.LIGHT;
            // Theme value 0 gives a light dialog, and any other value gives a dark one.
            if (theme == 0)
                current = Theme.LIGHT;
            else
                current = Theme.DARK;

            int currentColumn = 0;
            // Maps the stored count to the dialog index for the preselected option: 1 maps to 0, 2
            // maps to 1, and anything else maps to 2, so a count of 3 preselects the third option.
            if (PrefHelper.getConfigColumns(getActivity()) == 1)
                currentColumn = 0;
            else if (PrefHelper.getConfigColumns(getActivity()) == 2)
                currentColumn = 1;
            else
                currentColumn = 2;

            final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.label_columns))
                    .items(getResources().getStringArray(R.array.column_options))
                    .content(getString(R.string.label_view_wallpapers_column_number))
                    .itemsCallbackSingleChoice(currentColumn, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                   CharSequence text) {
                            MainActivity.logEvents(FRAG_TAG, "Wallpaper Column Change", "view_item");
                            // Reverses the mapping above: option 0 stores 1 column, option 1
                            // stores 2, and any other option stores 3.
                            if (which == 0) {
                                PrefHelper.setConfigColumns(getActivity(), 1);
                            } else if (which == 1) {
                                PrefHelper.setConfigColumns(getActivity(), 2);
                            } else {
                                PrefHelper.setConfigColumns(getActivity(), 3);
                            }
                            // Re-attach the fragment so the new column count is applied
                            Fragment currentFragment = getFragmentManager().findFragmentByTag(FRAG_TAG);
                            FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                            // Detaching destroys the view and attaching recreates it, so
                            // onViewCreated runs again and reads the new column count; this needs
                            // the fragment to have been added under WallpaperFrag.FRAG_TAG.
                            fragTransaction.detach(currentFragment);
                            fragTransaction.attach(currentFragment);
                            fragTransaction.commit();
                            // The dialog is closed as soon as an option is chosen, so the positive
                            // button is not needed to confirm the choice.
                            dialog.dismiss();
                            return true;
                        }
                    }).positiveText(getString(R.string.okay))
                    .theme(current).build();
            dialog.show();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long index) {
        ImageLoader.getInstance().stop();
        Intent myIntent = new Intent(getActivity(), WallpaperFullActivity.class);
        /** Send Serializable object */
        myIntent.putExtra(WallpaperFullActivity.BUNDLE_TAG, nodeWallpapers.get(position));
        startActivity(myIntent);

    }

    private void showAds() {
        Utils.info(FRAG_TAG, "********** APPO_DEAL **********");
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean showAds = mDefaultSharedPreferences.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
        if (showAds) {
        }
        // Restores the shared position on every resume, such as when coming back from the
        // full-screen wallpaper.
        recyclerView.scrollToPosition(LAST_SCROLL_POSITION);
    }
}
