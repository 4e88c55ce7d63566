/*
 * Wraps the Firebase Functions client for one FirebaseApp as a process-wide singleton and calls an
 * HTTPS callable function that plays a demo. getInstance(FirebaseApp) must run first to create the
 * instance; later calls return it unchanged, so any other app passed is ignored. playSmsDemo sends
 * the risk level and returns a task that resolves to the function's string result.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctionHelper {

    private static final String TAG = "FirebaseFunctionHelper";

    /**
     * Name of the deployed callable function invoked by playSmsDemo.
     */
    private static String CALLABLE_FUNCTION_DEMO = "v2MobileHttpAuthPlayPrettyTripDemo";

    private static FirebaseFunctionHelper sInstance;

    private FirebaseFunctions mFirebaseFunctions;

    public static FirebaseFunctionHelper getInstance(FirebaseApp app)
    {
        Logger.d(TAG, "getInstance: firebase app:" + app);
        if (sInstance == null)
        {
            sInstance = new FirebaseFunctionHelper(app);
        }
        return  sInstance;
    }

    /**
     * Returns null until getInstance(FirebaseApp) has created the instance.
     */
    public static @Nullable FirebaseFunctionHelper getInstance() {
        return sInstance != null ? sInstance : null;
    }

    private FirebaseFunctionHelper(FirebaseApp firebaseApp)
    {
        Logger.d(TAG, "FirebaseFunctionHelper: " + firebaseApp);
        mFirebaseFunctions = FirebaseFunctions.getInstance(firebaseApp);
    }

    /**
     * The payload is a map with the single key "data" holding riskLevel. The returned task
     * completes asynchronously; callers read the string through its listeners.
     */
    public Task<String> playSmsDemo(String riskLevel)
    {
        Logger.d(TAG, "playSmsDemo()");
        Logger.d(TAG, "playSmsDemo: riskLevel: " + riskLevel);
        // Create the arguments to the callable function.
        Map<String, String> data = new HashMap<>();
        data.put("data", riskLevel);

        return mFirebaseFunctions
                .getHttpsCallable(CALLABLE_FUNCTION_DEMO)
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception
                    {
                        // This log line already calls getResult, so a failed call throws here
                        // before the cast. The cast throws ClassCastException if the function
                        // returns data that is not a String.
                        Logger.d(TAG, "playSmsDemo: then: " + task.getResult().getData());
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        return (String) task.getResult().getData();
                    }
                });

    }



}
