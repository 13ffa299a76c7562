package com.ixsanex.sdk.model;

/**
 * The login page's code, exchanged for an access token.
 */
public class ExternalUserSession {
    private String userId;

    public ExternalUserSession(String userId) {
        this.userId = userId;
    }
}
