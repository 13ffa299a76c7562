package com.dradano.notification;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Registers the app's push token with JS (the "notification_token" event) and deletes it.
 */
public class H365NotificationHandler {
    private static final String TAG = "H365NotificationHandler";
    public static final String TOKEN_EVENT = "notification_token";

    public void registerNotificationToken(ReactContext context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(TOKEN_EVENT, token);
        }
    }

    /** Deleting blocks on the network, so it runs on its own thread. */
    public void deregisterNotificationToken() {
        new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                Log.e(TAG, "deregisterNotificationToken failed", e);
            }
        }).start();
    }
}
