package com.jallelin.h365.common.geolocation;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import javax.annotation.Nonnull;

/**
 * Geolocation module, registered under its name; JS calls no native method of it.
 */
public class H365Geolocation extends ReactContextBaseJavaModule {
    public H365Geolocation(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "H365Geolocation";
    }
}
