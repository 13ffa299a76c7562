/*
 * Result of an access-token lookup: either the token or an error, passed here as a string.
 */
package com.jallelin.h365.common.security;

public interface H365TokenCallback {
    void receivedTokens(String accessToken);
    void onError(Object error);
}
