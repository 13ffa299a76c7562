/*
 * Receives the result of a token refresh: both new tokens, or an error message.
 */
package com.jallelin.h365.common.security.token;

public interface TokenServiceCallback {
    void onReceiveTokens(String accessToken, String refreshToken);
    void onError(String message);
}
