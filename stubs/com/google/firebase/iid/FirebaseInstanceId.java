// Stand-in for Firebase Instance ID, the push token of Firebase Messaging (service, not served): a random token until it is deleted.
package com.google.firebase.iid;

import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

/** getToken makes a token the first time and keeps it; deleteInstanceId drops it, so the next one differs. */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    private String getId() {
        if (id == null) {
            id = randomText(8);
        }
        return id;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = getId() + ":" + randomText(105);
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
