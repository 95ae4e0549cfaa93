package com.obvotix.hdstockwallpapers.licensing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the last licensing response, obfuscated; only a LICENSED one allows access.
 */
public class LicensePolicy {

    /**
     * Tags compared only by equality. Each is stored as its decimal string, so LICENSED is stored
     * as "256".
     */
    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    private static final String PREFS_FILE = "com.obvotix.hdstockwallpapers.licensing.LicensePolicy";
    private static final String KEY_LAST_RESPONSE = "lastResponse";

    private final SharedPreferences preferences;
    private final Obfuscator obfuscator;
    private int lastResponse;

    public LicensePolicy(Context context, Obfuscator obfuscator) {
        this.preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
        lastResponse = readLastResponse();
    }

    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }

    public void processServerResponse(int response) {
        lastResponse = response;
        preferences.edit()
                .putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE))
                .apply();
    }

    /**
     * Nothing stored, or a value that does not unobfuscate, reads as RETRY.
     */
    private int readLastResponse() {
        try {
            String stored = obfuscator.unobfuscate(preferences.getString(KEY_LAST_RESPONSE, null), KEY_LAST_RESPONSE);
            return stored == null ? RETRY : Integer.parseInt(stored);
        } catch (Obfuscator.ValidationException | NumberFormatException e) {
            return RETRY;
        }
    }
}
