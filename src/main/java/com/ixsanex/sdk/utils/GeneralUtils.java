/*
 * Turns a Status into an ErrorInfo, keeping its message and converting its numeric code to a
 * string. It can also build a fixed fallback error with code 990 and a connection message.
 */
package com.ixsanex.sdk.utils;

import com.ixsanex.sdk.model.ErrorInfo;
import com.ixsanex.sdk.model.Status;

public class GeneralUtils {

    private static GeneralUtils instance = new GeneralUtils();

    public static GeneralUtils getInstance() {
        return instance;
    }

    private GeneralUtils() {
    }

    public ErrorInfo getErrorInfoByStatus(Status status) {
        // status must not be null, since its code is read directly.
        return new ErrorInfo(String.valueOf(status.getCode()), status.getMessage());
    }

    public ErrorInfo getErrorInfoGeneral() {
        return new ErrorInfo(String.valueOf(990), "Error while connecting to server, Please try again later");
    }
}
