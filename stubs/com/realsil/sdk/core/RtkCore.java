// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.core;

import android.content.Context;
import android.util.Log;

/** Keeps the log settings; the OTA stand-in logs through it. */
public class RtkCore {
    private static RtkConfigure configure = new RtkConfigure.Builder().build();

    public static void initialize(Context context, RtkConfigure rtkConfigure) {
        configure = rtkConfigure;
    }

    /** Logs a line under the configured tag when printLog is on. */
    public static void log(String text) {
        if (configure.printLog) Log.d(configure.logTag, text);
    }
}
