/*
 * Bridges JavaScript calls to H365SecurityStorage and H365Utils, turning each boolean, null or
 * callback outcome into a resolved or rejected Promise. initialise must run first: until it has
 * built the TokenService and the storage, every storage-backed method rejects or does nothing.
 * Both objects are kept in fields and reused, so later calls share one storage instance and its
 * refresh lock.
 */
package com.jallelin.h365.common.rnsecurity;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jallelin.h365.common.security.H365SecurityStorage;
import com.jallelin.h365.common.security.H365TokenCallback;
import com.jallelin.h365.common.security.H365Utils;
import com.jallelin.h365.common.security.token.TokenService;

import javax.annotation.Nonnull;

public class H365RNSecurity extends ReactContextBaseJavaModule {
    private static String TAG = "H365RNSecurity";

    private Context context;
    private H365SecurityStorage securityStorage;
    /**
     * Created once in initialise, so the base URL from the first call sticks and baseUrl arguments
     * on later calls are ignored.
     */
    private TokenService tokenService;

    public H365RNSecurity(@Nonnull ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @ReactMethod
    public void initialise(String baseUrl, final Promise promise) {
        // The service is built outside the try, so only storage construction failures reject with
        // INIT_FAILED. A failed build leaves securityStorage null, so a later initialise retries
        // it with the same service.
        if(tokenService == null) {
            this.tokenService = new TokenService();
            tokenService.setBaseUrl(baseUrl);
        }
        try {
            if (this.securityStorage == null) {
                this.securityStorage = new H365SecurityStorage(this.context, this.tokenService);
            }
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "initialise SecurityStorage failed", e);
            promise.reject("INIT_FAILED", "init failed");
        }
    }

    @ReactMethod
    public void setAccessToken(String accessToken, final Promise promise) {
        // With no storage the setter is never called and the promise rejects. Otherwise it rejects
        // when storage returns false because encryption or the write failed.
        if (securityStorage == null || !securityStorage.setAccessToken(accessToken)) {
            promise.reject("SET_FAILED", "set access token failed");
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void retrieveAccessToken(final Promise promise) {
        if (securityStorage == null) {
            promise.reject("GET_FAILED", "retrieve access token failed, null security storage");
        } else {
            // The promise settles inside the callback, so when a token refresh is needed it
            // completes only once TokenService reports back.
            securityStorage.retrieveAccessToken(new H365TokenCallback() {
                @Override
                public void receivedTokens(String accessToken) {
                    promise.resolve(accessToken);
                }

                @Override
                public void onError(Object error) {
                    // Only the token service's "token_refresh_error" reaches JavaScript, as
                    // "token_refresh_failed". Every other error, including "invalid refresh token",
                    // becomes the generic message.
                    if("token_refresh_error".equals(error)){
                        promise.reject("GET_FAILED","token_refresh_failed");
                    } else{
                        promise.reject("GET_FAILED", "retrieve access token failed");
                    }
                }
            });
        }
    }

    @ReactMethod
    public void setRefreshToken(String refreshToken, final Promise promise) {
        if (securityStorage == null || !securityStorage.setRefreshToken(refreshToken)) {
            promise.reject("SET_FAILED", "set refresh token failed");
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void retrieveRefreshToken(final Promise promise) {
        if (securityStorage == null) {
            promise.reject("GET_FAILED", "retrieve refresh token failed, null security storage");
        } else {
            // Null covers both a missing value and a failed decryption, and both reach JavaScript
            // as the same rejection.
            String refreshToken = securityStorage.retrieveRefreshToken();

            if (refreshToken == null) {
                promise.reject("GET_FAILED", "retrieve refresh token failed");
            } else {
                promise.resolve(refreshToken);
            }
        }
    }

    @ReactMethod
    public void clearAll() {
        // This method has no promise, so a call before initialise does nothing and reports
        // nothing.
        if (securityStorage != null) {
            securityStorage.clearAll();
        }
    }

    @ReactMethod
    public void set(String key, String value, final Promise promise) {
        // Rejects both when storage is missing and when storage refuses the key. Storage refuses
        // the two token keys, so tokens can't be overwritten through this path.
        if (securityStorage != null && securityStorage.set(key, value)) {
            promise.resolve(null);
        } else {
            promise.reject("SET_FAILED", "set generic item failed");
        }
    }

    @ReactMethod
    public void get(String key, final Promise promise) {
        if (securityStorage == null) {
            promise.reject("GET_FAILED", "retrieve failed, null security storage");
        } else {
            // Unlike retrieveRefreshToken, a null from get resolves rather than rejects. That null
            // can mean a missing key, a failed decryption or a reserved token key.
            promise.resolve(securityStorage.get(key));
        }
    }

    @ReactMethod
    public void calculateMD5Value(String filePath, Promise promise) {
        // Needs no initialise because H365Utils is static. A null result covers an unreadable file
        // and an unavailable MD5 algorithm.
        String md5Value = H365Utils.calculateMD5Value(filePath);
        if (md5Value == null) {
            promise.reject("MD5", "calculate md5 value failed");
        } else {
            promise.resolve(md5Value);
        }
    }

    @Override
    public @Nonnull
    String getName() {
        return "H365LibSecurity";
    }
}
