/*
 * Sets the main theme, then shows SettingsFrag over the whole content area.
 */
package com.obvotix.hdstockwallpapers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obvotix.hdstockwallpapers.fragment.SettingsFrag;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;

/**
 * Hosts SettingsFrag under the app's AppCompat theme.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the activity is built with it.
        ApplyTheme.applyThemeMain(this);
        super.onCreate(savedInstanceState);
        // On recreation the FragmentManager restores the fragment itself, and adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFrag(), SettingsFrag.FRAG_TAG)
                    .commit();
        }
    }
}
