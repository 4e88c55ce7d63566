/*
 * Keeps the feature permissions of one role, taken from a Firebase DataSnapshot, and answers
 * yes/no feature queries for that role. onFeaturePermissionReceived replaces the stored map from a
 * snapshot whose key is the role and whose children map feature keys to values, then calls
 * onPermissionChanged on each registered IPermissionSubscriber. Each public query passes its own
 * feature key to isAllowed, which grants a feature only when the stored value is exactly the text
 * ALWAYS. The instance is a lazily created singleton, so every caller reads and updates the same
 * map and subscriber list.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeaturePermissionLoader {

    private static final String TAG = "FeaturePermissionLoader";

    /**
     * Only this value grants a feature; isAllowed compares with equals, so case matters and NEVER
     * or any other text denies.
     */
    private static final String PERMISSION_ALWAYS = "ALWAYS";
    private static final String PERMISSION_NEVER = "NEVER";

    /**
     * Child keys looked up verbatim under the role snapshot, so the stored names must match
     * exactly, including the capitals in RnD.
     */
    private static final String TRIP_STOP_REASON_KEY = "tripStopReason";
    private static final String DATA_LABELING_KEY = "dataLabeling";
    private static final String OPTICIAN_TEST_KEY = "opticianTest";
    private static final String FEEDBACK_KEY = "feedback";
    private static final String RND_KEY = "RnD";
    private static final String FORCE_LEFT_RIGHT_STREAMING_KEY = "forceLeftRightStreaming";
    private static final String ALWAYS_ALERT_KEY = "alwaysAlert";
    private static final String PRETTY_TRIP_DEMO_KEY = "prettyTripDemo";
    private static final String LOCK_TAPS_KEY = "lockTapsBeforeShutdown";
    private static final String UNLOCK_TAPS_KEY = "unlockTapsAtConnection";
    private static final String MUTE_DROWSINESS_ALERT_KEY = "muteDrowsinessAlert";
    private static final String NETWORK_MANDATORY_KEY = "networkMandatory";
    private static final String STEP_COUNTER_KEY = "stepCounter";

    /** Singleton instance */
    private static FeaturePermissionLoader sInstance = null;

    /**
     * Role name to (feature key to value as text); storePermissions clears it first, so it holds
     * at most one role at a time.
     */
    private HashMap<String,HashMap<String,String>> mFeaturesPermissionsMap = new HashMap<>();

    /**
     * Listeners told after each stored snapshot; addSubscriber keeps entries unique by equals.
     */
    private List<IPermissionSubscriber> mSubscribers = new ArrayList<>();

    /**
     * Creates the instance on first call and returns that same object afterwards, so state lives
     * as long as the class.
     */
    public static FeaturePermissionLoader getInstance() {
        if (sInstance == null) {
            sInstance = new FeaturePermissionLoader();
        }

        return sInstance;
    }

    private FeaturePermissionLoader() { }

    /**
     * Example: a snapshot with key driver and children feedback=ALWAYS, RnD=NEVER leaves the map
     * as {driver: {feedback: ALWAYS, RnD: NEVER}}, and any role stored by an earlier call is
     * dropped.
     */
    private void storePermissions(DataSnapshot featurePermissionDataSnapshot) {
        Logger.d(TAG, "storePermissions()");

        mFeaturesPermissionsMap.clear();
        String role = featurePermissionDataSnapshot.getKey();

        Iterable<DataSnapshot> permissionSnapShots = featurePermissionDataSnapshot.getChildren();
        HashMap<String,String> permissions = new HashMap<>();

        for (DataSnapshot permissionSnapshot : permissionSnapShots) {
            Logger.d(TAG, "storePermissions: role: " + role + " ,permission: " + permissionSnapshot.getKey() + " ,value: " + permissionSnapshot.getValue());
            // Values are stored through toString, so a non-string child such as a boolean true
            // becomes the text true and is not treated as ALWAYS.
            permissions.put(permissionSnapshot.getKey(), permissionSnapshot.getValue().toString());
        }

        Logger.d(TAG, "storePermissions: role added is: " + role);
        mFeaturesPermissionsMap.put(role, permissions);
    }

    private boolean roleExist(String role) {
        return (mFeaturesPermissionsMap != null && mFeaturesPermissionsMap.containsKey(role));
    }

    public boolean isTripStopReasonAllowed(String role) {
        return isAllowed(role, TRIP_STOP_REASON_KEY);
    }

    public boolean isDataLabelingAllowed(String role) {
        return isAllowed(role, DATA_LABELING_KEY);
    }

    public boolean isOpticianTestAllowed(String role) {
        return isAllowed(role, OPTICIAN_TEST_KEY);
    }

    public boolean isFeedbackAllowed(String role) {
        Logger.d(TAG, "isFeedbackAllowed()");
        return isAllowed(role, FEEDBACK_KEY);
    }

    public boolean isAlwaysAlertAllowed(String role) {
        Logger.d(TAG, "isAlwaysAlertAllowed()");
        return isAllowed(role, ALWAYS_ALERT_KEY);
    }

    public boolean isPrettyTripDemoAllowed(String role) {
        Logger.d(TAG, "isFeedbackAllowed()");
        return isAllowed(role, PRETTY_TRIP_DEMO_KEY);
    }

    public boolean isRnDAllowed(String role) {
        Logger.d(TAG, "isRnDAllowed()");
        return isAllowed(role, RND_KEY);
    }

    public boolean isForceLeftRightEyeStreaming(String role) {
        Logger.d(TAG, "isForceLeftRightEyeStreaming()");
        return isAllowed(role, FORCE_LEFT_RIGHT_STREAMING_KEY);
    }

    public boolean isNetworkMandatory(String role) {
        Logger.d(TAG, "isNetworkMandatory()");
        return isAllowed(role, NETWORK_MANDATORY_KEY);
    }

    public boolean isMuteDrowsinessAlertAllowed(String role) {
        return isAllowed(role, MUTE_DROWSINESS_ALERT_KEY);
    }

    public boolean isStepCounterAllowed(String role) {
        return isAllowed(role, STEP_COUNTER_KEY);
    }

    public boolean isAllowedToLockTaps(String role) {
        return isAllowed(role, LOCK_TAPS_KEY);
    }

    public boolean isAllowedToUnlockTaps(String role) {
        return isAllowed(role, UNLOCK_TAPS_KEY);
    }

    /**
     * An unknown role or a missing feature key both give false, so a feature is denied until a
     * snapshot for that role arrives. Example: with the map above, isFeedbackAllowed(driver) is
     * true, isRnDAllowed(driver) is false and isFeedbackAllowed(admin) is false because admin was
     * never stored.
     */
    private boolean isAllowed(String role, String featureKey) {
        Logger.d(TAG, "isAllowed()");
        Logger.d(TAG, "isAllowed: role: " + role + " , feature : " + featureKey);

        if (!roleExist(role)) {
            Logger.d(TAG, "isAllowed: role: " + role + " doesnt exists");
            return false;
        } else {
            Logger.d(TAG, "isAllowed: role: " + role + " exists");
        }
        if (mFeaturesPermissionsMap.get(role).containsKey(featureKey)) {
            Logger.d(TAG, "isAllowed: config exist");
            String featurePermission = mFeaturesPermissionsMap.get(role).get(featureKey);
            Logger.d(TAG, "isAllowed: value is : " + featurePermission);
            Logger.d(TAG, "isAllowed: allowed ?: " + featurePermission.equals(PERMISSION_ALWAYS) );
            return (featurePermission.equals(PERMISSION_ALWAYS));
        } else {
            Logger.d(TAG, "isAllowed: config doesnt exists: feedback not allowed ?: " );
            return false;
        }
    }

    /**
     * A null snapshot is ignored: the earlier permissions stay and no subscriber is called.
     * Otherwise storing happens before notifying, so a subscriber that queries inside
     * onPermissionChanged sees the new values.
     */
    public void onFeaturePermissionReceived(@Nullable DataSnapshot featurePermissionDataSnapshot) {
        Logger.d(TAG, "onFeaturePermissionReceived()");
        if (featurePermissionDataSnapshot != null) {
            storePermissions(featurePermissionDataSnapshot);
            notifySubscribers();
        }
    }

    /**
     * Adding the same subscriber twice has no effect, so it is notified once per snapshot.
     */
    public void addSubscriber(IPermissionSubscriber subscriber) {
        if (!mSubscribers.contains(subscriber)) {
            mSubscribers.add(subscriber);
        }
    }

    public void removeSubscriber(IPermissionSubscriber subscriber) {
        if (mSubscribers.contains(subscriber)) {
            mSubscribers.remove(subscriber);
        }
    }

    /**
     * Subscribers are called in the order they were added.
     */
    private void notifySubscribers() {
        for (IPermissionSubscriber iPermissionSubscriber : mSubscribers) {
            iPermissionSubscriber.onPermissionChanged();
        }
    }

}
