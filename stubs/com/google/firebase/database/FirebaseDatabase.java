// A small working replacement for Firebase Realtime Database (com.google.firebase.database), which
// no package repository serves. It keeps the values on this machine, one JSON file per path, in a
// folder shared by every app instance that runs here:
//   <root>/<database host or app name>/<path>.json
// where <root> is the system property "firebase.database.dir" (default: <java.io.tmpdir>/firebase-
// database). Value listeners are told on the main thread when they are added, when this process
// writes the value, and (while online) when another instance wrote it; ".info/connected" follows
// goOnline/goOffline.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.IdentityHashMap;

public class FirebaseDatabase {
    private static final String CONNECTED = ".info/connected";
    private static final Map<FirebaseApp, FirebaseDatabase> instances = new IdentityHashMap<>();

    private final FirebaseApp app;
    private final File folder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private final Map<String, String> delivered = new HashMap<>();
    private boolean online = true;
    private Thread watcher;

    private FirebaseDatabase(FirebaseApp app, File folder) {
        this.app = app;
        this.folder = folder;
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase db = instances.get(app);
        if (db == null) {
            String root = System.getProperty("firebase.database.dir",
                    new File(System.getProperty("java.io.tmpdir"), "firebase-database").getPath());
            db = new FirebaseDatabase(app, new File(root, folderName(app)));
            instances.put(app, db);
        }
        return db;
    }

    private static String folderName(FirebaseApp app) {
        String url = app.getOptions().getDatabaseUrl();
        String host = null;
        try {
            host = url == null ? null : URI.create(url).getHost();
        } catch (IllegalArgumentException ignored) {
        }
        return (host != null ? host : app.getName()).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public FirebaseApp getApp() {
        return app;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    public void goOnline() {
        synchronized (this) {
            online = true;
        }
        notifyListeners(CONNECTED);
    }

    /**
     * Unlike Firebase, writes still reach the shared files while offline; only the watcher stops
     * picking up changes from other instances.
     */
    public void goOffline() {
        synchronized (this) {
            online = false;
        }
        notifyListeners(CONNECTED);
    }

    private static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Each path is its own file, so unlike Firebase's single tree, a parent path does not hold its
     * children's values and writing a parent leaves child paths in place.
     */
    private File fileOf(String path) {
        return new File(folder, path.replace("..", "_") + ".json");
    }

    synchronized String read(String path) throws IOException {
        if (CONNECTED.equals(path)) {
            return String.valueOf(online);
        }
        File file = fileOf(path);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    void write(String path, Object value) throws IOException {
        synchronized (this) {
            File file = fileOf(path);
            if (value == null) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
                File temp = new File(file.getPath() + ".tmp" + System.nanoTime());
                // Values go through Gson, so its rules, not Firebase's object mapping, decide the
                // stored keys, and read back untyped a whole number becomes a Double where
                // Firebase gives a Long.
                Files.write(temp.toPath(), new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("cannot write " + file);
                }
            }
        }
        // Only listeners of this exact path are told; unlike Firebase, listeners on a parent or
        // child path hear nothing.
        notifyListeners(path);
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(path, list);
        }
        list.add(listener);
        deliver(path, listener);
        startWatcher();
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(path);
            }
        }
    }

    private synchronized void notifyListeners(String path) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) {
            for (ValueEventListener listener : new ArrayList<>(list)) {
                deliver(path, listener);
            }
        }
    }

    private void deliver(final String path, final ValueEventListener listener) {
        String json;
        try {
            json = read(path);
        } catch (final IOException e) {
            // The listener stays registered after onCancelled, unlike Firebase, which drops a
            // cancelled listener.
            mainHandler.post(() -> listener.onCancelled(new DatabaseError(-1, String.valueOf(e.getMessage()))));
            return;
        }
        delivered.put(path, json);
        int slash = path.lastIndexOf('/');
        final DataSnapshot snapshot = new DataSnapshot(path.substring(slash + 1), json);
        mainHandler.post(() -> {
            synchronized (FirebaseDatabase.this) {
                List<ValueEventListener> list = listeners.get(path);
                if (list == null || !list.contains(listener)) {
                    return;
                }
            }
            listener.onDataChange(snapshot);
        });
    }

    // Another app instance writes the same files: while online, listened paths are checked every
    // second and their listeners told of a value they have not seen yet.
    private void startWatcher() {
        if (watcher != null) {
            return;
        }
        watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (FirebaseDatabase.this) {
                    if (!online) {
                        continue;
                    }
                    for (String path : new ArrayList<>(listeners.keySet())) {
                        try {
                            String json = read(path);
                            String seen = delivered.get(path);
                            if (json == null ? seen != null : !json.equals(seen)) {
                                notifyListeners(path);
                            }
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }, "firebase-database-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }
}
