/*
 * Base for fragments that list billing items. onCreate wraps the application's shared Checkout for
 * this activity, starts it and begins loading the inventory, and onDestroy stops it. onCreateView
 * inflates a list with a title, empty text and a progress bar, and opens in the loading state.
 * Subclasses fill listView and call setListShown(true) once their data is ready.
 */
package com.obvotix.hdstockwallpapers.billing;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.ThemeApp;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;

/**
 * A titled list over the app's Checkout, started and stopped with the fragment.
 */
public abstract class BaseListFragment extends Fragment {

    protected ActivityCheckout checkout;
    protected Inventory inventory;
    protected ListView listView;
    protected TextView titleView;
    protected TextView emptyView;
    private ProgressBar progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkout = Checkout.forActivity(getActivity(), ((ThemeApp) getActivity().getApplication()).getCheckout());
        // Started before loadInventory; onDestroy balances this call with stop.
        checkout.start();
        inventory = checkout.loadInventory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_list, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        titleView = (TextView) view.findViewById(R.id.list_title);
        emptyView = (TextView) view.findViewById(R.id.list_empty);
        progressView = (ProgressBar) view.findViewById(R.id.list_progress);
        // Opens with the progress bar, so the empty text cannot appear before loading ends.
        setListShown(false);
        return view;
    }

    /**
     * Needs onCreateView to have run, because it uses the views found there. false shows the
     * progress bar and hides the list; true does the reverse.
     */
    protected void setListShown(boolean shown) {
        progressView.setVisibility(shown ? View.GONE : View.VISIBLE);
        listView.setVisibility(shown ? View.VISIBLE : View.GONE);
        if (shown) {
            // The empty view is attached only once the list is shown, so an empty adapter during
            // loading shows the spinner and not the empty text.
            listView.setEmptyView(emptyView);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the checkout that onCreate started, before the fragment goes away.
        checkout.stop();
        super.onDestroy();
    }
}
