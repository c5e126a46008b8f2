// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid): one random token, made once and kept for the process.
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";

    private final String token;

    /**
     * Random local token for this process only; the real one comes from Firebase servers.
     */
    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 152; i++) {
            sb.append(i == 11 ? ':' : CHARS.charAt(random.nextInt(CHARS.length())));
        }
        token = sb.toString();
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
