// Stand-in for the Firebase Realtime Database (see FirebaseDatabase): a path into its memory tree.
package com.google.firebase.database;

import java.util.Locale;
import java.util.Map;

public class DatabaseReference {
    private static long sLastPushTime;
    private static int sPushCount;

    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, mPath + "/" + path);
    }

    /** A child under a new key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            sPushCount = now == sLastPushTime ? sPushCount + 1 : 0;
            sLastPushTime = now;
            return child(String.format(Locale.ROOT, "-%013d%04d", now, sPushCount));
        }
    }

    public String getKey() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        mDatabase.write(mPath, value);
    }

    public void updateChildren(Map<String, Object> update) {
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            mDatabase.write(mPath + "/" + entry.getKey(), entry.getValue());
        }
    }
}
