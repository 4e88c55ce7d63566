package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's FirebaseApp (Firebase can't be had here): a named handle on the
 * application context and options that the database, auth, storage and functions stand-ins are
 * got from. Initialising an existing name returns that app. A new Application (a new process, as
 * each Robolectric test makes) starts over with new apps. As on a device, where the default app is
 * made at process start, getInstance() makes the default app when it isn't made yet.
 */
public class FirebaseApp {

    private static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> sApps = new HashMap<>();
    private static Context sContext;

    private final Context mContext;
    private final String mName;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        mContext = context;
        mName = name;
        mOptions = options;
    }

    /**
     * Initialises the default app with empty options, or returns it.
     */
    public static FirebaseApp initializeApp(Context context) {
        return initializeApp(context, new FirebaseOptions.Builder().build(), DEFAULT_APP_NAME);
    }

    /**
     * Initialises the app of this name, or returns it when it exists already.
     */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != sContext) {
            sApps.clear();
            sContext = appContext;
        }
        FirebaseApp app = sApps.get(name);
        if (app == null) {
            app = new FirebaseApp(appContext, name, options);
            sApps.put(name, app);
        }
        return app;
    }

    public static FirebaseApp getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    /**
     * @throws IllegalStateException when no app of this name was initialised
     */
    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = sApps.get(name);
        if (app == null && DEFAULT_APP_NAME.equals(name) && sContext != null) {
            app = initializeApp(sContext);
        }
        if (app == null) {
            throw new IllegalStateException("FirebaseApp " + name + " is not initialized");
        }
        return app;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    @Override
    public String toString() {
        return "FirebaseApp{" + mName + "}";
    }
}
