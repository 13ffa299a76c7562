package com.dradano.firebase;

import android.os.Bundle;

import com.dradano.App;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's bridge to Crashlytics (errors, logs, user id) and Analytics (events, user id).
 */
public class H365Firebase {
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Records a JS error: "message" and "stackTraces", a list of JS stack frames (methodName,
     * file, lineNumber), which become the exception's stack trace.
     */
    @SuppressWarnings("unchecked")
    public void recordException(Map<String, Object> error) {
        Exception exception = new Exception((String) error.get("message"));
        List<HashMap<String, Object>> frames = (List<HashMap<String, Object>>) error.get("stackTraces");
        StackTraceElement[] stackTrace = new StackTraceElement[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            HashMap<String, Object> frame = frames.get(i);
            Object lineNumber = frame.get("lineNumber");
            stackTrace[i] = new StackTraceElement("JS", String.valueOf(frame.get("methodName")),
                    (String) frame.get("file"), lineNumber instanceof Number ? ((Number) lineNumber).intValue() : -1);
        }
        exception.setStackTrace(stackTrace);
        crashlytics.recordException(exception);
    }

    /** Adds the map, as JSON, to the Crashlytics log. */
    public void log(HashMap<String, Object> params) {
        crashlytics.log(new Gson().toJson(params));
    }

    public void logAnalyticsEvent(String eventName, Bundle params) {
        FirebaseAnalytics.getInstance(App.getInstance()).logEvent(eventName, params);
    }

    public void setUserId(String userId) {
        crashlytics.setUserId(userId);
        FirebaseAnalytics.getInstance(App.getInstance()).setUserId(userId);
    }
}
