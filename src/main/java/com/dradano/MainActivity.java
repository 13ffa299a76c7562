package com.dradano;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dradano.splash.H365Splash;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.util.Map;

public class MainActivity extends ReactActivity {
  
  private static final String  TAG = "MainActivity";
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The launch splash stays until JS calls H365Splash.hide()
    H365Splash.show(this);

    // Draw behind a transparent status bar
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "H365StayActive";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}. There the RootView is created.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    // The delegate builds the launch bundle on a cold start and turns later intents into events;
    // both read the same JSON extras.
    return new ReactActivityDelegate(this, getMainComponentName()) {

      @Override
      protected ReactRootView createRootView() {
        return new RNGestureHandlerEnabledRootView(MainActivity.this);
      }

      /**
       * IMPORTANT:
       *
       * getLaunchOptions() will only be called on app launch.
       * 
       * Returns the launchOptions bundle accessible from JavaScript via AppRegistery.runApplication
       */
      @Override
      protected Bundle getLaunchOptions() {
        Log.i(TAG, "getLaunchOptions");

        // Check if Activity was started from a notification/deeplink and has trimmed data to pass to react-native
        // If no, pass along original payload from to android bundle
        Map<String, String> payload = getExtraIntent(MainActivity.this.getIntent());
        if (payload != null) {
          Log.i(TAG, "json payload: " + payload.toString());

          // Need to initialise all data so that everything is sent over to javascript
          Bundle finalPayload = new Bundle();
          // Payload entries go in first, so the appState and tracker_auto_sync values below
          // replace any same-named keys sent in the payload.
          for (Map.Entry<String, String> entry : payload.entrySet()) {
            finalPayload.putString(entry.getKey(), entry.getValue());
          }
          finalPayload.putString("appState", "onLaunch");
          finalPayload.putString("tracker_auto_sync", "enabled");
          return finalPayload;
        }

        // If payload doesn't exist, try to retrieve bundle from fcm or js app bundle
        Bundle bundle = MainActivity.this.getIntent().getExtras();
        if (bundle != null) {
          bundle.putString("tracker_auto_sync", "enabled");
          Log.i(TAG, "string payload: " + bundle.toString());
          return bundle;
        }
          
        // Reached when the intent has no extras at all, as on a plain launcher start.
        Bundle finalPayload = new Bundle();
        finalPayload.putString("appState", "onLaunch");
        finalPayload.putString("tracker_auto_sync", "enabled");
        return finalPayload;
      }

      /**
       * IMPORTANT:
       * 
       * getLaunchOptions will NOT be called if the app is already running and receives
       * a notification/deeplink intent.
       * 
       * Therefore, must fire react event to send event and listen for event on front-end scripts
       */
      @Override
      public boolean onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");


        if (intent == null) {
          return super.onNewIntent(intent);
        }
        // Intents without one of the known JSON extras are passed on untouched, with no event
        // emitted.
        Map<String, String> payload = getExtraIntent(intent);
        if (payload == null) {
          return super.onNewIntent(intent);
        }

        // This is an example of the added payload
        payload.put("appState", "onWake");

        Log.i(TAG, "payload: " + payload.toString());
        String finalPayload = new Gson().toJson(payload);
        // message_key from the payload picks the event name; without it the event is sent as
        // remote_notification.
        String messageKey = payload.get("message_key");
        if (messageKey == null) {
          messageKey = "remote_notification";
        }

        Log.i(TAG, "messageKey: " + messageKey);

        // Manually fire react events to be polled at sharedInstance
        DradaNoEventEmitter.sharedInstance.emit(messageKey, finalPayload);

        return super.onNewIntent(intent);
      }
      
      private Map<String, String> getExtraIntent(Intent intent) {
        String extraIntent = this.getExtraIntentString(intent);
        if (extraIntent == null || extraIntent.isEmpty()) {
          return null;
        }

        return this.parseExtraIntentString(extraIntent);
      }

      private String getExtraIntentString(Intent intent) {
        // Keys are tried in this order; the first non-empty extra wins and the rest are ignored.
        String[] possibleKeyLabelList = new String[] {
          "remote_notification",
          "deep_link",
          "universal_link",
        };

        for (String key : possibleKeyLabelList) {
          String attemptedExtraIntent = intent.getStringExtra(key);

          if (attemptedExtraIntent != null && !attemptedExtraIntent.isEmpty()) {
            return attemptedExtraIntent;
          }
        }

        return null;
      }
      private Map<String, String> parseExtraIntentString(String attemptedExtraIntent) {
        java.lang.reflect.Type mapType = new TypeToken<Map<String, String>>(){}.getType();
        // A JSON null literal, text that is not JSON or an object with nested values gives null,
        // which callers treat the same as no payload.
        try {
          return new Gson().fromJson(attemptedExtraIntent, mapType);
        } catch (JsonSyntaxException e) {
          return null;
        }
      }

    };
  }
}
