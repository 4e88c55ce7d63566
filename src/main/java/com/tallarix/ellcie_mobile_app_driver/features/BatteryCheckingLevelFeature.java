/*
 * Singleton feature whose action method compares each reported battery level with the threshold
 * from the profile configuration and the glasses' charging state. A flag limits it to one
 * notification for each started period. Stopping the feature clears that flag, and destroying it
 * clears the singleton.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.notification.NotificationHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * This feature checks the battery level of the glasses and notifies the user
 * once when it falls to the configured threshold while not charging.
 */
public class BatteryCheckingLevelFeature extends Feature {


    private static String TAG = "BatteryCheckingLevelFeature";
    private static BatteryCheckingLevelFeature sInstance;
    /**
     * Set by sendNotification and cleared only by onStopFeature, so a second notification needs a
     * stop and a start in between.
     */
    private boolean mUserAlreadyNotified = false;

    //Empty constructor needed to avoid to initialize an instance out of this class
    private BatteryCheckingLevelFeature() {
    }

    public static BatteryCheckingLevelFeature getInstance(HomeActivity homeActivity) {
        if (null == sInstance) {
            sInstance = new BatteryCheckingLevelFeature();
        }
        // The activity is set on every call, not only at creation, so notifications use the latest
        // activity.
        sInstance.setActivity(homeActivity);
        return sInstance;
    }

    @Override
    protected void onStartFeature() {
        Logger.d(TAG, "onStartFeature()");
        Logger.i(LogEnum.IS005, TAG);
    }


    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");
        mUserAlreadyNotified = false;
    }

    public void action(int batteryLevel) {
        Logger.d(TAG, "action()");
        Logger.d(TAG, "action: battery level: " + batteryLevel);

        // Example: with threshold 20, level 18 and no charging, one notification is sent; a later
        // level of 15 is dropped here because the flag is now set.
        if (!isStarted() || (mUserAlreadyNotified)) {
            Logger.d(TAG, "action aborted: isStarted ?: " + isStarted() + " , user alreadyNotified ?: " + mUserAlreadyNotified);
            return;
        }

        // The comparison is inclusive, so a level equal to the threshold also triggers the
        // notification.
        if (batteryLevel <= ProfileManager.getInstance(mActivity).getProfileConfiguration().getBatteryLevelThreshold() && !Glasses.getInstance().isCharging()) {
            Logger.d(TAG, "onBatteryLevelReceived: battery level is <= batteryThreshold");
            sendNotification(batteryLevel);
        }
    }

    private void sendNotification(int batteryLevel) {
        Logger.d(TAG, "sendNotification()");
        NotificationHelper.sendNotificationBatteryLow(mActivity, batteryLevel);
        mUserAlreadyNotified = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference means the next getInstance creates a new feature with the
        // flag back at false.
        sInstance = null;
    }
}
