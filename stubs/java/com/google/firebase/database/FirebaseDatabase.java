package com.google.firebase.database;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database (Firebase can't be had here): a small working
 * database held in this process. It keeps one tree of values (String, Long, Double, Boolean and
 * nodes of named children), shared by every app of the process. Nodes are never changed once
 * made: a write builds new nodes along its path, so snapshots stay as they were read. Value
 * listeners are called on the main looper with the value at their path when added, then again
 * each time that value changes. With persistence enabled the tree is kept in a JSON file in the
 * app's files folder and read back on the next start.
 */
public class FirebaseDatabase {

    private static final String FILE_NAME = "firebase-database.json";

    /**
     * Children order: keys that are 32-bit integers first, by value, then the others as text.
     */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    private static FirebaseDatabase sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mRoot;
    private File mFile;
    private long mLastPushTime;

    private FirebaseDatabase(Context context) {
        mContext = context;
    }

    /**
     * The database of the app's process; a new Application gets a new one.
     */
    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        if (sInstance == null || sInstance.mContext != app.getApplicationContext()) {
            sInstance = new FirebaseDatabase(app.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Enabled, the tree is read back from the app's file (when there is one) and written to it
     * after each change. Later calls change nothing.
     */
    public synchronized void setPersistenceEnabled(boolean isEnabled) {
        if (!isEnabled || mFile != null) {
            return;
        }
        mFile = new File(mContext.getFilesDir(), FILE_NAME);
        if (mFile.exists()) {
            try {
                mRoot = fromJson(new JSONObject(new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Unreadable database file " + mFile, e);
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path == null ? "" : path);
    }

    /**
     * The reference at the URL's path; the host is not looked at.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        return getReference(Uri.parse(url).getPath());
    }

    /**
     * The value at the query's path, its children ordered and limited as the query says.
     */
    synchronized Object read(Query query) {
        Object node = mRoot;
        for (String key : query.mPath) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        if (!(node instanceof Map) || (query.mOrderBy == null && query.mLimit == 0)) {
            return node;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (query.mOrderBy != null) {
            Collections.sort(children, (a, b) -> {
                int order = compareValues(childOf(a.getValue(), query.mOrderBy), childOf(b.getValue(), query.mOrderBy));
                return order != 0 ? order : KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        int from = query.mLimit > 0 ? Math.max(0, children.size() - query.mLimit) : 0;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.subList(from, children.size())) {
            result.put(child.getKey(), child.getValue());
        }
        return result;
    }

    /**
     * Writes each value at its path under the base path (a null value deletes), then calls the
     * listeners whose value changed and saves the tree.
     */
    synchronized void write(List<String> base, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(segments(entry.getKey()));
            mRoot = with(mRoot, path, 0, convert(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(mRegistrations)) {
            Object value = read(registration.mQuery);
            if (!Objects.equals(value, registration.mValue)) {
                registration.mValue = value;
                deliver(registration, value);
            }
        }
        if (mFile != null) {
            try (FileOutputStream out = new FileOutputStream(mFile)) {
                out.write(toJson(mRoot).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Can't write " + mFile, e);
            }
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean isSingle) {
        Registration registration = new Registration(query, listener, isSingle);
        registration.mValue = read(query);
        mRegistrations.add(registration);
        deliver(registration, registration.mValue);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.mListener == listener && registration.mQuery.mPath.equals(query.mPath)) {
                it.remove();
            }
        }
    }

    /**
     * A new key, later in key order than every key made before it.
     */
    synchronized String nextPushKey() {
        mLastPushTime = Math.max(System.currentTimeMillis() * 1000, mLastPushTime + 1);
        return String.format("-P%015x", mLastPushTime);
    }

    /**
     * Calls the listener later on the main looper, unless it is removed by then.
     */
    private void deliver(final Registration registration, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(registration.mQuery.key(), value);
        mMainHandler.post(() -> {
            synchronized (FirebaseDatabase.this) {
                if (!mRegistrations.contains(registration)) {
                    return;
                }
                if (registration.mIsSingle) {
                    mRegistrations.remove(registration);
                }
            }
            registration.mListener.onDataChange(snapshot);
        });
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeAll(Collections.singleton(""));
        return segments;
    }

    /**
     * A copy of node with value at path (from index i on); empty nodes are dropped.
     */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = with(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * The stored form of a written value: whole numbers as Long, other numbers as Double, maps
     * (also Hashtables and other Dictionaries) as nodes; null and empty maps as nothing.
     */
    private static Object convert(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9e18 ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
            }
        } else if (value instanceof Dictionary) {
            for (Enumeration<?> keys = ((Dictionary<?, ?>) value).keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                node.put(String.valueOf(key), convert(((Dictionary<?, ?>) value).get(key)));
            }
        } else {
            throw new IllegalArgumentException("Can't store a " + value.getClass().getName());
        }
        node.values().removeAll(Collections.singleton(null));
        return node.isEmpty() ? null : node;
    }

    static Object childOf(Object node, String key) {
        return node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
    }

    /**
     * Query order of child values: missing, false, true, numbers, texts, nodes.
     */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        } else if (a instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    private static Integer asInt(String key) {
        if (!key.matches("-?[1-9][0-9]{0,9}|0")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (Integer) (int) value : null;
    }

    private static JSONObject toJson(Object node) {
        JSONObject json = new JSONObject();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                try {
                    json.put(entry.getKey(), entry.getValue() instanceof Map ? toJson(entry.getValue()) : entry.getValue());
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return json;
    }

    private static Object fromJson(JSONObject json) throws JSONException {
        Map<String, Object> node = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            node.put(key, value instanceof JSONObject ? fromJson((JSONObject) value) : value);
        }
        return convert(node);
    }

    /**
     * A listener added at a query, with the value it was last given.
     */
    private static final class Registration {
        private final Query mQuery;
        private final ValueEventListener mListener;
        private final boolean mIsSingle;
        private Object mValue;

        private Registration(Query query, ValueEventListener listener, boolean isSingle) {
            mQuery = query;
            mListener = listener;
            mIsSingle = isSingle;
        }
    }
}
