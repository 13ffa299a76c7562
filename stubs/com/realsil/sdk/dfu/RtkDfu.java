// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.dfu;

import android.content.Context;

/** Marks the DFU part of the SDK as set up. */
public class RtkDfu {
    private static boolean initialized;

    public static void initialize(Context context, boolean isDebug) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
