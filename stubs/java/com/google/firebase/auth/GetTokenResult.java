package com.google.firebase.auth;

/**
 * Stand-in for Firebase's GetTokenResult (a sign-in service, not to be had here): the answer to
 * a request for the signed-in user's id token. The app doesn't read it.
 */
public class GetTokenResult {

    GetTokenResult() {
    }
}
