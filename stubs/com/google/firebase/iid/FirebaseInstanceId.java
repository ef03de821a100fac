// Stand-in for Firebase Instance ID (not served by Maven Central): this host has no push token, so getToken() returns null.
package com.google.firebase.iid;

import android.util.Log;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static FirebaseInstanceId instance;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        Log.d(TAG, "getToken: no push token on this host");
        return null;
    }
}
