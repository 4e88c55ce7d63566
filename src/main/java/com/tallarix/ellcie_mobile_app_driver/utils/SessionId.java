package com.tallarix.ellcie_mobile_app_driver.utils;

import java.util.UUID;

/**
 * Identifier of the current run of the app, sent with support issues and kept to tell a restart of
 * the app. A session lasts from the first use until the Ellcie service that used it is destroyed;
 * the next getInstance then starts a new session.
 */
public class SessionId {
    private static final String TAG = "SessionId";

    private static SessionId sInstance = null;

    private final String mSessionId;
    private boolean mUsedByService = false;

    private SessionId() {
        mSessionId = UUID.randomUUID().toString();
    }

    public static synchronized SessionId getInstance() {
        if (sInstance == null) {
            sInstance = new SessionId();
            Logger.d(TAG, "new session: " + sInstance.mSessionId);
        }
        return sInstance;
    }

    public String getSessionId() {
        return mSessionId;
    }

    /**
     * The Ellcie service started: the session lasts as long as it runs.
     */
    public void usedByService() {
        synchronized (SessionId.class) {
            mUsedByService = true;
        }
    }

    /**
     * The Ellcie service is destroyed: its session ends.
     */
    public void serviceDestroyed() {
        synchronized (SessionId.class) {
            if (mUsedByService && sInstance == this) {
                sInstance = null;
            }
            mUsedByService = false;
        }
    }
}
