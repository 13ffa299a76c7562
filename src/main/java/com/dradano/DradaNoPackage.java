/*
 * For each React context it is asked about, it builds a new DradaNoEventEmitter, whose constructor
 * also makes it the shared instance, and a new RNH365LibConfigModule; it adds no views.
 */
package com.dradano;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jallelin.rnlibconfig.RNH365LibConfigModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registers the app's own native modules. */
public class DradaNoPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Building this emitter replaces DradaNoEventEmitter.sharedInstance with one bound to this
        // context.
        modules.add(new DradaNoEventEmitter(reactContext));
        modules.add(new RNH365LibConfigModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
