/*
 * Stand-in for Firebase's instance id, a push service that cannot be had here: this install's
 * token, made on first request and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken(String senderId, String scope) {
        if (token == null) {
            token = senderId + ":" + scope + ":" + UUID.randomUUID();
        }
        return token;
    }
}
