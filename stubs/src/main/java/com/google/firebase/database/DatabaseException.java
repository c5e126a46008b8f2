// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-memory tree in this process.
package com.google.firebase.database;

/** Thrown when a value cannot be mapped to or from a class. */
public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
