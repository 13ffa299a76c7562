package com.jallelin.h365.common.security.token.request;

import com.google.gson.annotations.SerializedName;

/**
 * The token endpoint's JSON answer: the new access and refresh tokens.
 */
public class TokenResponse {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
