package com.ixsanex.sdk.exception;

/**
 * Thrown when a required parameter is missing.
 */
public class MissingAttributeException extends Exception {
    public MissingAttributeException(String message) {
        super(message);
    }
}
