/*
 * Contact screen that lets the user type a message and send it by e-mail, or open the app's
 * website, blog and social pages. The send button is a floating action button in the activity
 * layout, while the message box and link views belong to this fragment's view. All of them share
 * this fragment as click listener, and onClick dispatches on view id. Sending builds a plain-text
 * ACTION_SEND intent from the typed message and string resources. Link taps go through launchLink,
 * which opens the address with ACTION_VIEW and reports failures to Firebase crash reporting.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.ThemeApp;
import com.obvotix.hdstockwallpapers.util.Utils;

public class ContactFrag extends Fragment implements View.OnClickListener {

    public static final String FRAG_TAG = "contact";

    FloatingActionButton mFabContact;
    EditText txtMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Looked up in the activity rather than in this fragment's view, because the button lives
        // in the activity layout. Its listener is set again every time this view is created.
        mFabContact = (FloatingActionButton) getActivity().findViewById(R.id.fab_contact);
        mFabContact.setOnClickListener(this);
        txtMessage = (EditText) view.findViewById(R.id.editText);
        // Starts with an empty message. onResume clears it again, so text typed before leaving the
        // screen is dropped on return.
        txtMessage.setText("");
        view.findViewById(R.id.web_chrome).setOnClickListener(this);
        view.findViewById(R.id.social_gplus).setOnClickListener(this);
        view.findViewById(R.id.social_twitter).setOnClickListener(this);
        view.findViewById(R.id.web_blog).setOnClickListener(this);

        // showAds runs only when the ThemeApp.ENABLE_MOBILE_ADS preference is true. The default
        // false applies when the preference was never written.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean enableAdMobAds = sharedPref.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
        if (enableAdMobAds) {
            showAds();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.logEvents(FRAG_TAG, "onStart", FirebaseAnalytics.Event.VIEW_ITEM);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing here as well as in onViewCreated resets the message every time the fragment
        // comes back to the foreground.
        txtMessage.setText("");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Boolean enableAdMobAds = sharedPref.getBoolean(ThemeApp.ENABLE_MOBILE_ADS, false);
        if (enableAdMobAds) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_contact:
                MainActivity.logEvents(FRAG_TAG, getString(R.string.contact_email), FirebaseAnalytics.Event.VIEW_ITEM);
                // The message is read at tap time, so an empty box sends an empty body.
                String message = txtMessage.getText().toString();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // getActivity() is null once the fragment is detached, and then nothing is sent.
                if (getActivity() != null) {
                    // EXTRA_EMAIL takes an array of addresses; here it holds the single address
                    // from the app_email resource.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getResources().getString(R.string.app_email)});
                    // theme_support is a format string whose placeholder is filled with the
                    // app_name resource to build the subject.
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            String.format(getString(R.string.theme_support), getString(R.string.app_name)));
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    // A chooser lets the user pick the mail app, with the send_email string as its
                    // title.
                    getActivity().startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                }
                break;
            case R.id.web_chrome:
                MainActivity.logEvents(FRAG_TAG, getString(R.string.visit_website), FirebaseAnalytics.Event.VIEW_ITEM);
                launchLink(getString(R.string.app_website));
                break;
            case R.id.web_blog:
                MainActivity.logEvents(FRAG_TAG, getString(R.string.visit_blog), FirebaseAnalytics.Event.VIEW_ITEM);
                launchLink(getString(R.string.app_blog));
                break;
            case R.id.social_gplus:
                MainActivity.logEvents(FRAG_TAG, getString(R.string.visit_g_plus), FirebaseAnalytics.Event.VIEW_ITEM);
                launchLink(getString(R.string.app_gplus));
                break;
            case R.id.social_twitter:
                MainActivity.logEvents(FRAG_TAG, getString(R.string.app_twitter), FirebaseAnalytics.Event.VIEW_ITEM);
                launchLink(getString(R.string.app_twitter));
                break;
        }
    }

    /**
     * Shared by the four link cases; each url comes from a string resource.
     */
    public void launchLink(String url) {
        try {
            Intent link = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            startActivity(link);
        } catch (RuntimeException e) {
            FirebaseCrash.report(e);
        }
    }

    /**
     * Writes a marker line to the log under FRAG_TAG through Utils.info.
     */
    private void showAds() {
        Utils.info(FRAG_TAG, "********** APPO_DEAL **********");
    }
}
