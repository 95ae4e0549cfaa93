/*
 * Prints the app's first screens under Robolectric. It shows the launcher's licence dialog with
 * its buttons, then MainActivity's toolbar title and each drawer category with its wallpaper
 * count. Each step waits with TestSupport.waitFor, because the dialog and the drawer adapter
 * appear only after background work finishes.
 */
package com.obvotix.hdstockwallpapers;

import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obvotix.hdstockwallpapers.fragment.adapters.DrawerListModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: opens the launcher and prints its screen, then opens MainActivity behind
 * the gate and prints the categories it downloaded from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Clears shared state that other tests may have left before anything starts.
        TestSupport.reset();
        Robolectric.buildActivity(LicenseActivity.class).setup();
        TestSupport.waitFor("the licence dialog", () -> ShadowDialog.getLatestDialog() != null);
        // The latest dialog is the one LicenseActivity showed; the cast gives access to its title,
        // content and button labels.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        System.out.println("== LicenseActivity (launcher) ==");
        System.out.println(dialog.getTitleView().getText());
        System.out.println(dialog.getContentView().getText());
        System.out.println("[" + dialog.getActionButton(DialogAction.POSITIVE).getText() + "] ["
                + dialog.getActionButton(DialogAction.NEGATIVE).getText() + "]");

        // MainActivity is built directly, so no licence check gates it here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-null adapter shows the categories have been loaded and bound to the drawer.
        TestSupport.waitFor("the categories", () -> main.mDrawerList.getAdapter() != null);
        System.out.println("== MainActivity: " + ((TextView) main.findViewById(R.id.toolbar_title)).getText() + " ==");
        ListView drawer = main.mDrawerList;
        for (int i = 0; i < drawer.getCount(); i++) {
            DrawerListModel item = (DrawerListModel) drawer.getAdapter().getItem(i);
            System.out.println(item.getTitle() + " (" + item.getCounter() + " wallpapers)");
        }
    }
}
