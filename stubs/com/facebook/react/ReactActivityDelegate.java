// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Creates the root view of a ReactActivity and starts the JS application in it. */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;
    private ReactRootView reactRootView;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected Bundle getLaunchOptions() {
        return null;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    protected void onCreate(Bundle savedInstanceState) {
        getReactInstanceManager().getCurrentReactContext().onHostResume(activity);
        reactRootView = createRootView();
        reactRootView.startReactApplication(getReactInstanceManager(), mainComponentName, getLaunchOptions());
        activity.setContentView(reactRootView);
    }

    protected void onResume() {
        getReactInstanceManager().getCurrentReactContext().onHostResume(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getReactInstanceManager().getCurrentReactContext().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * This stub always returns true, so ReactActivity never passes the intent on to the Android
     * activity. React Native's delegate returns false when its host has no instance yet.
     */
    public boolean onNewIntent(Intent intent) {
        getReactInstanceManager().getCurrentReactContext().onNewIntent(activity, intent);
        return true;
    }
}
