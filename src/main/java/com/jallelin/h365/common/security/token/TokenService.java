/*
 * Checks whether a JWT-style access token still has at least five minutes left before it expires,
 * and can trade a refresh token for new tokens through an asynchronous form POST. setBaseUrl must
 * be called before refreshAccessToken, because the Retrofit client is built from the stored base
 * URL. A refresh reports its result only through the TokenServiceCallback passed in.
 */
package com.jallelin.h365.common.security.token;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.jallelin.h365.common.security.token.model.Claim;
import com.jallelin.h365.common.security.token.request.RefreshTokenService;
import com.jallelin.h365.common.security.token.request.RetrofitClientInstance;
import com.jallelin.h365.common.security.token.request.TokenResponse;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TokenService {
    private static String TAG = "TokenService";
    private String baseUrl;

    public TokenService() {
    }

    public void setBaseUrl(String baseUrl) {
        // Adds a trailing slash only when it is missing, so a base ending in "token" becomes
        // "token/", and the "." path in RefreshTokenService resolves to this URL itself.
        this.baseUrl = baseUrl.substring(baseUrl.length() - 1).equals("/") ? baseUrl : baseUrl + "/";
    }

    public boolean isTokenValid(String accessToken) {
        if (accessToken == null) return false;
        Gson gson = new Gson();
        // A token must have exactly three dot-separated parts, and only the middle part, the
        // payload, is decoded.
        String[] chunks = accessToken.split("\\.");
        if (chunks.length != 3) {
            return false;
        }
        // The payload uses the URL-safe Base64 alphabet. Its JSON is mapped onto Claim, so only
        // the exp field is read.
        String payload = new String(Base64.decode(chunks[1], Base64.URL_SAFE));
        Claim claim = gson.fromJson(payload, Claim.class);
        Date now = new Date();
        // exp is in seconds, so it is scaled to milliseconds. Integer division truncates: 299 999
        // ms left gives 4 minutes, which counts as invalid, while 300 000 ms gives 5 minutes,
        // which counts as valid.
        long expDateDiff = claim.exp * 1000 - now.getTime();
        long expDateDiffInMin = expDateDiff / (1000 * 60);
        return expDateDiffInMin >= 5;
    }

    public void refreshAccessToken(String refreshToken, TokenServiceCallback callback) {
        Log.d(TAG, "calling refreshAccessToken");
        RefreshTokenService refreshTokenService = RetrofitClientInstance.getRetrofitInstance(baseUrl).create(RefreshTokenService.class);
        // The client id "h365" and the grant type "refresh_token" are fixed, and only the refresh
        // token varies.
        Call<TokenResponse> refreshTokenCall = refreshTokenService.refreshToken("h365", "refresh_token", refreshToken);
        refreshTokenCall.enqueue(new Callback<TokenResponse>() {
            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                Log.d(TAG, "refreshAccessToken call returned with status: " + response.code());
                // A 400 body is parsed as JSON. An "invalid_grant" error maps to "failed to get
                // token", the same message as a network failure, while any other 400 maps to
                // "token_refresh_error". The return stops the 200 check below from reporting a
                // second error.
                if (response.code() == 400) {
                    try {
                        String err = response.errorBody().string();
                        System.out.println(err);
                        Gson gson = new Gson();
                        Map<String, String> map = gson.fromJson(err, Map.class);
                        if ("invalid_grant".equals(map.get("error"))) {
                            callback.onError("failed to get token");
                        } else {
                            callback.onError("token_refresh_error");
                        }
                        return;
                    } catch (IOException e) {
                        callback.onError("token_refresh_error");
                        return;
                    }
                }
                // Only a 200 with a non-null body yields tokens. Any other status, or an empty
                // body, reports "token_refresh_error".
                if (response.code() == 200) {
                    TokenResponse tokenResponse = response.body();
                    if (tokenResponse == null) {
                        callback.onError("token_refresh_error");
                        return;
                    }
                    String newAccessToken = tokenResponse.getAccessToken();
                    String newRefreshToken = tokenResponse.getRefreshToken();
                    callback.onReceiveTokens(newAccessToken, newRefreshToken);
                } else {
                    callback.onError("token_refresh_error");
                }
            }

            // Called when no HTTP response arrived at all, such as a transport failure.
            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                callback.onError("failed to get token");
            }
        });

    }
}
