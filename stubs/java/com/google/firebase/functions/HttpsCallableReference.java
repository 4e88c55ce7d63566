package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase's HttpsCallableReference (the project's server functions can't be had
 * here): one named callable of {@link FirebaseFunctions}.
 */
public class HttpsCallableReference {

    private final String mName;

    HttpsCallableReference(String name) {
        mName = name;
    }

    /**
     * Keeps the call; the task completes with the data as text.
     */
    public Task<HttpsCallableResult> call(Object data) {
        FirebaseFunctions.keep(mName + " " + data);
        return Tasks.forResult(new HttpsCallableResult(String.valueOf(data)));
    }
}
