/*
 * A React Native module that forwards JS error reports, log entries, analytics events and the user
 * id to H365Firebase. A new H365Firebase instance is created for every call, so this module keeps
 * no Firebase state between calls. Each method converts the bridged ReadableMap into plain Java
 * maps or a Bundle before handing it off.
 */
package com.jallelin.h365.common.firebase;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.dradano.firebase.H365Firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public final class H365RNFirebase extends ReactContextBaseJavaModule {
    private ReactContext context;

    public H365RNFirebase(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @ReactMethod
    public void recordException(ReadableMap error) {
        String message = error.getString("message");
        // A null "frames" array gives an empty stackTraces list, and null entries inside the array
        // are skipped rather than stored.
        ReadableArray stackErrorArray = error.getArray("frames");
        List<HashMap<String, Object>> stackTraces = new ArrayList<>();
        if (stackErrorArray != null) {
            for (int i = 0; i < stackErrorArray.size(); i++) {
                ReadableMap stackError = stackErrorArray.getMap(i);
                if (stackError != null) {
                    HashMap<String, Object> stackTrace = stackError.toHashMap();
                    stackTraces.add(stackTrace);
                }
            }
        }

        // The result has the shape {message: "...", stackTraces: [frameMap, ...]}, where each
        // frame map is the JS frame object converted by toHashMap.
        Map<String, Object> crashlyticsLog = new HashMap<>();
        crashlyticsLog.put("message", message);
        crashlyticsLog.put("stackTraces", stackTraces);

        H365Firebase firebase = new H365Firebase();
        firebase.recordException(crashlyticsLog);
    }

    @ReactMethod
    public void log(ReadableMap data) {
        // toHashMap converts the whole map, including nested maps and arrays, into plain Java
        // collections.
        HashMap<String, Object> params = data.toHashMap();
        H365Firebase firebase = new H365Firebase();
        firebase.log(params);
    }

    @ReactMethod
    public void logAnalyticsEvent(ReadableMap firebaseAnalyticParams) {
        String eventName = firebaseAnalyticParams.getString("name");
        // The "params" sub-map is turned into the Bundle that the analytics call takes, and "name"
        // becomes the event name.
        Bundle eventParams = Arguments.toBundle(firebaseAnalyticParams.getMap("params"));
        H365Firebase firebase = new H365Firebase();
        firebase.logAnalyticsEvent(eventName, eventParams);
    }

    @ReactMethod
    public void setUserId(String userId) {
        H365Firebase firebase = new H365Firebase();
        firebase.setUserId(userId);
    }

    @Nonnull
    @Override
    public String getName() {
        return "H365RNFirebase";
    }
}
