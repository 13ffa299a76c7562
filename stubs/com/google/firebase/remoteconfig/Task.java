// Stand-in for Firebase Remote Config (a Google service): the completed task that fetchAndActivate
// returns (Google's Task type, only the members the app calls). Listeners run on the main thread.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    public interface OnCompleteListener<T> {
        void onComplete(Task<T> task);
    }

    private final boolean successful;

    Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
