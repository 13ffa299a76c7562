package com.dradano;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.jallelin.pph.logger.PPHXLogger;
import com.jallelin.pph.rnlogger.PPHLoggerPackage;
import com.jallelin.pph.rntracker.PPHTrackerPackage;
import com.jallelin.pph.tracker.PPHLoggableKt;

import java.util.Arrays;
import java.util.List;

/**
 * The application: owns the React Native host with this app's packages, sets the tracker SDK's
 * logger and keeps track of the resumed activity.
 */
public class App extends Application implements ReactApplication {

    private static App instance;
    private Activity currentActivity;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(
                    new DradaNoPackage(),
                    new PPHLoggerPackage(),
                    new PPHTrackerPackage()
            );
        }
    };

    public static App getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PPHLoggableKt.setLogger(PPHXLogger.getSharedInstance(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
