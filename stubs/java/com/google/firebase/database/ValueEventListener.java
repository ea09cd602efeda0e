// Stand-in for the Firebase Realtime Database client's value listener (see FirebaseDatabase).
package com.google.firebase.database;

/**
 * Receives a node's data, or the error that kept it from being read.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
