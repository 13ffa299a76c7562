/*
 * Registers this library's native modules and chart view managers with React Native. The framework
 * calls createNativeModules and createViewManagers with the application context, and every module
 * and manager is built with that same context.
 */
package com.jallelin.h365.common;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jallelin.h365.common.charts.H365BarChartViewManager;
import com.jallelin.h365.common.charts.H365LineChartViewManager;
import com.jallelin.h365.common.deviceinfo.H365DeviceInfo;
import com.jallelin.h365.common.downloader.H365RNFileDownloader;
import com.jallelin.h365.common.firebase.H365RNFirebase;
import com.jallelin.h365.common.geolocation.H365Geolocation;
import com.jallelin.h365.common.keepawake.H365KeepAwake;
import com.jallelin.h365.common.notification.DradaNoNotificationHandler;
import com.jallelin.h365.common.rnsecurity.H365RNSecurity;
import com.jallelin.h365.common.rnsecurity.H365RNSettings;
import com.jallelin.h365.common.splash.H365Splash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class H365LibCommonPackage implements ReactPackage {
    public H365LibCommonPackage() { }

    @Override
    public @Nonnull List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // Wraps the fixed-size Arrays.asList result in an ArrayList so the returned list can be
        // changed. A new instance of each of the nine modules is created on every call.
        return new ArrayList<>(Arrays.asList(
                new H365RNSecurity(reactContext),
                new H365RNSettings(reactContext),
                new DradaNoNotificationHandler(reactContext),
                new H365RNFirebase(reactContext),
                new H365Splash(reactContext),
                new H365Geolocation(reactContext),
                new H365DeviceInfo(reactContext),
                new H365KeepAwake(reactContext),
                new H365RNFileDownloader(reactContext)
        ));
    }

    @Override
    public @Nonnull List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // The explicit ViewManager type argument makes asList return a List<ViewManager> instead
        // of a list typed to the narrower common type of the two managers.
        return Arrays.<ViewManager>asList(
                new H365BarChartViewManager(reactContext),
                new H365LineChartViewManager(reactContext)
        );
    }
}
