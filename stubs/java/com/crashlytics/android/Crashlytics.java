package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (crash reporting, not to be had here): keeps the user identifier and
 * email that crash reports would carry. Nothing is sent anywhere.
 */
public class Crashlytics {

    private static String sUserIdentifier;
    private static String sUserEmail;

    private Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static String getUserIdentifier() {
        return sUserIdentifier;
    }

    public static String getUserEmail() {
        return sUserEmail;
    }
}
