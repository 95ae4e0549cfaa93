/*
 * Loading placeholder that shows the activity's shared progress spinner while its view exists and
 * hides it again when the view is torn down. onStart logs a view event tagged with FRAG_TAG.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;

public class LoadingFrag extends Fragment {

    public static final String FRAG_TAG = "loading";

    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner belongs to the activity layout, so it is found through getActivity() instead
        // of this fragment's inflated view.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.base_progressSpinner);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.logEvents(FRAG_TAG, "onStart", FirebaseAnalytics.Event.VIEW_ITEM);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // INVISIBLE hides the spinner but keeps its layout space, whereas RetryFrag hides the same
        // spinner with GONE.
        progressBar.setVisibility(View.INVISIBLE);
    }

}
