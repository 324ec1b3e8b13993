// Part of a small working replacement for Firebase Realtime Database (com.google.firebase.database):
// see FirebaseDatabase.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
