package com.google.firebase.auth;

/**
 * Stand-in for Firebase's AuthCredential (a sign-in service, not to be had here): what a provider
 * gives to sign in with. Here it holds the id token, which the stand-in takes as the email.
 */
public class AuthCredential {

    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
