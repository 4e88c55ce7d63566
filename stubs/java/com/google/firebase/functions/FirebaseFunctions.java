package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Cloud Functions for Firebase (the project's server functions can't be had here):
 * a callable keeps each call it is given (its name and data) and completes with the data as text.
 */
public class FirebaseFunctions {

    private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance(FirebaseApp app) {
        return new FirebaseFunctions();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    /**
     * The calls made so far, each as "name data".
     */
    public static List<String> getCalls() {
        return sCalls;
    }

    static void keep(String call) {
        sCalls.add(call);
    }
}
