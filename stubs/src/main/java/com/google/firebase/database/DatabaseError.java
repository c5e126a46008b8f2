// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-memory tree in this process.
package com.google.firebase.database;

/** The in-memory tree never cancels a listener; this exists for the listener signatures. */
public class DatabaseError {

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromCode(int code) {
        return new DatabaseError(code, "Database error " + code);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
