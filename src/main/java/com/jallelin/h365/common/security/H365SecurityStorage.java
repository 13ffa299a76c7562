/*
 * Stores the access token, the refresh token and arbitrary string items in the default MMKV
 * instance, encrypting each value through KeyStoreHelper on write and decrypting on read. Failures
 * become null from getters and false from setters. retrieveAccessToken returns the stored access
 * token when both tokens pass TokenService's check, and otherwise asks TokenService for a new
 * pair. A one-permit semaphore makes concurrent refreshes wait on each other. The two token keys
 * are reserved and refused by the generic set and get.
 */
package com.jallelin.h365.common.security;

import android.content.Context;
import android.util.Log;

import com.jallelin.h365.common.security.keystore.KeyStoreHelper;
import com.jallelin.h365.common.security.token.TokenService;
import com.jallelin.h365.common.security.token.TokenServiceCallback;
import com.tencent.mmkv.MMKV;

import java.util.concurrent.Semaphore;

public class H365SecurityStorage {

    private static String TAG = "H365SecurityStorage";

    private static final String ACCESS_TOKEN = "PPH_H365_ACCESS_TOKEN";
    private static final String REFRESH_TOKEN = "PPH_H365_REFRESH_TOKEN";

    private final MMKV mmkv;
    private final KeyStoreHelper keyStoreHelper;
    private final TokenService tokenService;
    private final Semaphore refreshTokenLock;

    public H365SecurityStorage(Context context, TokenService tokenService) throws Exception {
        // MMKV.initialize must precede defaultMMKV. KeyStoreHelper shares this instance, so its IV
        // and wrapped key sit beside the tokens, and its clearAll on key regeneration wipes them
        // too.
        MMKV.initialize(context);
        this.mmkv = MMKV.defaultMMKV();
        this.keyStoreHelper = new KeyStoreHelper(this.mmkv);
        // With one permit, only one caller at a time can be between acquire and the release in a
        // refresh callback.
        this.refreshTokenLock = new Semaphore(1);
        this.tokenService = tokenService;
    }

    public boolean setAccessToken(String accessToken) {
        try {
            String encryptedAccessToken = keyStoreHelper.encrypt(accessToken);
            return mmkv.encode(ACCESS_TOKEN, encryptedAccessToken);
        } catch (Exception e) {
            Log.e(TAG, "setAccessToken failed", e);
            return false;
        }
    }

    public void retrieveAccessToken(H365TokenCallback callback) {
        try {
            String oAccessToken = retrieveAccessTokenFromStorage();
            String oRefreshToken = retrieveRefreshToken();

            boolean oAccessTokenValid = tokenService.isTokenValid(oAccessToken);
            boolean oRefreshTokenValid = tokenService.isTokenValid(oRefreshToken);

            // Example: an access token failing the check with a refresh token passing it takes the
            // last branch and refreshes. A failing refresh token reports an error whatever the
            // access token's state.
            if (oAccessTokenValid && oRefreshTokenValid) {
                // Both tokens are valid, return access token
                callback.receivedTokens(oAccessToken);
            } else if (!oRefreshTokenValid) {
                // refresh token is invalid, report error
                callback.onError("invalid refresh token");
            } else {
                // access token is invalid, refresh token
                refreshTokenLock.acquire();
                Log.d(TAG, "refresh token acquired permit");

                // check if there is still a need to refresh token
                oAccessToken = retrieveAccessTokenFromStorage();
                oAccessTokenValid = tokenService.isTokenValid(oAccessToken);
                if (oAccessTokenValid == true) {
                    Log.d(TAG, "access token is already refreshed by other calls");
                    callback.receivedTokens(oAccessToken);
                    refreshTokenLock.release();
                    return;
                }

                // refresh access token
                tokenService.refreshAccessToken(oRefreshToken, new TokenServiceCallback() {
                    @Override
                    public void onReceiveTokens(String accessToken, String refreshToken) {
                        Log.d(TAG, "refresh token is refreshed successfully");
                        // New tokens are saved before the caller is told. The save results are
                        // ignored, so a failed save still hands back the fresh access token.
                        setAccessToken(accessToken);
                        setRefreshToken(refreshToken);
                        callback.receivedTokens(accessToken);
                        refreshTokenLock.release();
                    }

                    @Override
                    public void onError(String error) {
                        Log.d(TAG, "refresh token has error refreshing");
                        callback.onError(error);
                        refreshTokenLock.release();
                    }
                });
            }
        } catch (Exception e) {
            Log.d(TAG, "getAccessToken failed", e);
            // The message here never equals "token_refresh_error", so H365RNSecurity reports it as
            // the generic failure.
            callback.onError("Error retrieving access token due to: " + e.getMessage());
            refreshTokenLock.release();
        }
    }

    public boolean setRefreshToken(String refreshToken) {
        try {
            String encryptedRefreshToken = keyStoreHelper.encrypt(refreshToken);
            return mmkv.encode(REFRESH_TOKEN, encryptedRefreshToken);
        } catch (Exception e) {
            Log.e(TAG, "setRefreshToken failed", e);
            return false;
        }
    }

    public boolean set(String key, String item) {
        // Reserving these keys means tokens change only through setAccessToken and
        // setRefreshToken.
        if ((key.equals(ACCESS_TOKEN)) || (key.equals(REFRESH_TOKEN))) {
            return false;
        }
        try {
            String encryptedItem = keyStoreHelper.encrypt(item);
            return mmkv.encode(key, encryptedItem);
        } catch (Exception e) {
            Log.e(TAG, "set " + key + " failed", e);
            return false;
        }
    }

    public String get(String key) {
        if ((key.equals(ACCESS_TOKEN)) || (key.equals(REFRESH_TOKEN))) {
            return null;
        }
        try {
            String encryptedValue = mmkv.decodeString(key);
            // For a missing key decodeString gives null, which decryption rejects with an
            // exception, so absence comes back as null.
            return keyStoreHelper.decrypt(encryptedValue);
        } catch (Exception e) {
            Log.d(TAG, "get " + key + " failed", e);
            return null;
        }
    }

    public String retrieveAccessTokenFromStorage() {
        try {
            String encryptedAccessToken = mmkv.decodeString(ACCESS_TOKEN);
            return keyStoreHelper.decrypt(encryptedAccessToken);
        } catch (Exception e) {
            Log.d(TAG, "retrieveAccessTokenFromStorage failed", e);
            return null;
        }
    }

    public String retrieveRefreshToken() {
        try {
            String encryptedRefreshToken = mmkv.decodeString(REFRESH_TOKEN);
            return keyStoreHelper.decrypt(encryptedRefreshToken);
        } catch (Exception e) {
            Log.d(TAG, "retrieveRefreshToken failed", e);
            return null;
        }
    }

    public void clearAll() {
        // Only the two token entries are removed, leaving generic items and the keystore's IV and
        // wrapped AES key in place.
        mmkv.remove(ACCESS_TOKEN);
        mmkv.remove(REFRESH_TOKEN);
    }
}
