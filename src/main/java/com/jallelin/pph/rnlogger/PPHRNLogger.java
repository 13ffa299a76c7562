/*
 * Exposes the shared PPHXLogger to JavaScript under the name "PPHRNLogger". Every method looks up
 * the singleton with the stored context, so the first bridge call of any kind loads the native
 * libraries and opens the log appender.
 */
package com.jallelin.pph.rnlogger;

import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.jallelin.pph.logger.PPHXLogger;

import java.io.IOException;

import javax.annotation.Nonnull;

public class PPHRNLogger extends ReactContextBaseJavaModule {
    private Context context;
    public PPHRNLogger(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        // Kept only to pass to getSharedInstance, which takes the files directory from it.
        this.context = reactContext;
    }

    @ReactMethod
    public void info(String tag, String message) {
        PPHXLogger.getSharedInstance(context).info(tag, message);
    }

    @ReactMethod
    public void warning(String tag, String message) {
        PPHXLogger.getSharedInstance(context).warning(tag, message);
    }

    @ReactMethod
    public void error(String tag, String message) {
        PPHXLogger.getSharedInstance(context).error(tag, message);
    }

    @ReactMethod
    public void zipLogs(Promise promise) {
        // Resolves with the absolute path of the zip file. An I/O failure while zipping rejects
        // the promise with that exception.
        try {
            String zipFileName = PPHXLogger.getSharedInstance(context).zipLogs();
            promise.resolve(zipFileName);
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void deleteOldLogFiles() {
        PPHXLogger.getSharedInstance(context).deleteOldLogFiles();
    }

    @Nonnull
    @Override
    public String getName() {
        return "PPHRNLogger";
    }
}
