// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-memory tree in this process.
package com.google.firebase.database;

/** The in-memory tree never cancels a listener; this exists for the listener signatures. */
public class DatabaseError {
}
