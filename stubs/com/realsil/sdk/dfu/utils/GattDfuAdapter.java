// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.dfu.utils;

import android.content.Context;

/** The DFU adapter over GATT: one per process. */
public class GattDfuAdapter extends DfuAdapter {
    private static GattDfuAdapter instance;

    private GattDfuAdapter(Context context) {
        super(context);
    }

    public static synchronized GattDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new GattDfuAdapter(context);
        return instance;
    }
}
