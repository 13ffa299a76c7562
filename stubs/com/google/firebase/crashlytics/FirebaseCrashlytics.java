// Stand-in for Firebase Crashlytics (service, not served): records what it is given and prints it.
package com.google.firebase.crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the recorded exceptions, the log lines and the user id. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<Throwable> exceptions = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        exceptions.add(throwable);
        StringBuilder text = new StringBuilder(String.valueOf(throwable));
        for (StackTraceElement element : throwable.getStackTrace()) {
            text.append(" | at ").append(element);
        }
        System.out.println("Crashlytics <- recordException " + text);
    }

    public void log(String message) {
        logs.add(message);
        System.out.println("Crashlytics <- log " + message);
    }

    public void setUserId(String id) {
        userId = id;
        System.out.println("Crashlytics <- setUserId " + id);
    }
}
