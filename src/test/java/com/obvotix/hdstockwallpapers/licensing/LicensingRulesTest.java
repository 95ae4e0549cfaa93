package com.obvotix.hdstockwallpapers.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obvotix.hdstockwallpapers.ThemeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicensingRulesTest {

    private static final byte[] SALT = new byte[20];

    private static Obfuscator obfuscator(String deviceId) {
        return new Obfuscator(SALT, "com.obvotix.hdstockwallpapers", deviceId);
    }

    @Test
    public void obfuscatedValuesReadBackOnlyUnderTheSameKeyAndDevice() throws Exception {
        String stored = obfuscator("device-a").obfuscate("256", "lastResponse");
        assertEquals("256", obfuscator("device-a").unobfuscate(stored, "lastResponse"));
        for (Runnable tampered : new Runnable[]{
                () -> check(obfuscator("device-a"), stored, "otherKey"),
                () -> check(obfuscator("device-b"), stored, "lastResponse"),
                () -> check(obfuscator("device-a"), "256", "lastResponse")}) {
            tampered.run();
        }
    }

    private static void check(Obfuscator obfuscator, String value, String key) {
        try {
            obfuscator.unobfuscate(value, key);
            fail("read back " + value + " under " + key);
        } catch (Obfuscator.ValidationException expected) {
        }
    }

    @Test
    public void policyAllowsOnlyAStoredLicensedResponse() {
        Context context = ThemeApp.getAppContext();
        assertFalse(new LicensePolicy(context, obfuscator("device-a")).allowAccess());

        new LicensePolicy(context, obfuscator("device-a")).processServerResponse(LicensePolicy.LICENSED);
        assertTrue(new LicensePolicy(context, obfuscator("device-a")).allowAccess());
        // The same stored value read on another device does not unobfuscate: RETRY.
        assertFalse(new LicensePolicy(context, obfuscator("device-b")).allowAccess());

        new LicensePolicy(context, obfuscator("device-a")).processServerResponse(LicensePolicy.RETRY);
        assertFalse(new LicensePolicy(context, obfuscator("device-a")).allowAccess());
    }

    @Test
    public void unverifiedAnswersOfTheLicensingServiceAreRefused() {
        Context context = ThemeApp.getAppContext();
        LicenseChecker checker = new LicenseChecker(context, new LicensePolicy(context, obfuscator("d")),
                "BASE64_PUBLIC_KEY_PLACEHOLDER");
        int[] told = new int[2];
        LicenseCallback callback = new LicenseCallback() {
            public void allow(int reason) { told[0] = reason; }
            public void dontAllow(int reason) { told[1] = reason; }
            public void applicationError(int errorCode) { fail(); }
        };
        checker.checkAccess(callback);
        // A LICENSED answer whose signature cannot verify with the key counts as not licensed.
        checker.verify(0, "0|0|com.obvotix.hdstockwallpapers|2|u|1", "c2ln");
        assertEquals(0, told[0]);
        assertEquals(LicensePolicy.NOT_LICENSED, told[1]);
        // A server error is a RETRY.
        checker.verify(4, null, null);
        assertEquals(LicensePolicy.RETRY, told[1]);
    }
}
