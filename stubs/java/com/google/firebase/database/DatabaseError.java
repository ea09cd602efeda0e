// Stand-in for the Firebase Realtime Database client's error (see FirebaseDatabase).
package com.google.firebase.database;

/**
 * Why a read failed; here, that the database file could not be read or parsed.
 */
public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
