/*
 * React Native module registered as "H365Splash". Its hide method creates the separately packaged
 * class of the same simple name and calls hide on it. The fully qualified name avoids a clash with
 * this class.
 */
package com.jallelin.h365.common.splash;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class H365Splash extends ReactContextBaseJavaModule {
    public H365Splash(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void hide() {
        com.dradano.splash.H365Splash splash = new com.dradano.splash.H365Splash();
        splash.hide();
    }

    @Nonnull
    @Override
    public String getName() {
        return "H365Splash";
    }
}
