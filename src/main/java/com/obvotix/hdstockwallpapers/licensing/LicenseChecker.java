/*
 * Asks the licensing service in the Play Store package for a signed answer and turns it into a
 * LicensePolicy response and a LicenseCallback call. checkAccess stores the callback, draws a
 * fresh nonce and binds. onServiceConnected then sends the nonce, the package name and a
 * ResultListener in one one-way transaction. ResultListener posts the answer to the main looper,
 * where verify unbinds, checks the signature and echoed fields, and maps the code. The callback,
 * nonce and bound flag are shared across these steps. A second checkAccess before the answer
 * arrives replaces the callback and nonce, and the first answer then fails the nonce match.
 */
package com.obvotix.hdstockwallpapers.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.obvotix.hdstockwallpapers.billing.Security;

import java.security.SecureRandom;

/**
 * Asks Google Play's licensing service whether this install is licensed. An answer counts only
 * when its signature verifies with the given public key (a key that is not valid verifies
 * nothing); when the service cannot be reached the policy records RETRY and the callback is told
 * dontAllow(RETRY).
 */
public class LicenseChecker implements ServiceConnection {

    /**
     * Codes passed to LicenseCallback.applicationError. ERROR_MISSING_PERMISSION is raised here
     * when binding throws SecurityException.
     */
    public static final int ERROR_INVALID_PACKAGE_NAME = 1;
    public static final int ERROR_NON_MATCHING_UID = 2;
    public static final int ERROR_MISSING_PERMISSION = 6;

    /**
     * SERVICE is both the bind action and the interface token of the request. LISTENER is the
     * token that the answer's parcel must carry.
     */
    private static final String SERVICE = "com.android.vending.licensing.ILicensingService";
    private static final String LISTENER = "com.android.vending.licensing.ILicenseResultListener";
    // Codes of the licensing service's answer
    private static final int SERVER_LICENSED = 0x0;
    private static final int SERVER_NOT_LICENSED = 0x1;
    private static final int SERVER_LICENSED_OLD_KEY = 0x2;
    private static final int SERVER_NOT_MARKET_MANAGED = 0x3;
    private static final int SERVER_INVALID_PACKAGE_NAME = 0x102;
    private static final int SERVER_NON_MATCHING_UID = 0x103;

    private final Context context;
    private final LicensePolicy policy;
    private final String publicKey;
    /**
     * Answers arrive on a binder thread. Posting them through this handler runs verify and the
     * callbacks on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private LicenseCallback callback;
    /**
     * Fresh for each checkAccess. The signed answer must echo it back, so an answer to an earlier
     * request fails matches.
     */
    private int nonce;
    /**
     * True while bound. unbind checks it so that unbindService is called at most once per binding.
     */
    private boolean bound;

    public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = encodedPublicKey;
    }

    /**
     * A stored LICENSED response short-circuits to allow(LICENSED) with no binding. Otherwise the
     * callback and nonce are set before binding, because onServiceConnected and verify read them.
     */
    public synchronized void checkAccess(LicenseCallback callback) {
        if (policy.allowAccess()) {
            callback.allow(LicensePolicy.LICENSED);
            return;
        }
        this.callback = callback;
        this.nonce = random.nextInt();
        try {
            // bindService returns false when nothing matches the intent; setPackage limits the
            // match to the Play Store package.
            bound = context.bindService(new Intent(SERVICE).setPackage("com.android.vending"),
                    this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // Returns without updating the policy, so the stored response stays as it was.
            callback.applicationError(ERROR_MISSING_PERMISSION);
            return;
        }
        if (!bound) {
            // Without a binding no answer can come. RETRY is recorded, and since only LICENSED
            // allows access, dontAllow(RETRY) follows.
            handleResponse(LicensePolicy.RETRY);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        if (service == null) {
            handleResponse(LicensePolicy.RETRY);
            return;
        }
        // Fields are written in the order the service reads them: interface token, nonce as a
        // long, package name, then the listener binder that the answer comes back on.
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE);
            data.writeLong(nonce);
            data.writeString(context.getPackageName());
            data.writeStrongBinder(new ResultListener());
            // One-way with no reply parcel: the call returns at once and the answer reaches
            // ResultListener later.
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            handleResponse(LicensePolicy.RETRY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // The connection is gone, so a later unbind skips unbindService.
        bound = false;
    }

    public synchronized void onDestroy() {
        unbind();
    }

    private void unbind() {
        if (bound) {
            try {
                // unbindService throws IllegalArgumentException for a connection it no longer
                // knows. That is ignored, and bound is cleared either way.
                context.unbindService(this);
            } catch (IllegalArgumentException ignored) {
            }
            bound = false;
        }
    }

    synchronized void verify(int responseCode, String signedData, String signature) {
        // Unbinds first, whatever the answer, since the binding served only the one transaction.
        unbind();
        switch (responseCode) {
            case SERVER_LICENSED:
            case SERVER_NOT_LICENSED:
            case SERVER_LICENSED_OLD_KEY:
                // Both the signature and the echoed fields must pass. If either fails the result
                // is NOT_LICENSED, even when the code says licensed. For example, code 0 with a
                // valid signature but an earlier nonce gives NOT_LICENSED.
                if (!Security.verifyPurchase(publicKey, signedData, signature) || !matches(signedData, responseCode)) {
                    handleResponse(LicensePolicy.NOT_LICENSED);
                } else if (responseCode == SERVER_NOT_LICENSED) {
                    handleResponse(LicensePolicy.NOT_LICENSED);
                } else {
                    handleResponse(LicensePolicy.LICENSED);
                }
                break;
            // An app not managed by the store gets no licence and is treated as a refusal.
            case SERVER_NOT_MARKET_MANAGED:
                handleResponse(LicensePolicy.NOT_LICENSED);
                break;
            case SERVER_INVALID_PACKAGE_NAME:
                // Error codes go only to applicationError; the policy is not updated.
                callback.applicationError(ERROR_INVALID_PACKAGE_NAME);
                break;
            case SERVER_NON_MATCHING_UID:
                callback.applicationError(ERROR_NON_MATCHING_UID);
                break;
            default:
                // Any other code is treated as a failure worth retrying and is recorded as RETRY.
                handleResponse(LicensePolicy.RETRY);
        }
    }

    /**
     * The signed data reads "responseCode|nonce|packageName|versionCode|userId|timestamp".
     */
    private boolean matches(String signedData, int responseCode) {
        // Only the text before the first colon is compared. For example,
        // "0|42|com.example.app|7|u|99:extra" splits into six fields and matches for code 0, nonce
        // 42 and that package name. The version code, user id and timestamp are not checked, and
        // fewer than six fields fails.
        String[] fields = signedData.split(":")[0].split("\\|");
        return fields.length >= 6
                && fields[0].equals(Integer.toString(responseCode))
                && fields[1].equals(Integer.toString(nonce))
                && fields[2].equals(context.getPackageName());
    }

    /**
     * After recording, only LICENSED allows access. So allow is called with LICENSED, and every
     * other response goes to dontAllow.
     */
    private void handleResponse(int response) {
        policy.processServerResponse(response);
        if (policy.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }

    /**
     * The licensing service's answer arrives here on a binder thread.
     */
    private class ResultListener extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Returning false reports any other transaction code as not handled.
            if (code != IBinder.FIRST_CALL_TRANSACTION) return false;
            // Throws SecurityException when the parcel's token is not LISTENER, so the reads below
            // never run on a foreign parcel.
            data.enforceInterface(LISTENER);
            // The read order follows the answer's layout: code, signed data, signature.
            final int responseCode = data.readInt();
            final String signedData = data.readString();
            final String signature = data.readString();
            // The values are captured as finals and handed to the main thread, where the
            // synchronized verify runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    verify(responseCode, signedData, signature);
                }
            });
            return true;
        }
    }
}
