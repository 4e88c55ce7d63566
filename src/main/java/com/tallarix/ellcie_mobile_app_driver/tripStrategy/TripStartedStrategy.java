/*
 * Handles the glasses reporting that a trip has started. It records the started sub-state on the
 * Glasses singleton, logs it, and then uses the previous trip state to decide whether to begin a
 * new trip recording. A trip begun from the app (state TRIP_STARTING, set by TripStartingStrategy)
 * also has its wait pop-up dismissed, while one begun from the glasses first reads the risk level.
 * If a trip was already started, only a TripStartedStateChangeEvent is posted.
 */
package com.tallarix.ellcie_mobile_app_driver.tripStrategy;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.event.TripStartedStateChangeEvent;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import org.greenrobot.eventbus.EventBus;

public class TripStartedStrategy implements TripStrategy {

    private final String TAG = "TripStartedStrategy";

    private HomeActivity mActivity;
    private Glasses.TripStartedState mTripStartedState;

    public TripStartedStrategy(HomeActivity activity, Glasses.TripStartedState tripStartedState) {
        mActivity = activity;
        mTripStartedState = tripStartedState;
    }

    @Override
    public void execute() {
        Glasses.getInstance().setTripStartedState(mTripStartedState);
        // Sub-states other than the three listed are stored but not logged.
        switch (mTripStartedState) {
            case TRIP_BAD_QUALITY_SIGNAL:
                Logger.i(LogEnum.I1011, TAG);
                break;
            case TRIP_CALIBRATION:
                Logger.i(LogEnum.I1010, TAG);
                break;
            case TRIP_RUNNING:
                Logger.i(LogEnum.I1009, TAG);
                break;
            default:
                break;
        }
        // Read before the state is overwritten at the end of execute, so this check sees the state
        // from before this call.
        Glasses.TripState tripState = Glasses.getInstance().getTripState();
        Logger.d(TAG, "execute: tripState: " + tripState);
        if (!tripState.equals(Glasses.TripState.TRIP_STARTED)) {
            Logger.d(TAG, "execute: trip not already running");

            // If the trip was already started by the User
            if (tripState.equals(Glasses.TripState.TRIP_STARTING)) {
                // Dismiss the popup
                PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_TRIP_START");

                Logger.d(TAG, "User started his trip");

                // Trip started by the user => start Trip
                onTripStarted();

            } else {
                // Trip started from the glasses
                Logger.d(TAG, "execute: started from the glasses");

                // Read the current risk level from the glasses
                Glasses.getInstance().readRiskLevel();

                onTripStarted();
            }
        } else {
            // The trip is already running, so no new recording is made; only listeners are told
            // that the sub-state changed.
            EventBus.getDefault().post(new TripStartedStateChangeEvent());
        }
        // Set in every branch, so a later call while the trip is running takes the event-only
        // path.
        Glasses.getInstance().setTripState(Glasses.TripState.TRIP_STARTED);
    }

    private void onTripStarted() {
        Logger.d(TAG, "startTrip");

        // Create a new trip recording
        TripStatistics tripStatistics = TripsManager.getInstance(mActivity).getTripStatistics();
        // Clears the shared statistics before tagging them with the current glasses' serial
        // number, so the new trip does not carry data from an earlier one.
        tripStatistics.clearTrip();
        tripStatistics.setSerialNumber(Glasses.getInstance().getSerialNumber());

        // 0. Send analytics event
        EllcieAnalyticsHelper.sendEvent(mActivity, "new_trip_started");

        // 1. Show the speedometer
        TripController.getInstance(mActivity).showGauge();

        // 2. Start a timer to remind it
        TripsManager.getInstance(mActivity).startReminder();

        // 3. Track the position (the location permission that the service's GPS needs)
        TripController.getInstance(mActivity).startGpsTracking();

        Logger.d(TAG, "data streaming NOT enabled");

        Logger.d(TAG, "Set glasses state in tripRun and navigate to current trip page");

        Logger.d(TAG, "User started a new trip");
    }
}
