package com.dradano;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends native events to JS through the device event emitter. The last created module is the
 * shared instance.
 */
public class DradaNoEventEmitter extends ReactContextBaseJavaModule {

    public static DradaNoEventEmitter sharedInstance;

    public DradaNoEventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        sharedInstance = this;
    }

    @Override
    public String getName() {
        return "DradaNoEventEmitter";
    }

    /** JS receives the JSON text under eventName. */
    public void emit(String eventName, String json) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, json);
    }
}
