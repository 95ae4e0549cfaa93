package com.obvotix.hdstockwallpapers;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Buttons of the licence error dialog: the positive one runs the check again, the negative one
 * closes the app.
 */
public class RetryDialogListener extends MaterialDialog.ButtonCallback {

    private final Activity activity;

    /**
     * license tells a licence refusal from an application error; both offer a new check.
     */
    public RetryDialogListener(Activity activity, boolean license) {
        this.activity = activity;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
        if (activity instanceof LicenseActivity) {
            ((LicenseActivity) activity).checkLicense();
        }
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
        activity.finish();
    }
}
