/*
 * Exposes two JavaScript-callable methods to React Native, under the module name returned by
 * getName. Each creates a fresh H365NotificationHandler and forwards registration or
 * deregistration of the notification token to it.
 */
package com.jallelin.h365.common.notification;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dradano.notification.H365NotificationHandler;

import javax.annotation.Nonnull;

public final class DradaNoNotificationHandler extends ReactContextBaseJavaModule {

    private ReactContext context;

    public DradaNoNotificationHandler(@Nonnull ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @ReactMethod
    public void registerNotificationToken() {
        // Registration is passed the React context kept by the constructor, while deregistration
        // below takes no context.
        new H365NotificationHandler().registerNotificationToken(context);
    }

    @ReactMethod
    public void deregisterNotificationToken() {
        new H365NotificationHandler().deregisterNotificationToken();
    }

    @Override
    public @Nonnull
    String getName() {
        return "H365StayActiveNotificationHandler";
    }

}
