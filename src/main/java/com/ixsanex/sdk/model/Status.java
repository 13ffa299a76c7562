package com.ixsanex.sdk.model;

/**
 * The server's result status: code 0 is success.
 */
public class Status {
    private Integer code;
    private String message;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
