package com.google.firebase.database;

/**
 * Stand-in for Firebase's ValueEventListener (Firebase can't be had here): told the value at a
 * path of the local {@link FirebaseDatabase}.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
