/*
 * Retrofit definition of the refresh request: a form-encoded POST to the base URL itself, with
 * client id, grant type and refresh token as fields.
 */
package com.jallelin.h365.common.security.token.request;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RefreshTokenService {
    @FormUrlEncoded
    @POST(".")
    Call<TokenResponse> refreshToken(
            @Field("client_id") String clientId,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken
    );
}
