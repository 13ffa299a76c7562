// Stand-in for Firebase Performance (a service): hands the call on to OkHttp without measuring it.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

/** Enqueues the call as OkHttp does; Firebase would also time it. */
public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
