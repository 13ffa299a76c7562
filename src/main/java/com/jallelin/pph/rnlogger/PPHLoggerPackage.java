/*
 * Registers the logging module with React Native. Each call to createNativeModules returns a new
 * list holding one PPHRNLogger for the given context. The package adds no view managers.
 */
package com.jallelin.pph.rnlogger;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class PPHLoggerPackage implements ReactPackage {
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        List<NativeModule> nativeModules = new ArrayList<>();

        // JavaScript reaches this module under the name that PPHRNLogger.getName returns.
        nativeModules.add(new PPHRNLogger(reactContext));
        return nativeModules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
