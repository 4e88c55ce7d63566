package com.google.firebase.auth;

/**
 * Stand-in for Firebase's GoogleAuthProvider (a sign-in service, not to be had here): turns the
 * id token of a Google sign-in into a credential for {@link FirebaseAuth#signInWithCredential}.
 */
public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
