/*
 * Settings screen built from R.xml.preferences, with click handlers that act on app state instead
 * of only storing values. onCreate fills the version summary from the package manager and shows
 * the cache and directory sizes formatted by humanReadableByteCount. It then wires the preferences
 * to their actions: clearing storage through ThemeApp and refreshing the summary, choosing a
 * theme, showing a changelog in a WebView dialog, and hiding or showing the launcher icon by
 * enabling or disabling the MainActivity component. Each dialog takes its light or dark
 * MaterialDialog theme from ApplyTheme.getTheme. The list background follows the themetype integer
 * resource.
 */
package com.obvotix.hdstockwallpapers.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.obvotix.hdstockwallpapers.MainActivity;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.ThemeApp;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

public class SettingsFrag extends PreferenceFragment {

    public static final String FRAG_TAG = "settings";

    /**
     * DONT_KILL_APP keeps the process alive when the state changes.
     */
    private final int
            FLAG_SHOW = PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            FLAG_HIDE = PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            DONT_KILL_APP = PackageManager.DONT_KILL_APP;

    @Override
    public void onStart() {
        super.onStart();
        MainActivity.logEvents(FRAG_TAG, "onStart", FirebaseAnalytics.Event.VIEW_ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // themetype 0 gives the light background and 1 the dark one. Any other value leaves the
        // background the superclass view already has.
        if (getResources().getInteger(R.integer.themetype) == 0) {
            view.setBackgroundColor(getResources().getColor(R.color.back_material_light));
        }
        if (getResources().getInteger(R.integer.themetype) == 1) {
            view.setBackgroundColor(getResources().getColor(R.color.back_material_dark));
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before any findPreference call below can return them.
        addPreferencesFromResource(R.xml.preferences);

        // The keys must match those declared in R.xml.preferences; category_second is used as a
        // literal, while the others come from string resources.
        final PreferenceCategory mCategory = (PreferenceCategory) findPreference("category_second");
        final Preference prefCache = findPreference(getString(R.string.pref_cache));
        final Preference prefDirectory = findPreference(getString(R.string.pref_directory));
        Preference prefVersion = findPreference(getString(R.string.pref_version));
        final Preference prefRemove = findPreference(getString(R.string.pref_remove));
        final Preference prefChangelog = findPreference(getString(R.string.pref_changelog));
        final Preference prefTheme = findPreference(getString(R.string.pref_theme));

        // With themetype 0 or 1 the theme preference is removed from category_second, so no theme
        // choice appears in the list.
        if (getResources().getInteger(R.integer.themetype) == 0 | getResources().getInteger(R.integer.themetype) == 1) {
            mCategory.removePreference(prefTheme);
        }

        PackageManager versionpm = getActivity().getPackageManager();
        PackageInfo pinfo = null;
        String versionName = null;
        if (versionpm != null) {
            try {
                // Flags 0 asks only for basic package info, which is enough for versionName. If
                // the lookup fails, the error is reported and versionName stays null, so the
                // summary is left empty.
                pinfo = versionpm.getPackageInfo(getActivity().getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                FirebaseCrash.report(e);
            }
        }

        prefVersion.setSummary(versionName);

        // The sizes are read once here for the first summaries. Each clear handler reads its size
        // again afterwards, so the summary shows the value left after trimming.
        final long cachesize = ThemeApp.getCacheSize();
        final long directorysize = ThemeApp.getDirectorySize();

        // Decimal units are used; for example 2,500,000 bytes gives exp 2 and shows as "2.5 MB".
        prefCache.setSummary("Clear locally cached image content. Currently: " + humanReadableByteCount(cachesize, true));
        prefDirectory.setSummary("Clear local app directory content. Currently: " + humanReadableByteCount(directorysize, true));

        prefCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The equals check confirms that the click came from the cache preference before
                // trimming. The Snackbar is attached to the activity's content root.
                if (preference.equals(prefCache)) {
                    ThemeApp.trimCache(getActivity());
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Cache Cleared Successfully", Snackbar.LENGTH_LONG).show();
                    prefCache.setSummary("Clear locally cached image content. Currently: " + humanReadableByteCount(ThemeApp.getCacheSize(), true));
                }
                // Returning false leaves the click unconsumed, so the preference's default click
                // handling still runs.
                return false;
            }
        });

        prefDirectory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Same pattern as the cache handler, but trimDirectory takes no context.
                if (preference.equals(prefDirectory)) {
                    ThemeApp.trimDirectory();
                    Snackbar.make(getActivity().findViewById(android.R.id.content), "Directory Cleared Successfully", Snackbar.LENGTH_LONG).show();
                    prefDirectory.setSummary("Clear local app directory content. Currently: " + humanReadableByteCount(ThemeApp.getDirectorySize(), true));
                }
                return false;
            }
        });

        prefTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int themeType = ApplyTheme.getTheme(getActivity());
                Theme theme;
                // themeType 0 maps to the light dialog theme and any other value to dark; the
                // changelog and remove dialogs repeat the same mapping.
                theme = (themeType == 0) ? Theme.LIGHT : Theme.DARK;
                // The radio list preselects the index returned by ApplyTheme.getConfigTheme, so
                // the stored choice is checked when the dialog opens.
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("App Theme")
                        .items(getResources().getStringArray(R.array.app_theme_options))
                        .itemsCallbackSingleChoice(ApplyTheme.getConfigTheme(getActivity()), new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // The selected index is stored through ApplyTheme.setConfigTheme2,
                                // with the static MainActivity.activity as context, before the
                                // host activity is finished.
                                ApplyTheme.setConfigTheme2(MainActivity.activity, i);
                                getActivity().finish(); //finish current activity
                                return true;
                            }
                        })
                        .positiveText("Choose")
                        .theme(theme)
                        .build();

                dialog.show();

                return false;
            }
        });

        prefChangelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int themeType = ApplyTheme.getTheme(getActivity());
                Theme theme;
                theme = (themeType == 0) ? Theme.LIGHT : Theme.DARK;
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.changelog)
                        .customView(R.layout.dialog_changelog, false)
                        .positiveText(android.R.string.ok)
                        .theme(theme)
                        .build();

                // The WebView is looked up on the built dialog's custom view. The transparent
                // background lets the dialog's own color show through.
                WebView webview = (WebView) dialog.getCustomView().findViewById(R.id.webview);
                webview.setBackgroundColor(getResources().getColor(R.color.transparent));
                // theme 0 loads the light changelog asset and any other value loads the dark one,
                // matching the dialog theme chosen above.
                if (themeType == 0) {
                    webview.loadUrl("file:///android_asset/changelog_light.html");
                } else {
                    webview.loadUrl("file:///android_asset/changelog_dark.html");
                }
                webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Any link tapped in the changelog is handed to an external app through
                        // ACTION_VIEW. Returning true stops the WebView from loading it itself.
                        if (url != null) {
                            view.getContext().startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                dialog.show();

                return false;
            }
        });

        prefRemove.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final int themeType = ApplyTheme.getTheme(getActivity());
                Theme theme;
                theme = (themeType == 0) ? Theme.LIGHT : Theme.DARK;
                // Passing -1 as the preselected index means no option is checked when the dialog
                // opens.
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title("Remove App")
                        .items(getResources().getStringArray(R.array.remove_options))
                        .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                // The chosen index is saved with PrefHelper.setRemoveApp before
                                // the component state is changed.
                                PrefHelper.setRemoveApp(getActivity(), i);
                                // Option 0 hides the launcher icon by disabling the MainActivity
                                // component, and any other option enables it again.
                                if (i == 0) {
                                    hideIcon();
                                } else {
                                    showIcon();
                                }
                                return true;
                            }
                        })
                        .positiveText("Choose")
                        .theme(theme)
                        .build();

                dialog.show();

                return false;
            }
        });
    }

    /**
     * Formats a byte count with one decimal place. It uses powers of 1000 with kB, MB and so on
     * when si is true, and powers of 1024 with KiB, MiB and so on otherwise. For example, 1500
     * with si gives "1.5 kB", and 2048 without si gives "2.0 KiB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Counts below one unit, including zero and negative values, print as plain bytes such as
        // "999 B". This also keeps Math.log away from zero and negative input.
        if (bytes < unit) return bytes + " B";
        // exp is the whole part of the logarithm in base unit. The largest long gives 6, so
        // charAt(exp - 1) stays within the six prefix letters.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Binary units get an extra "i", turning "K" into "Ki".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private void hideIcon() {
        // The existing comment on the flags covers DONT_KILL_APP. FLAG_HIDE disables the
        // MainActivity component, and showIcon reverses this with FLAG_SHOW.
        getActivity().getPackageManager().setComponentEnabledSetting(getComponentName(), FLAG_HIDE, DONT_KILL_APP);
    }

    private void showIcon() {
        getActivity().getPackageManager().setComponentEnabledSetting(getComponentName(), FLAG_SHOW, DONT_KILL_APP);
    }

    /**
     * Names MainActivity in this app's package, the component whose enabled state hideIcon and
     * showIcon toggle.
     */
    private ComponentName getComponentName() {
        return new ComponentName(getActivity(), MainActivity.class);
    }
}
