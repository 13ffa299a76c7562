package com.ixsanex.sdk.model;

/**
 * An error code (the server's status code, or one of the SDK's own such as 990, 993, 998) and its
 * message.
 */
public class ErrorInfo {
    private String code;
    private String message;

    public ErrorInfo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo(" + code + ", " + message + ")";
    }
}
