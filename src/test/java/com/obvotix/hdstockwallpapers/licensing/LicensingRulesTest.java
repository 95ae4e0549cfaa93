package com.obvotix.hdstockwallpapers.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.obvotix.hdstockwallpapers.ThemeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class LicensingRulesTest {

    private static final byte[] SALT = new byte[20];

    private static Obfuscator obfuscator(String deviceId) {
        return new Obfuscator(SALT, "com.obvotix.hdstockwallpapers", deviceId);
    }

    @Test
    public void obfuscatedValuesReadBackOnlyUnderTheSameKeyAndDevice() throws Exception {
        // "256" is stored under the key lastResponse, and reading it back needs the same device id
        // and the same key.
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
        // With no response stored yet, access is refused.
        assertFalse(new LicensePolicy(context, obfuscator("device-a")).allowAccess());

        // A new policy instance reads the response the earlier one stored, so the answer outlives
        // the object.
        new LicensePolicy(context, obfuscator("device-a")).processServerResponse(LicensePolicy.LICENSED);
        assertTrue(new LicensePolicy(context, obfuscator("device-a")).allowAccess());
        // The same stored value read on another device does not unobfuscate: RETRY.
        assertFalse(new LicensePolicy(context, obfuscator("device-b")).allowAccess());

        // A later RETRY replaces the stored LICENSED, and access is refused again.
        new LicensePolicy(context, obfuscator("device-a")).processServerResponse(LicensePolicy.RETRY);
        assertFalse(new LicensePolicy(context, obfuscator("device-a")).allowAccess());
    }

    @Test
    public void unverifiedAnswersOfTheLicensingServiceAreRefused() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Context context = ThemeApp.getAppContext();
        LicenseChecker checker = new LicenseChecker(context, new LicensePolicy(context, obfuscator("d")),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        // told[0] keeps the last allow reason and told[1] the last dontAllow reason; any
        // applicationError fails the test.
        int[] told = new int[2];
        LicenseCallback callback = new LicenseCallback() {
            public void allow(int reason) { told[0] = reason; }
            public void dontAllow(int reason) { told[1] = reason; }
            public void applicationError(int errorCode) { fail(); }
        };
        // The licensing service: takes the checker's nonce and answers LICENSED for it.
        long[] nonce = new long[1];
        IBinder[] listener = new IBinder[1];
        // Reads the request in the order the checker writes it: interface token, nonce, package
        // name, then the listener binder. No reply is written.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.android.vending.licensing.ILicensingService");
                nonce[0] = data.readLong();
                assertEquals(context.getPackageName(), data.readString());
                listener[0] = data.readStrongBinder();
                return true;
            }
        };
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "LicensingService"), service);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // Two rounds go through the same checker: the first with a signature the key never made,
        // the second signed with the private key.
        for (boolean signed : new boolean[]{false, true}) {
            checker.checkAccess(callback);
            // Idling the main looper lets the bind complete and the check reach the service, which
            // fills nonce and listener.
            shadowOf(Looper.getMainLooper()).idle();
            // The data carries the nonce just captured and the app's package, so only the
            // signature differs between the rounds.
            String signedData = "0|" + nonce[0] + "|com.obvotix.hdstockwallpapers|2|u|1";
            String signature = "c2ln";
            if (signed) {
                signer.update(signedData.getBytes("UTF-8"));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            }
            Parcel answer = Parcel.obtain();
            // The answer follows the listener's call layout: interface token, response code,
            // signed data and signature. It is sent one way, with no reply parcel.
            answer.writeInterfaceToken("com.android.vending.licensing.ILicenseResultListener");
            answer.writeInt(0);
            answer.writeString(signedData);
            answer.writeString(signature);
            listener[0].transact(IBinder.FIRST_CALL_TRANSACTION, answer, null, IBinder.FLAG_ONEWAY);
            // Idling again lets the checker handle the answer and call back before the next round
            // starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The answer matching nonce and package but not signed by the key counted as not licensed;
        // the signed one as licensed.
        assertEquals(LicensePolicy.NOT_LICENSED, told[1]);
        assertEquals(LicensePolicy.LICENSED, told[0]);
        // A server error is a RETRY.
        checker.verify(4, null, null);
        assertEquals(LicensePolicy.RETRY, told[1]);
    }
}
