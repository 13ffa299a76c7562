/*
 * Encrypts and decrypts strings with AES-GCM under a random 16-byte key, which is kept in MMKV
 * wrapped by an RSA key pair in the Android Keystore. The constructor and every encrypt make sure
 * the key pair, the wrapped AES key and a stored IV all exist. When any piece is missing they
 * regenerate it and clear the whole MMKV instance, since values under the old key can't be read.
 * Each encryption prepends a fresh 12-byte IV, and decryption falls back to the stored IV when the
 * tag check fails.
 */
package com.jallelin.h365.common.security.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyStoreHelper {
    private static String TAG = "KeyStoreHelper";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEYSTORE_ALIAS = "PPH_H365_KEYSTORE";

    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String AES_MODE = "AES/GCM/NoPadding";
    private static final String IV = "PPH_H365_IV";
    private static final String AES_KEY = "PPH_H365_AES_KEY";
    /**
     * A 12-byte IV plus a 128-bit (16-byte) tag means a ciphertext with its prepended IV is at
     * least 28 bytes.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;

    private KeyStore keyStore;
    private MMKV mmkv;

    public KeyStoreHelper(MMKV mmkv) throws Exception {
        this.keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        this.keyStore.load(null);
        this.mmkv = mmkv;
        if (!this.keyStore.containsAlias(KEYSTORE_ALIAS)) {
            Log.d(TAG, "Initialise new keystore");
            generateRSAKey();
            genAESKey();
        } else {
            reinitKeysIfMissing();
        }
    }

    private void reinitKeysIfMissing() throws Exception {
        if(!keyPairExists()){
            Log.d(TAG, "KeyPair is missing, re-initialising");
            generateRSAKey();
            // A new key pair can't unwrap the old AES key, so all MMKV data, tokens and items
            // included, is dropped before a new AES key is made.
            mmkv.clearAll();
            genAESKey();
        }
        // The IV and the wrapped key are only regenerated together, so one without the other also
        // clears MMKV.
        if(!mmkv.containsKey(IV) || !mmkv.containsKey(AES_KEY)) {
            Log.d(TAG, "Either key is missing, re-initialising");
            mmkv.clearAll();
            genAESKey();
        }
    }

    private boolean keyPairExists() {
        try {
            keyStore.load(null);
            Key key = keyStore.getKey(KEYSTORE_ALIAS, null);
            return key != null;
        } catch (Exception e) {
            //whenever exception is raised, it will be false.
            return false;
        }
    }

    private void generateRSAKey() throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        // The allowed padding matches RSA_MODE, which encryptRSA and decryptRSA use with this key.
        keyPairGenerator.initialize(
                new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                        .build());
        keyPairGenerator.generateKeyPair();
    }

    public String encrypt(String val) throws Exception {
        reinitKeysIfMissing();
        return encryptAES(val);
    }

    public String decrypt(String val) throws Exception {
        // After regenerating it still throws, because the value was written under keys that no
        // longer exist. H365SecurityStorage turns that exception into null.
        if(!keyPairExists() || !mmkv.containsKey(IV) || !mmkv.containsKey(AES_KEY)) {
            reinitKeysIfMissing();
            throw new Exception("Keypair does not exists");
        }
        return decryptAES(val);
    }

    private String encryptRSA(byte[] val) throws Exception {
        // Wrapping needs only the certificate's public key, while unwrapping below needs the
        // private key from the keystore.
        final PublicKey publicKey = keyStore.getCertificate(KEYSTORE_ALIAS).getPublicKey();
        Cipher input = Cipher.getInstance(RSA_MODE);
        input.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(input.doFinal(val), Base64.DEFAULT);
    }

    private byte[] decryptRSA(String val) throws Exception {
        final PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEYSTORE_ALIAS, null);
        Cipher output = Cipher.getInstance(RSA_MODE);
        output.init(Cipher.DECRYPT_MODE, privateKey);
        return output.doFinal(Base64.decode(val, Base64.DEFAULT));
    }

    private void genAESKey() throws Exception {
        byte[] rBytes = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(rBytes);
        // This IV comes from generateSeed and is stored as Base64. Only getIV reads it, for the
        // fallback decryption path.
        String iv = Base64.encodeToString(secureRandom.generateSeed(GCM_IV_LENGTH), Base64.DEFAULT);
        mmkv.encode(IV, iv);

        // the AES key is stored wrapped with the keystore RSA key
        String aesKey = encryptRSA(rBytes);
        mmkv.encode(AES_KEY, aesKey);
    }

    private String encryptAES(String val) throws Exception {
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, getAESKey(), new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        // String-to-bytes here and bytes-to-string in decryptAES both use the platform default
        // charset.
        byte[] encryptedValue = cipher.doFinal(val.getBytes());
        // Layout is the IV then GCM output with its 16-byte tag appended. For example a 5-byte
        // value gives 12 + 5 + 16 = 33 bytes before Base64.
        byte[] output = new byte[iv.length + encryptedValue.length];
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encryptedValue, 0, output, iv.length, encryptedValue.length);
        return Base64.encodeToString(output, Base64.DEFAULT);
    }

    private String decryptAES(String val) throws Exception {
        if (val == null) {
            throw new Exception("value does not exist");
        }
        byte[] encryptedVal = Base64.decode(val.getBytes(), Base64.DEFAULT);
        SecretKeySpec aesKey = getAESKey();
        // Only input of at least 28 bytes can hold an IV and a tag. Shorter input skips straight
        // to the stored-IV path.
        if (encryptedVal.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8) {
            try {
                Cipher cipher = Cipher.getInstance(AES_MODE);
                cipher.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(GCM_TAG_LENGTH, encryptedVal, 0, GCM_IV_LENGTH));
                byte[] decryptedValBytes = cipher.doFinal(encryptedVal, GCM_IV_LENGTH, encryptedVal.length - GCM_IV_LENGTH);
                return new String(decryptedValBytes);
            } catch (AEADBadTagException e) {
                // value was written with the stored IV
            }
        }
        // Decrypts the whole decoded buffer, with no IV prefix, using the IV kept in MMKV. Any
        // failure here propagates to the caller.
        Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(getIV()));
        byte[] decryptedValBytes = cipher.doFinal(encryptedVal);
        return new String(decryptedValBytes);
    }

    private byte[] getIV() throws Exception {
        if (!mmkv.containsKey(IV)) {
            throw new Exception("IKey does not exists");
        }
        String iv = mmkv.decodeString(IV);
        return Base64.decode(iv, Base64.DEFAULT);
    }

    private SecretKeySpec getAESKey() throws Exception {
        if (!mmkv.containsKey(AES_KEY)) {
            throw new Exception("AKey does not exists");
        }
        // Unwrapping the stored value with the private key yields the 16 raw key bytes made in
        // genAESKey.
        byte[] rBytes = decryptRSA(mmkv.decodeString(AES_KEY));
        return new SecretKeySpec(rBytes, "AES/GCM/NoPadding");
    }
}
