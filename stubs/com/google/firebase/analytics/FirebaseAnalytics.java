// Stand-in for Firebase Analytics (service, not served): records what it is given and prints it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the logged events (name and parameters) and the user id. */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public final List<String> eventNames = new CopyOnWriteArrayList<>();
    public final List<Bundle> eventParams = new CopyOnWriteArrayList<>();
    public volatile String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(" ").append(key).append("=").append(params.get(key));
            }
        }
        System.out.println("Analytics <- logEvent " + text);
    }

    public void setUserId(String id) {
        userId = id;
        System.out.println("Analytics <- setUserId " + id);
    }
}
