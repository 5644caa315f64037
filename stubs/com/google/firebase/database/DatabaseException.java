// Stand-in for the Firebase realtime database's error for a value that cannot be mapped
// (com.google.firebase.database).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
