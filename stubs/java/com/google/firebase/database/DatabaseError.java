package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError (Firebase can't be had here): why a listener was
 * cancelled. The local database never cancels one.
 */
public class DatabaseError {

    private final String mMessage;
    private final String mDetails;

    public DatabaseError(String message, String details) {
        mMessage = message;
        mDetails = details;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
