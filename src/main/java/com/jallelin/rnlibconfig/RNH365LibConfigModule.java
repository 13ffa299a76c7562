/*
 * Exposes the constants of the LibConfigProvider found in ServiceRegistry to React Native
 * JavaScript, looking the provider up again on every getConstants call.
 */
package com.jallelin.rnlibconfig;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.jallelin.libconfig.LibConfigProvider;
import com.jallelin.service.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

public class RNH365LibConfigModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;

    public RNH365LibConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript code reaches this module by this name, so renaming it breaks lookups on that
        // side.
        return "RNH365LibConfig";
    }

    @Override
    public Map<String, Object> getConstants() {
        // Constants come from the registered config provider; none when it isn't registered.
        LibConfigProvider provider = ServiceRegistry.find(LibConfigProvider.class);
        if (provider == null) {
            // An empty map gives JavaScript a module with no constants instead of a null.
            return new HashMap<>();
        }
        return provider.getConstants();
    }
}
