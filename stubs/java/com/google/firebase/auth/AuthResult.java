package com.google.firebase.auth;

/**
 * Stand-in for Firebase's AuthResult (a sign-in service, not to be had here): the result of a
 * sign-in. The app reads the user from {@link FirebaseAuth#getCurrentUser()} instead.
 */
public interface AuthResult {
}
