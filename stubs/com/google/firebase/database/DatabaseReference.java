// Part of a small working replacement for Firebase Realtime Database (com.google.firebase.database):
// one path of a database. See FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /**
     * Unlike Firebase, the write, like the read in get, finishes before returning, so the task is
     * already complete.
     */
    public Task<Void> setValue(Object value) {
        try {
            database.write(path, value);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<DataSnapshot> get() {
        try {
            return Tasks.forResult(new DataSnapshot(getKey(), database.read(path)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
