package com.ixsanex.sdk.config;

/**
 * Defaults used while no user settings are stored.
 */
public class Config {
    /**
     * Server timeout in seconds.
     */
    public static final Double SERVER_TIMEOUT = 30.0;
    public static final String DEFAULT_LANGGUAGE = "en";
}
