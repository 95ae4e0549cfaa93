/*
 * Drives LicenseActivity under Robolectric through its two start paths. With no stored licence
 * flag it shows a licence dialog and starts no other screen; Retry asks again and Exit finishes.
 * With the flag stored through PrefHelper it starts MainActivity and finishes at once. Each test
 * begins from TestSupport.reset, so statics and cached data left by earlier tests or by the app's
 * start prefetch cannot leak in.
 */
package com.obvotix.hdstockwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvotix.hdstockwallpapers.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherEndsInTheLicenceDialogWithoutOpeningTheApp() throws Exception {
        ActivityController<LicenseActivity> controller = Robolectric.buildActivity(LicenseActivity.class).setup();
        LicenseActivity activity = controller.get();
        // The dialog appears only after setup returns, so the main looper is run until one exists
        // rather than read at once.
        TestSupport.waitFor("the licence dialog", () -> ShadowDialog.getLatestDialog() != null);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dialog_license_title), dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().contains(activity.getString(R.string.dialog_license)));
        // Nothing may be launched while the licence is unconfirmed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Retry asks again and is refused again; Exit closes the app.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The check compares by identity with the first dialog, so the wait ends only once Retry
        // has put up a new one.
        TestSupport.waitFor("a second dialog", () -> ShadowDialog.getLatestDialog() != dialog);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLicenceGoesStraightToTheApp() throws Exception {
        // Written before the activity is built, so the flag is already in place when it starts.
        PrefHelper.setConfigLicense(ThemeApp.getAppContext(), true);
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
