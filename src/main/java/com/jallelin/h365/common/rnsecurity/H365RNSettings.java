package com.jallelin.h365.common.rnsecurity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import javax.annotation.Nonnull;

/**
 * Settings module, registered under its name; JS calls no native method of it.
 */
public class H365RNSettings extends ReactContextBaseJavaModule {
    public H365RNSettings(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Nonnull
    @Override
    public String getName() {
        return "H365RNSettings";
    }
}
