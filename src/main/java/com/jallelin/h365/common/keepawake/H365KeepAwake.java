package com.jallelin.h365.common.keepawake;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import javax.annotation.Nonnull;

/**
 * Keep-awake module, registered under its name; JS calls no native method of it.
 */
public class H365KeepAwake extends ReactContextBaseJavaModule {
    public H365KeepAwake(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "H365KeepAwake";
    }
}
