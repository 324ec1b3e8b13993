// Part of a small working replacement for Firebase Realtime Database (com.google.firebase.database),
// which no package repository serves: see FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
