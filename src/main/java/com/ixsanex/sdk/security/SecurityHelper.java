/*
 * encryptString makes a fresh random IV per call, so the same text encrypts differently each time,
 * and decryptString reads that IV back from the first 12 bytes. Both fetch the key through the
 * synchronized getKey, which builds it from the application's preferences and so needs
 * IxsanexManager to hand out the application.
 */
package com.ixsanex.sdk.security;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Base64;

import com.ixsanex.sdk.IxsanexManager;
import com.ixsanex.sdk.utils.IxsanexPreferencesManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values IxsanexPreferencesManager stores (access token, user GUID) with AES-GCM.
 * The 128-bit key is made once, on first use, and kept in its own preferences file; the
 * IS_KEY_GENERATED flag records that it exists. Stored text is Base64 of IV (12 bytes) + cipher
 * text. Empty or unreadable text decrypts to "".
 */
public class SecurityHelper {

    private static final String KEY_PREFS = "VavSDKKeyPreferences";
    private static final String KEY = "KEY";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way in.
     */
    private static final SecurityHelper instance = new SecurityHelper();
    private final SecureRandom random = new SecureRandom();

    public static SecurityHelper getInstance() {
        return instance;
    }

    private SecurityHelper() {
    }

    /**
     * Synchronized so two first calls cannot each make and store a different key.
     */
    private synchronized SecretKeySpec getKey() {
        SharedPreferences prefs = IxsanexManager.getInstance().getApplication().getSharedPreferences(KEY_PREFS, Activity.MODE_PRIVATE);
        String stored = prefs.getString(KEY, null);
        // A new key replaces the stored one when either the key or the flag is missing; text
        // encrypted under the earlier key then fails authentication and decrypts to "".
        if (stored == null || !IxsanexPreferencesManager.getInstance().getIsKeyGenerated()) {
            byte[] raw = new byte[16];
            random.nextBytes(raw);
            stored = Base64.encodeToString(raw, Base64.NO_WRAP);
            // commit writes synchronously, so the key is on disk before the flag claims it exists.
            prefs.edit().putString(KEY, stored).commit();
            IxsanexPreferencesManager.getInstance().setIsKeyGenerated(true);
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }

    public String encryptString(String plain) {
        if (plain == null || plain.isEmpty()) {
            // Null comes back as null and "" as "", unencrypted.
            return plain;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            // GCM appends its 128-bit tag. For a 5-byte text this gives 21 bytes, plus the 12-byte
            // IV is 33 bytes, which Base64 turns into 44 characters.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Unlike decryptString, encryption failures are thrown, wrapped, to the caller.
            throw new IllegalStateException("encryption failed", e);
        }
    }

    public String decryptString(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return "";
        }
        try {
            // Bad Base64, input shorter than the IV, a wrong key or altered bytes all throw inside
            // this try and end as "".
            byte[] all = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Takes the IV from bytes 0–11; the cipher text and tag follow from byte 12 on.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, all, 0, IV_LENGTH));
            return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
