// Stand-in for the Firebase realtime database's value listener (com.google.firebase.database).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
