package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DatabaseReference (Firebase can't be had here): a path in the local
 * {@link FirebaseDatabase} to write at. Writes are done at once; their tasks have succeeded.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    /**
     * The reference below this one; the path may have several segments ("a/b/c").
     */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(mPath);
        childPath.addAll(FirebaseDatabase.segments(path));
        return new DatabaseReference(mDatabase, childPath);
    }

    /**
     * A child with a new unique key; keys made later sort after it.
     */
    public DatabaseReference push() {
        return child(mDatabase.nextPushKey());
    }

    /**
     * Replaces the value here; null deletes it.
     */
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, Collections.singletonMap("", value));
        return Tasks.forResult(null);
    }

    /**
     * Sets each given child (its key may be a path); a null value deletes that child.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        mDatabase.write(mPath, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * The last path segment, null at the root.
     */
    public String getKey() {
        return key();
    }

    @Override
    public String toString() {
        return "/" + String.join("/", mPath);
    }
}
