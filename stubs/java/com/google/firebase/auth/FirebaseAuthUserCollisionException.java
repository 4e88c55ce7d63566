package com.google.firebase.auth;

/**
 * Stand-in for Firebase's FirebaseAuthUserCollisionException (a sign-in service, not to be had
 * here): an account with this email exists already.
 */
public class FirebaseAuthUserCollisionException extends Exception {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
