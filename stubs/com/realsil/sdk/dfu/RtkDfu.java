// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.dfu;

import android.content.Context;

/** The DFU part of the SDK: the stand-in keeps no global state, so there is nothing to set up. */
public class RtkDfu {
    public static void initialize(Context context, boolean isDebug) {
    }
}
