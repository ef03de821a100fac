// Stand-in for Firebase Instance ID (not served by Maven Central): the token is a random id made once per process, as no push service is reachable here.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here; Firebase may return null before registration.
     */
    public String getToken() {
        return this.token;
    }
}
