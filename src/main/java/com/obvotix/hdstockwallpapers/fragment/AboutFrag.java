/*
 * Shows an about screen of four cards, each of which opens an external page when tapped.
 * onViewCreated tints every card with the card background color from the theme and registers the
 * fragment itself as the click listener, so onClick tells the four taps apart by view id. Each tap
 * first records an analytics event through MainActivity.logEvents, tagged with FRAG_TAG and a
 * label for that card. It then fires an ACTION_VIEW intent for the card's address.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.util.Colors;

public class AboutFrag extends Fragment implements View.OnClickListener {

    /**
     * Tag passed as the first argument of every analytics event logged from this screen.
     */
    public static final String FRAG_TAG = "about";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and attaching it here as well would give the view two parents.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        CardView cardLayout1 = (CardView) view.findViewById(R.id.cardview1);
        CardView cardLayout2 = (CardView) view.findViewById(R.id.cardview2);
        CardView cardLayout3 = (CardView) view.findViewById(R.id.cardview3);
        CardView cardLayout4 = (CardView) view.findViewById(R.id.cardview4);

        // The color comes from Colors.getThemeColor for the app_card_background theme attribute,
        // looked up against the hosting activity, and the same value is applied to all four cards.
        cardLayout1.setCardBackgroundColor(Colors.getThemeColor(getActivity(), R.attr.app_card_background));
        cardLayout2.setCardBackgroundColor(Colors.getThemeColor(getActivity(), R.attr.app_card_background));
        cardLayout3.setCardBackgroundColor(Colors.getThemeColor(getActivity(), R.attr.app_card_background));
        cardLayout4.setCardBackgroundColor(Colors.getThemeColor(getActivity(), R.attr.app_card_background));

        // One listener serves all four cards, so onClick must separate them by id.
        cardLayout1.setOnClickListener(this);
        cardLayout2.setOnClickListener(this);
        cardLayout3.setOnClickListener(this);
        cardLayout4.setOnClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged in onStart, so an event is recorded each time the screen becomes visible again,
        // not only when it is first created.
        MainActivity.logEvents(FRAG_TAG, "onStart", FirebaseAnalytics.Event.VIEW_ITEM);
    }

    @Override
    public void onClick(View v) {
        // An id that matches no case falls out of the switch and does nothing.
        switch (v.getId()) {
            case R.id.cardview1:
                MainActivity.logEvents(FRAG_TAG, "Visit my blog", FirebaseAnalytics.Event.VIEW_ITEM);
                Intent blog = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.developer-blog.example/"));
                startActivity(blog);
                break;
            case R.id.cardview2:
                MainActivity.logEvents(FRAG_TAG, "Visit my playstore", FirebaseAnalytics.Event.VIEW_ITEM);
                Intent store = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pub:SampleDev"));
                // When no installed app handles the market: scheme, startActivity throws
                // ActivityNotFoundException. The exception is reported to Firebase crash reporting
                // instead of ending the app.
                try {
                    startActivity(store);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrash.report(e);
                }
                break;
            case R.id.cardview3:
                MainActivity.logEvents(FRAG_TAG, "Follow me", FirebaseAnalytics.Event.VIEW_ITEM);
                Intent twitter = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.twitter.com/sampledev"));
                startActivity(twitter);
                break;
            case R.id.cardview4:
                MainActivity.logEvents(FRAG_TAG, "G+ me", FirebaseAnalytics.Event.VIEW_ITEM);
                Intent gplus = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://plus.google.com/+SampleDev/posts"));
                startActivity(gplus);
                break;

        }
    }
}
