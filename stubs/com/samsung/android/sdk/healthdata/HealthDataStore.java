// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The connection to Samsung Health. connectService reports to the listener on the main looper:
 * connected, or failed when the app is not available. Connecting a connected store does nothing.
 */
public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final ConnectionListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    public void connectService() {
        if (connected) {
            return;
        }
        if (SamsungHealthApp.available) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected();
                }
            });
        } else {
            final HealthConnectionErrorResult error = new HealthConnectionErrorResult(SamsungHealthApp.errorCode);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectionFailed(error);
                }
            });
        }
    }

    public void disconnectService() {
        if (connected) {
            connected = false;
            listener.onDisconnected();
        }
    }

    void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("The store is not connected");
        }
    }
}
