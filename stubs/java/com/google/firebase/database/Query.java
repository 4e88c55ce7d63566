package com.google.firebase.database;

import java.util.List;

/**
 * Stand-in for Firebase's Query (Firebase can't be had here): a path in the local
 * {@link FirebaseDatabase}, optionally with its children ordered by one child's value and limited
 * to the last ones; listeners are added and removed here.
 */
public class Query {

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    final String mOrderBy;
    final int mLimit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limit) {
        mDatabase = database;
        mPath = path;
        mOrderBy = orderBy;
        mLimit = limit;
    }

    /**
     * Children in ascending order of the value of their child of this name.
     */
    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, path, mLimit);
    }

    /**
     * Only the last children, at most limit of them.
     */
    public Query limitToLast(int limit) {
        return new Query(mDatabase, mPath, mOrderBy, limit);
    }

    /**
     * Called later on the main looper with the current value, then after each change of it.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(this, listener, false);
        return listener;
    }

    /**
     * Called once, later on the main looper, with the current value.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(this, listener);
    }

    /**
     * The local database is always in sync: nothing to do.
     */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * The last path segment, null at the root.
     */
    String key() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }
}
