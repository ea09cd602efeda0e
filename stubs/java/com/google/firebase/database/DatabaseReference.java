// Stand-in for the Firebase Realtime Database client's reference to a node (see FirebaseDatabase).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * A path in the database, such as "v1/us".
 */
public class DatabaseReference {
    private final String mPath;

    DatabaseReference(String path) {
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mPath + "/" + pathString);
    }

    /**
     * Reads the node now and calls the listener once, later, on the main thread: onDataChange
     * with the node's snapshot (one that does not exist when there is no node), or onCancelled
     * when the database file can't be read or parsed.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        try {
            final DataSnapshot snapshot = new DataSnapshot(FirebaseDatabase.readValue(mPath));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        } catch (IOException e) {
            final DatabaseError error = new DatabaseError("Can't read the database at " + mPath + ": " + e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled(error);
                }
            });
        }
    }
}
