package com.tallarix.ellcie_mobile_app_driver.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logs of the app. Every line goes to Android's log. The coded events (LogEnum), from the app or
 * read from the glasses, are also kept in order until takeLogItems hands them over, for
 * FirebaseDataHelper.writeLog to store them.
 */
public class Logger {
    private static final String TAG = "Logger";
    private static final String GLASSES_TAG = "Glasses";

    /**
     * Most coded events kept between two hand-overs; past it the oldest is dropped.
     */
    private static final int MAX_LOG_ITEMS = 500;

    private static final List<LogItem> sLogItems = new ArrayList<>();

    private Logger() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(LogEnum code, String tag) {
        i(code, tag, "");
    }

    public static void i(LogEnum code, String tag, String msg) {
        Log.i(tag, keep(new LogItem(code, tag, msg, System.currentTimeMillis())));
    }

    public static void i(LogEnum code, String tag, long value) {
        i(code, tag, String.valueOf(value));
    }

    public static void w(LogEnum code, String tag) {
        w(code, tag, "");
    }

    public static void w(LogEnum code, String tag, String msg) {
        Log.w(tag, keep(new LogItem(code, tag, msg, System.currentTimeMillis())));
    }

    public static void e(LogEnum code, String tag) {
        e(code, tag, "");
    }

    public static void e(LogEnum code, String tag, String msg) {
        Log.e(tag, keep(new LogItem(code, tag, msg, System.currentTimeMillis())));
    }

    /**
     * Keeps an event read from the glasses' own log.
     *
     * @param code the event.
     * @param time when the glasses recorded it, in ms.
     */
    public static void addLogFromGlasses(LogEnum code, long time) {
        Log.i(GLASSES_TAG, keep(new LogItem(code, GLASSES_TAG, "", time)));
    }

    /**
     * Called when the Ellcie service starts.
     */
    public static void serviceCreated() {
        Log.i(TAG, "Ellcie service created");
    }

    /**
     * Called when the Ellcie service is destroyed.
     */
    public static void serviceDestroyed() {
        Log.i(TAG, "Ellcie service destroyed");
    }

    /**
     * @return the coded events kept since the last call, oldest first; they are no longer kept.
     */
    public static List<LogItem> takeLogItems() {
        synchronized (sLogItems) {
            List<LogItem> logItems = new ArrayList<>(sLogItems);
            sLogItems.clear();
            return logItems;
        }
    }

    private static String keep(LogItem logItem) {
        synchronized (sLogItems) {
            if (sLogItems.size() >= MAX_LOG_ITEMS) {
                sLogItems.remove(0);
            }
            sLogItems.add(logItem);
        }
        return logItem.getID() + " " + logItem.getTrace();
    }

    /**
     * One coded event: its code, where it was logged, its message and its time.
     */
    public static class LogItem {
        private static final String TIMESTAMP_KEY = "ts";
        private static final String UID_KEY = "uid";
        private static final String CODE_KEY = "code";
        private static final String TRACE_KEY = "trace";

        private final LogEnum mCode;
        private final String mTag;
        private final String mMessage;
        private final long mTime;

        public LogItem(LogEnum code, String tag, String message, long time) {
            mCode = code;
            mTag = tag;
            mMessage = message == null ? "" : message;
            mTime = time;
        }

        public long getTime() {
            return mTime;
        }

        /**
         * @return the event's code, such as "E2002".
         */
        public String getID() {
            return mCode.name();
        }

        /**
         * @return the tag, the code's text and the message, such as "Glasses: Lost connection".
         */
        public String getTrace() {
            return mTag + ": " + mCode.getText() + (mMessage.isEmpty() ? "" : " " + mMessage);
        }

        /**
         * @param uid the user's id, or the brand when logs are stored for it.
         * @return the fields stored in the database for this event.
         */
        public Map<String, Object> convertForFirebaseDatabase(String uid) {
            Map<String, Object> map = new HashMap<>();
            map.put(TIMESTAMP_KEY, mTime);
            map.put(UID_KEY, uid);
            map.put(CODE_KEY, getID());
            map.put(TRACE_KEY, getTrace());
            return map;
        }
    }
}
