// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-memory tree in this process.
package com.google.firebase.database;

import java.util.List;

/** A write kept until the connection drops (FirebaseDatabase.goOffline()). */
public class OnDisconnect {

    private final FirebaseDatabase database;
    private final List<String> path;

    OnDisconnect(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public void setValue(Object value) {
        database.onDisconnect(path, value);
    }
}
