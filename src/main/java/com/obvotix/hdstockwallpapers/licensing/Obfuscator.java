package com.obvotix.hdstockwallpapers.licensing;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscates what LicensePolicy stores with AES, keyed by the salt, the package and the device id,
 * so a value written on another device or by hand does not read back.
 */
public class Obfuscator {

    private static final String HEADER = "com.obvotix.hdstockwallpapers.licensing.Obfuscator-1|";
    private static final byte[] IV = {16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74};

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Cipher encryptor;
    private final Cipher decryptor;

    public Obfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // 1024 iterations give a 256-bit key. Changing the salt, the iteration count, the
            // length or the ids makes every stored value unreadable, and LicensePolicy then reads
            // it as RETRY.
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            SecretKeySpec key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // doFinal returns a cipher to its initialised state, so each instance serves every
            // later call without another init.
            encryptor.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
            decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No AES here", e);
        }
    }

    public String obfuscate(String original, String key) {
        try {
            // For example, key "lastResponse" and original "256" encrypt the header followed by
            // "lastResponse256".
            byte[] plain = (HEADER + key + original).getBytes(UTF8);
            // NO_WRAP leaves line breaks out of the base64 text.
            return Base64.encodeToString(encryptor.doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot obfuscate", e);
        }
    }

    /**
     * Throws ValidationException when the value was not obfuscated here under this key.
     */
    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) return null;
        String plain;
        try {
            // Bad base64 throws IllegalArgumentException and a failed padding check throws a
            // GeneralSecurityException; both become ValidationException.
            plain = new String(decryptor.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
        // Data can decrypt without a padding error and still be wrong, so the header-plus-key
        // prefix is checked as well.
        if (!plain.startsWith(HEADER + key)) {
            throw new ValidationException("Header not found or wrong key: " + key);
        }
        // For "lastResponse" the value starts HEADER.length() + 12 characters in, which gives
        // "256" in the example above.
        return plain.substring(HEADER.length() + key.length());
    }

    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }
}
