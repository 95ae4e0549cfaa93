/*
 * Error screen with a message and a retry button, created through the getFragmentWithMessage
 * factories, which pass an optional message in the fragment arguments. onViewCreated shows that
 * message when one was given; otherwise the layout's own text stays. Tapping the button swaps the
 * message and button for the activity's shared progress spinner. It then asks the hosting
 * MainActivity to load data again through initializeData.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;

public class RetryFrag extends Fragment implements View.OnClickListener {

    public static final String FRAG_TAG = "retry";
    /**
     * Argument key used both when storing the message in the factory and when reading it in
     * onViewCreated.
     */
    private static final String KEY_MESSAGE = "";

    TextView textView;
    Button button;
    ProgressBar progressBar;

    public static RetryFrag getFragmentWithMessage(String message) {
        RetryFrag fragment = new RetryFrag();

        // A null message leaves the arguments unset, so onViewCreated gets null args and keeps the
        // layout's default text.
        if (message != null) {
            Bundle args = new Bundle();
            args.putString(KEY_MESSAGE, message);
            fragment.setArguments(args);
        }

        return fragment;
    }

    /**
     * Equivalent to passing null, so the screen shows the layout's default text.
     */
    public static RetryFrag getFragmentWithMessage() {
        return getFragmentWithMessage(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_retry, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = super.getArguments();

        textView = (TextView) view.findViewById(R.id.text_retry);
        button = (Button) view.findViewById(R.id.button_retry);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.base_progressSpinner);
        button.setOnClickListener(this);

        // Both checks are needed: args is null when no message was passed, and the key may be
        // absent from a bundle that exists.
        if (args != null && args.get(KEY_MESSAGE) != null) textView.setText(args.getString(KEY_MESSAGE));

    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.logEvents(FRAG_TAG, "onStart", FirebaseAnalytics.Event.VIEW_ITEM);
    }

    @Override
    public void onClick(View v) {
        // The button and text are hidden too, so the invisible button takes no further taps while
        // loading. The cast to MainActivity fails if the fragment sits in any other activity.
        progressBar.setVisibility(View.VISIBLE);
        button.setVisibility(View.INVISIBLE);
        textView.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).initializeData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // GONE also frees the spinner's layout space. LoadingFrag toggles the same spinner, so
        // whichever fragment changes it last decides whether it is visible.
        progressBar.setVisibility(View.GONE);
    }
}
