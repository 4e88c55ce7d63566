package com.google.firebase.functions;

/**
 * Stand-in for Firebase's HttpsCallableResult (the project's server functions can't be had here):
 * what a callable answered.
 */
public class HttpsCallableResult {

    private final Object mData;

    HttpsCallableResult(Object data) {
        mData = data;
    }

    public Object getData() {
        return mData;
    }
}
