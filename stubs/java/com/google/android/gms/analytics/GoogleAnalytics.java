package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics can't be had here): makes the trackers
 * and keeps whether activity reports were turned on. Nothing is sent anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private Application mReportedApplication;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Keeps the application whose activities would be reported.
     */
    public void enableAutoActivityReports(Application application) {
        mReportedApplication = application;
    }

    /**
     * A new tracker; the configuration resource is not read.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
