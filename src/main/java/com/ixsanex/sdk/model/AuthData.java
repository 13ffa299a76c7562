package com.ixsanex.sdk.model;

/**
 * The integrating app's credentials, sent as the request's application.
 */
public class AuthData {
    private String clientID;
    private String clientSecret;

    public AuthData(String clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    public String getClientID() {
        return clientID;
    }
}
