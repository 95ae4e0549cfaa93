/*
 * Routes the user to MainActivity, running a license check first only when the is_app_paid
 * resource equals 1 and no earlier success is stored in preferences. The check is handed to
 * LicenseChecker, which reports back through allow, dontAllow or applicationError on this
 * activity. A successful result is saved so later launches skip the check, while either failure
 * path opens a themed dialog offering retry or exit.
 */
package com.obvotix.hdstockwallpapers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.analytics.HitBuilders;
import com.obvotix.hdstockwallpapers.licensing.LicenseCallback;
import com.obvotix.hdstockwallpapers.licensing.LicenseChecker;
import com.obvotix.hdstockwallpapers.licensing.LicensePolicy;
import com.obvotix.hdstockwallpapers.licensing.Obfuscator;
import com.obvotix.hdstockwallpapers.util.ApplyTheme;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

public class LicenseActivity extends Activity implements LicenseCallback {
    private static final byte[] salt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Chosen in onCreate before any check starts, so the error dialog built later matches the
     * configured theme: a config value of 0 gives LIGHT, anything else DARK.
     */
    Theme theme;
    /**
     * Stays null when no check runs, which is why onDestroy tests it before releasing it.
     */
    private LicenseChecker licenseChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (ApplyTheme.getConfigTheme(this) == 0) theme = Theme.LIGHT;
        else theme = Theme.DARK;
        Boolean licensed = PrefHelper.getConfigLicense(this);
        // Free builds skip licensing entirely; paid builds check only until a success has been
        // stored.
        if (getResources().getInteger(R.integer.is_app_paid) == 1) {
            if (!licensed) checkLicense();
            else {
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Finishing here keeps this splash screen off the back stack, so Back does not
                // return to it.
                finish();
            }
        } else {
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (licenseChecker != null)
            licenseChecker.onDestroy();
    }

    final void checkLicense() {
        String deviceId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        licenseChecker = new LicenseChecker(
                this, new LicensePolicy(
                this, new Obfuscator(
                salt, getPackageName(), deviceId)),
                "BASE64_PUBLIC_KEY_PLACEHOLDER");
        licenseChecker.checkAccess(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().getTracker(TrackerName.APP)
                .send(new HitBuilders.EventBuilder("UI", "Open").setLabel("license")
                        .build());
    }

    @Override
    public final void allow(int reason) {
        Log.d("licenseallow", Integer.toString(reason));
        // A callback can arrive after the activity started finishing; returning early then avoids
        // launching MainActivity or showing a dialog on a closing screen.
        if (isFinishing()) return;

        // Stored so the next onCreate goes straight to MainActivity without checking again.
        PrefHelper.setConfigLicense(this, true);
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("LICENSED", 1);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    public final void dontAllow(int reason) {
        Log.d("licensedontAllow", Integer.toString(reason));
        if (isFinishing())
            return;
        // code 291 shows the license message instead of the app-error message
        showErrorDialog(reason == 291);
    }

    @Override
    public final void applicationError(int errorCode) {
        Log.d("licenseapplicationError", Integer.toString(errorCode));
        if (isFinishing())
            return;
        // Uses the same 291 test as dontAllow to choose which message pair to show.
        showErrorDialog(errorCode == 291);
    }

    /**
     * When notm is true, the license header and text are shown; when false, the app-error pair is
     * shown, joined by a blank line. The same flag goes to RetryDialogListener, which receives the
     * retry and exit button callbacks.
     */
    private void showErrorDialog(boolean notm) {
        new MaterialDialog.Builder(this)
                .title(R.string.dialog_license_title)
                .theme(theme)
                .content(getString(notm ? R.string.dialog_license_header : R.string.dialog_apperror_header)
                        + "\n\n" + getString(notm ? R.string.dialog_license : R.string.dialog_apperror))
                .positiveText(R.string.retry)
                .negativeText(R.string.exit)
                .callback(new RetryDialogListener(this, notm))
                .build()
                .show();
    }
}
