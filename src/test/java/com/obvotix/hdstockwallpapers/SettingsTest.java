/*
 * Exercises SettingsActivity's preference screen and the theme and changelog helpers behind it. It
 * covers the version and cache-size summaries, clearing the cache and directory, and the theme and
 * hide-app choice dialogs. It also covers the changelog entry, its per-build check, the fallback
 * for an unknown stored theme and the byte-count formatter. open must run before pref, click or
 * snackbar, since those read the settings and frag fields it fills.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvotix.hdstockwallpapers.fragment.SettingsFrag;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.ChangeLogUtil;
import com.obvotix.hdstockwallpapers.util.Colors;
import com.obvotix.hdstockwallpapers.util.PrefHelper;
import com.obvotix.hdstockwallpapers.util.ThemeUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity settings;
    private SettingsFrag frag;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * SettingsFrag is found by its tag through the framework FragmentManager, not the support one.
     */
    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        frag = (SettingsFrag) settings.getFragmentManager().findFragmentByTag(SettingsFrag.FRAG_TAG);
    }

    private Preference pref(int key) {
        return frag.findPreference(settings.getString(key));
    }

    private static void click(Preference preference) {
        // The listener is called directly instead of through a tap, then the looper is idled so
        // posted snackbars and dialogs appear.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String snackbar() {
        // Reads the text view of the design library's snackbar, the first one findViewById meets
        // in the activity.
        return ((TextView) settings.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void showsTheVersionAndClearsTheCache() throws Exception {
        // A 1500-byte file in the cache directory gives the summary a known size.
        File cached = new File(ThemeApp.getAppContext().getCacheDir(), "thumb");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[1500]);
        }
        open();
        assertEquals("1.1", pref(R.string.pref_version).getSummary());
        // In SI units 1500 bytes are 1500 / 1000 = 1.5 kB.
        assertTrue(pref(R.string.pref_cache).getSummary().toString().endsWith("Currently: 1.5 kB"));

        click(pref(R.string.pref_cache));
        assertEquals("Cache Cleared Successfully", snackbar());
        // After clearing, the summary is refreshed to zero bytes.
        assertTrue(pref(R.string.pref_cache).getSummary().toString().endsWith("Currently: 0 B"));

        click(pref(R.string.pref_directory));
        assertEquals("Directory Cleared Successfully", snackbar());
    }

    @Test
    public void themeChoiceIsStoredAndTheMainScreenComesBackInIt() throws Exception {
        MainActivity main = MainActivityTest.startWithCategories();
        open();

        // Picking row 1 and confirming must store theme 1 and set ThemeUtil.sTheme to 1.
        click(pref(R.string.pref_theme));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.choose(dialog, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ApplyTheme.getConfigTheme(settings));
        assertEquals(1, ThemeUtil.sTheme);
        // The main screen is rebuilt in the new theme: the static MainActivity.activity now holds
        // a new instance, and its card background resolves to the dark card colour.
        assertNotSame(main, MainActivity.activity);
        assertEquals(settings.getResources().getColor(R.color.card_dark),
                Colors.getThemeColor(MainActivity.activity, R.attr.app_card_background));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void removeAppChoiceDisablesOrEnablesTheMainScreen() throws Exception {
        open();
        PackageManager pm = settings.getPackageManager();
        ComponentName main = new ComponentName(settings, MainActivity.class);

        click(pref(R.string.pref_remove));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Row 0 disables the MainActivity component and stores 0; row 1 enables it again.
        TestSupport.choose(dialog, 0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(main));
        assertEquals(0, PrefHelper.getRemoveApp(settings));

        click(pref(R.string.pref_remove));
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.choose(dialog, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
    }

    @Test
    public void changelogEntryShowsTheChangelog() throws Exception {
        open();
        click(pref(R.string.pref_changelog));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.changelog), dialog.getTitleView().getText().toString());
        // With no theme chosen, the light changelog page is loaded from the assets.
        assertEquals("file:///android_asset/changelog_light.html",
                shadowOf((android.webkit.WebView) dialog.getCustomView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void changelogPopsUpOnceForANewerBuild() {
        Context context = ThemeApp.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences("changelog-test", Context.MODE_PRIVATE);
        // On a fresh preference file the first check returns 0 and the second returns 1, so the
        // first call records the build it saw.
        assertEquals(0, ChangeLogUtil.checkBuild(context, prefs));
        assertEquals(1, ChangeLogUtil.checkBuild(context, prefs));
    }

    @Test
    public void anUnknownStoredThemeIsLightForDialogsButDarkForScreens() {
        open();
        // Theme 5 is outside the known values: getTheme falls back to 0, while applyThemeMain sets
        // sTheme to 1.
        settings.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putInt("app_theme", 5).commit();
        assertEquals(0, ApplyTheme.getTheme(settings));
        ApplyTheme.applyThemeMain(settings);
        assertEquals(1, ThemeUtil.sTheme);
    }

    @Test
    public void byteCountsAreFormattedInSiOrBinaryUnits() {
        // 999 stays in bytes, below the SI step of 1000, and 1500000 / 1000² = 1.5 MB. In binary
        // units 2048 / 1024 = 2.0 KiB, while 1023, below 1024, stays in bytes.
        assertEquals("999 B", SettingsFrag.humanReadableByteCount(999, true));
        assertEquals("1.5 MB", SettingsFrag.humanReadableByteCount(1500000, true));
        assertEquals("2.0 KiB", SettingsFrag.humanReadableByteCount(2048, false));
        assertEquals("1023 B", SettingsFrag.humanReadableByteCount(1023, false));
    }
}
