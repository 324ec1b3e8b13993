// Part of a small working replacement for Firebase Realtime Database (com.google.firebase.database):
// the value at one path, as read at one moment. See FirebaseDatabase.
package com.google.firebase.database;

import com.google.gson.Gson;

public class DataSnapshot {
    private final String key;
    private final String json;

    DataSnapshot(String key, String json) {
        this.key = key;
        this.json = json;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return json != null;
    }

    public Object getValue() {
        return json == null ? null : new Gson().fromJson(json, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return json == null ? null : new Gson().fromJson(json, valueType);
    }
}
