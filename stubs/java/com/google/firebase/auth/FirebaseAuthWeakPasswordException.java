package com.google.firebase.auth;

/**
 * Stand-in for Firebase's FirebaseAuthWeakPasswordException (a sign-in service, not to be had
 * here): the password is refused as too weak, for the reason given.
 */
public class FirebaseAuthWeakPasswordException extends Exception {

    private final String mReason;

    public FirebaseAuthWeakPasswordException(String message, String reason) {
        super(message);
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }
}
