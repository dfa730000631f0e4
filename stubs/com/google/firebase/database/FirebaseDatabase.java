// Stand-in for the Firebase Realtime Database (the feedback server can't be had here; see README,
// "Stand-ins"): a small working replacement that keeps the tree of values in this process's memory.
package com.google.firebase.database;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    private final Map<String, Object> mRoot = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** Writes value at path ("a/b/c"), making the nodes above it; a null value removes the node. */
    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = mRoot;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
        Log.i("firebase", path + " = " + value);
    }
}
