/*
 * Static helpers that send Google Analytics hits through the tracker held by the application
 * object. sendEvent builds an event hit that always has the "Action" category and uses the given
 * text as its action. trackPage first sets the screen name on the tracker to the enum constant's
 * name, then sends an empty screen-view hit that carries it.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tallarix.ellcie_mobile_app_driver.ApplicationEllcie;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Sends the app's events and page views to Google Analytics, through the application's default
 * tracker.
 */
public class EllcieAnalyticsHelper {
    private static final String TAG = "EllcieAnalyticsHelper";
    private static final String EVENT_CATEGORY = "Action";

    /**
     * Pages whose views are tracked.
     */
    public enum Page {
        BEFORE_TRIP_PAGE,
        CONFIGURATION_PAGE,
        CONTACT_SUPPORT_PAGE,
        DASHBOARD,
        EDIT_MY_ACCOUNT_PAGE,
        HISTORY_PAGE,
        MORE_INFO,
        MY_ACCOUNT_PAGE,
        TUTORIAL_PAGE
    }

    /**
     * No instances are made, since every member is static.
     */
    private EllcieAnalyticsHelper() {
    }

    /**
     * @param event what happened, such as "new_trip_started".
     */
    public static void sendEvent(Context context, String event) {
        Logger.d(TAG, "sendEvent: " + event);
        getTracker(context).send(new HitBuilders.EventBuilder()
                .setCategory(EVENT_CATEGORY)
                .setAction(event)
                .build());
    }

    public static void trackPage(Context context, Page page) {
        Logger.d(TAG, "trackPage: " + page);
        Tracker tracker = getTracker(context);
        // Values set on a tracker stay on it, so later hits from this tracker also carry this
        // screen name until another page is tracked.
        tracker.setScreenName(page.name());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private static Tracker getTracker(Context context) {
        // The cast needs the application class to be ApplicationEllcie; any other application
        // object throws ClassCastException here, in both public methods.
        return ((ApplicationEllcie) context.getApplicationContext()).getDefaultTracker();
    }
}
