// Stand-in for the Firebase Realtime Database client's snapshot of one node (see FirebaseDatabase).
package com.google.firebase.database;

/**
 * The data at one path, as read at the time of the listen.
 */
public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    public boolean exists() {
        return mValue != null;
    }

    /**
     * Map<String, Object>, List<Object>, Long, Double, String or Boolean; null when there is no
     * data at the path.
     */
    public Object getValue() {
        return mValue;
    }
}
