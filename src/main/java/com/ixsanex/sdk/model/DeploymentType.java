package com.ixsanex.sdk.model;

/**
 * Picks the server IxsanexManager talks to.
 */
public enum DeploymentType {
    DEVELOPMENT, PRODUCTION
}
