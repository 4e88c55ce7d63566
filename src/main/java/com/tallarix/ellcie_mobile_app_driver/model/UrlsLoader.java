/*
 * Caches URL settings fetched from Firebase for a user role as a two-level map, category to key to
 * string, and builds the feedback link from the "feedback" category. loadUrlsByRole is
 * asynchronous: until its callback stores the snapshot, feedbackUrlAvailable is false and
 * buildFeedbackUrl returns null. Each load replaces the whole cache.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class UrlsLoader
{
    private static final String TAG = "UrlsLoader";

    /**
     * NODE_URL names the category and the other two constants name keys inside it: the base value
     * and the trip-id parameter appended after it.
     */
    private static final String NODE_URL_FEEDBACK = "url";
    private static final String NODE_URL_TRIP_ID_PARAMETER = "paramTripId";
    private static final String NODE_URL = "feedback";

    private static UrlsLoader sInstance;
    private HashMap<String,HashMap<String,String>> mUrlsMap;

    public static UrlsLoader getInstance() {
        if (sInstance == null)
        {
            sInstance = new UrlsLoader();
        }
        return sInstance;
    }

    private UrlsLoader()
    {
        mUrlsMap = new HashMap<>();
    }

    /**
     * A null snapshot is only logged and leaves the previously stored map untouched.
     */
    public void loadUrlsByRole(String role)
    {
        Logger.d(TAG, "loadUrlsByRole()");
        Logger.d(TAG, "loadUrlsByRole: role is: " + role);
        FirebaseDataHelper.getInstance().getUrlsByRole(role , new EllcieCallbackGetGeneric<DataSnapshot>()
        {

            @Override
            public void done(@Nullable DataSnapshot snapshot) {
                if (snapshot != null)
                {
                    Logger.d(TAG, "loadUrlsByRole: datasnashot not null");
                    storeUrls(snapshot);
                }
                else
                {
                    Logger.e(TAG, "loadUrlsByRole: datasnashot null");
                }
            }
        });
    }

    private void storeUrls(DataSnapshot snapshot)
    {
        Logger.d(TAG, "storeUrls()");
        // Clearing first means categories absent from the new role's data do not survive from an
        // earlier load.
        mUrlsMap.clear();
        for (DataSnapshot category :snapshot.getChildren())
        {
            Logger.d(TAG, "storeUrls: category " + category.getKey());
            HashMap<String, String> urlForRole = new HashMap<>();
            for (DataSnapshot data : category.getChildren())
            {
                Logger.d(TAG, "storeUrls: child " + data.getKey() + " value: " + data.getValue().toString());
                // Every value is stored through toString, so a deeper nested node is stored as its
                // map's string form rather than walked.
                urlForRole.put(data.getKey(), data.getValue().toString());
            }
            mUrlsMap.put(category.getKey(), urlForRole);
        }
    }


    @Nullable
    public String buildFeedbackUrl(String mail, String tripId)
    {
        Logger.d(TAG, "buildFeedbackUrl()");
        StringBuilder sb = new StringBuilder();

        Logger.d(TAG, "buildFeedbackUrl: mail: " + mail);
        Logger.d(TAG, "buildFeedbackUrl: trip id: " + tripId);

        HashMap<String, String> urlFeedbackMap = mUrlsMap.get(NODE_URL);
        // Checks both required keys first; when either is missing the method returns null without
        // building anything.
        if (feedbackUrlAvailable())
        {
            // Concatenates without separators or encoding: base U, parameter P, mail "driver" and
            // trip id "42" give U + P + "driver_42".
            sb.append(urlFeedbackMap.get(NODE_URL_FEEDBACK)).append(urlFeedbackMap.get(NODE_URL_TRIP_ID_PARAMETER)).append(mail).append("_").append(tripId);
            return sb.toString();
        }
        return null;
    }

    /**
     * True only when the "feedback" category exists and contains both the base key and the trip-id
     * parameter key.
     */
    public boolean feedbackUrlAvailable()
    {
        Logger.d(TAG, "feedbackUrlAvailable()");
        boolean available = false;
        if (mUrlsMap.containsKey(NODE_URL))
        {
            HashMap<String, String> urlFeedbackMap = mUrlsMap.get(NODE_URL);
            if (urlFeedbackMap.containsKey(NODE_URL_FEEDBACK) && urlFeedbackMap.containsKey(NODE_URL_TRIP_ID_PARAMETER))
            {
                available = true;
            }
            Logger.d(TAG, "feedbackUrlAvailable ?: " + available);
            return available;
        }
        Logger.d(TAG, "feedbackUrlAvailable doesn't contains url");
        return available;
    }
}
