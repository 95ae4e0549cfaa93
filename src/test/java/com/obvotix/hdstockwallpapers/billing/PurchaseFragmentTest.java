/*
 * Robolectric tests of PurchaseFragment added to a bare FragmentActivity, plus direct checks of
 * Security.verifyPurchase. bindBilling must run before host(). It registers a
 * BillingServiceStandIn as the binder that answers the billing bind intent, and the fragment then
 * lists four unbought SKUs. A test that skips it leaves no billing service and expects
 * billing_not_supported. The billing field keeps that binder, so a test can record purchases
 * before the fragment queries it.
 */
package com.obvotix.hdstockwallpapers.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.obvotix.hdstockwallpapers.R;
import com.obvotix.hdstockwallpapers.TestSupport;
import com.obvotix.hdstockwallpapers.ThemeApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFragmentTest {

    private BillingServiceStandIn billing;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void bindBilling() {
        billing = new BillingServiceStandIn();
        // The intent names the billing action and the vending package. Robolectric hands the
        // binder only to a bind whose intent matches this one.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(ThemeApp.getInstance()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    private static FragmentActivity host() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views exist by the time host()
        // returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PurchaseFragment()).commitNow();
        return host;
    }

    @Test
    public void listsTheFourSkusUnbought() throws Exception {
        bindBilling();
        FragmentActivity host = host();
        ListView list = host.findViewById(R.id.list_view);
        // Four is the number of prices BillingServiceStandIn knows. The list fills later, so the
        // test waits for that count.
        TestSupport.waitFor("the SKUs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        assertEquals(host.getString(R.string.items_for_purchase), ((TextView) host.findViewById(R.id.list_title)).getText().toString());
        assertEquals(View.VISIBLE, list.getVisibility());
        for (int i = 0; i < 4; i++) {
            assertFalse(((SkuUi) list.getAdapter().getItem(i)).isPurchased());
        }
        // getSkuDetails answers in the order of the requested ids, so a first row priced $0.99
        // means premium was requested first.
        assertEquals("$0.99", ((SkuUi) list.getAdapter().getItem(0)).sku.price);
    }

    @Test
    public void withoutGooglePlayBillingIsNotSupported() throws Exception {
        FragmentActivity host = host();
        TextView empty = host.findViewById(R.id.list_empty);
        TestSupport.waitFor("the empty text", () -> host.getString(R.string.billing_not_supported).equals(empty.getText().toString()));
        // With no service, the adapter exists but stays empty.
        assertEquals(0, ((ListView) host.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void aPurchaseSignedWithNoValidKeyIsDropped() throws Exception {
        bindBilling();
        // This signature is not one the app's key made, so verification must fail. The king
        // purchase is then dropped, all four rows stay unbought, the host keeps running, and the
        // ThemeApp log records the failure.
        billing.recordPurchase("com.obvotix.hdstockwallpapers", "king", "c2lnbmF0dXJl");
        FragmentActivity host = host();
        ListView list = host.findViewById(R.id.list_view);
        TestSupport.waitFor("the SKUs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

        for (int i = 0; i < 4; i++) {
            assertFalse(((SkuUi) list.getAdapter().getItem(i)).isPurchased());
        }
        assertFalse(host.isFinishing());
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ThemeApp").stream()
                .anyMatch(log -> log.msg.contains("Cannot verify purchase") && log.msg.contains("Wrong signature")));
    }

    @Test
    public void purchasesVerifyOnlyAgainstAValidKey() throws Exception {
        // A fresh RSA pair is made on each run. The public key is passed as Base64 of its encoded
        // form, with NO_WRAP so no line breaks enter the key string.
        java.security.KeyPair keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("data".getBytes("UTF-8"));
        String signature = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);
        String key = android.util.Base64.encodeToString(keys.getPublic().getEncoded(), android.util.Base64.NO_WRAP);

        // Only the exact signed data passes. Other data, a key string that is not a key, and an
        // empty signature must each give false rather than throw.
        assertTrue(Security.verifyPurchase(key, "data", signature));
        assertFalse(Security.verifyPurchase(key, "other data", signature));
        assertFalse(Security.verifyPurchase("YOUR_BASE64_LICENCE_KEY", "data", signature));
        assertFalse(Security.verifyPurchase(key, "data", ""));
    }
}
