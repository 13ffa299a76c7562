/*
 * A React Native module that reports the device manufacturer, the model, the Android release
 * string and the app's version name. Each value is returned through a promise. The first three
 * come straight from Build constants.
 */
package com.jallelin.h365.common.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class H365DeviceInfo extends ReactContextBaseJavaModule {
    private Context context;
    public H365DeviceInfo(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void getDeviceManufacturer(Promise promise) {
        promise.resolve(Build.MANUFACTURER);
    }

    @ReactMethod
    public void getDeviceModel(Promise promise) {
        promise.resolve(Build.MODEL);
    }

    @ReactMethod
    public void getDeviceOSVersion(Promise promise) {
        promise.resolve(Build.VERSION.RELEASE);
    }

    @ReactMethod
    public void getAppVersion(Promise promise) {
        // Looks up this app's own package info with no flags. If the package cannot be found, the
        // promise is rejected with the code "APP_VERSION_FAILED" instead of resolving.
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            promise.resolve(version);
        } catch(PackageManager.NameNotFoundException ex) {
            promise.reject("APP_VERSION_FAILED", "Failed to retrieve App version");
        }
    }

    @Nonnull
    @Override
    public String getName() {
        return "H365DeviceInfo";
    }
}
