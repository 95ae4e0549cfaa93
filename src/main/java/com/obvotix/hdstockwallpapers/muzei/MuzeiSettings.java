/*
 * Lists the interval options with single choice and checks the one equal to the stored timer. A
 * tap stores that interval and closes the screen.
 */
package com.obvotix.hdstockwallpapers.muzei;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

/**
 * The art source's settings: how often Muzei gets the next wallpaper.
 */
public class MuzeiSettings extends AppCompatActivity {

    /**
     * 3,600,000 ms, so 3 * HOUR is 10,800,000 ms.
     */
    private static final long HOUR = 3600 * 1000L;
    /**
     * In the order of R.array.muzei_interval_options.
     */
    static final long[] INTERVALS = {3 * HOUR, 6 * HOUR, 12 * HOUR, 24 * HOUR, 72 * HOUR};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the activity is created with it.
        ApplyTheme.applyThemeMuzei(this);
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.muzei_interval_options)));
        long timer = PrefHelper.getTimer(this);
        // Only an exact match is checked. A stored timer equal to none of the INTERVALS leaves no
        // option checked.
        for (int i = 0; i < INTERVALS.length; i++) {
            if (INTERVALS[i] == timer) list.setItemChecked(i, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes INTERVALS, so the option array must list five
                // entries in the same order.
                PrefHelper.setTimer(MuzeiSettings.this, INTERVALS[position]);
                finish();
            }
        });
        setContentView(list);
    }
}
