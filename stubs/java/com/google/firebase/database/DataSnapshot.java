package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot (Firebase can't be had here): the value read at one path
 * of the local {@link FirebaseDatabase}, and its key (the path's last segment).
 */
public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public boolean exists() {
        return mValue != null;
    }

    /**
     * A String, Long, Double or Boolean, a HashMap of the children's values, or null.
     */
    public Object getValue() {
        return plain(mValue);
    }

    /**
     * The snapshot of the child at this path (segments split by "/"); it may not exist.
     */
    public DataSnapshot child(String path) {
        Object value = mValue;
        String key = mKey;
        for (String segment : FirebaseDatabase.segments(path)) {
            value = FirebaseDatabase.childOf(value, segment);
            key = segment;
        }
        return new DataSnapshot(key, value);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /**
     * The children in key order, or in the query's order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) mValue).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    public String getKey() {
        return mKey;
    }

    private static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + mKey + ", value = " + mValue + " }";
    }
}
