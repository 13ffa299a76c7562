package com.ixsanex.sdk.utils;

import android.util.Log;

/**
 * The SDK's logger: info lines go to the Android log under the given tag ("IxsanexSDK" when none
 * is given).
 */
public class Logger {

    private static final String DEFAULT_TAG = "IxsanexSDK";
    private static final Logger instance = new Logger();

    public static Logger getInstance() {
        return instance;
    }

    private Logger() {
    }

    public void info(String message) {
        info(DEFAULT_TAG, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
    }
}
