package com.tallarix.ellcie_mobile_app_driver.tripStrategy;

import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WaitAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class TripStartingStrategy implements TripStrategy {

    private static final String TAG = "TripStartingStrategy";

    private HomeActivity mActivity;

    private int mCounterGetStatus;
    private static final int COUNTER_GET_STATUS_MAX = 5;
    private static final long TIMEOUT_TRIP_START = 2000; // ms

    public TripStartingStrategy(HomeActivity activity) {
        mActivity = activity;
    }

    @Override
    public void execute() {

        // 0) Reset the status counter
        mCounterGetStatus = 0;

        // Set before the command is sent, so TripStartedStrategy treats the glasses' confirmation
        // as a start by the user and dismisses the wait pop-up.
        Glasses.getInstance().setTripState(Glasses.TripState.TRIP_STARTING);

        boolean streamingEnabled = ProfileManager.getInstance(mActivity).getProfileConfiguration().isStreamingEnabled(mActivity);
        TripsManager.getInstance(mActivity).getTripStatistics().setStreamingMode(streamingEnabled);
        TripsManager.getInstance(mActivity).getTripStatistics().setSerialNumber(Glasses.getInstance().getSerialNumber());

        // 1) Start trip
        startTripGlasses(status -> {
            Logger.d(TAG, "start trip glasses callback, cbGlassesStartedTrip = " + Converters.getHexValue(status));

            // we need read status to know if the glasses started the trip
            if ((status[0] == 0) || (status[0] == 1)) {

                // 2) Check status to know if trip has well been started by the glasses
                Glasses.getInstance().getTripStatus();

            } else {
                Logger.d(TAG, "startRide: done: status is: " + Converters.getHexValue(status));
                Glasses.getInstance().setTripState(Glasses.TripState.TRIP_STOPPED);

                TripController.getInstance(mActivity).onTripStartErrorReceived(status);
            }
        });
    }

    /**
     * Start the trip in the glasses
     */
    private void startTripGlasses(EllcieCommandResponse response) {

        // Show a waiting pop-up that polls the trip status
        waitForTripStartedByGlasses();

        if (Glasses.getInstance().isConnectedAndReady()) {
            boolean streamingEnabled = ProfileManager.getInstance(mActivity).getProfileConfiguration().isStreamingEnabled(mActivity);

            String streamingType = ProfileManager.getInstance(mActivity).getProfileConfiguration().streamingType();

            String profileStatus = ProfileManager.getInstance(mActivity).getProfile().getProfileStatus();
            EyeSensorTypeEnum eyeSensorType = ProfileManager.getInstance(mActivity).getProfileConfiguration().getEyeSensorType();
            // For this profile status, the streaming type and eye sensor are overridden whatever
            // the configuration says. streamingEnabled is left as configured.
            if(FeaturePermissionLoader.getInstance().isForceLeftRightEyeStreaming(profileStatus)) {
                // Force left/right eye streaming for this profile
                streamingType = SensorEnum.EYE_SENSOR.toString();
                eyeSensorType = EyeSensorTypeEnum.IR_LEFT_RIGHT;
            }

            String idUser = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
            boolean debug = ProfileManager.getInstance(mActivity).getProfileConfiguration().isDebug();

            // Start the trip with the glasses.
            Glasses.getInstance().startRide(debug, streamingEnabled, streamingType, eyeSensorType, idUser, (status) -> {

                // Only 0 is logged as started, but the response is forwarded for every status, and
                // the caller decides what to do.
                if (status[0] == 0) {
                    // Trip has well been started with the glasses
                    Logger.d(TAG, "callback: startTrip: trip started: status is: " + Converters.getHexValue(status));
                } else {
                    // Trip was not started with the glasses
                    Logger.e(LogEnum.E1002, TAG, Converters.getHexValue(status));
                }

                response.onResponseReceived(status);
            });

        } else if (!Glasses.getInstance().ellcieServiceIsRunning()) {
            Logger.e(LogEnum.E1003, TAG);

        } else {
            Logger.w(LogEnum.W2002, TAG);
        }
    }

    /**
     * Show a waiting pop-up that polls the trip status.
     * After too many attempts, dismiss it and display an error to the user.
     */
    private void waitForTripStartedByGlasses() {

        // We need to trigger a pop-up to wait for it being in starting state
        WaitAlertDialog waitAlertDialog = new WaitAlertDialog();
        // The user cannot dismiss the pop-up. It closes only on the glasses' confirmation or after
        // the poll limit.
        waitAlertDialog.setCancelable(false);
        waitAlertDialog.setWaitReason(mActivity.getString(R.string.trip_wait_start));
        PopUpManager.getInstance(mActivity).show(waitAlertDialog,
                "POP_UP_TAG_WAIT_TRIP_START",
                new EllcieCallbackGetBoolean() {

                    @Override
                    public void done(boolean success) {

                        // The success argument is ignored; each call counts as one poll. Calls 1
                        // to 5 request the trip status again, and call 6 (counter 6 > 5) shows the
                        // error.
                        ++mCounterGetStatus;

                        if (mCounterGetStatus > COUNTER_GET_STATUS_MAX) {
                            Glasses.getInstance().setTripState(Glasses.TripState.TRIP_STOPPED);
                            // The trip was not successfully started => Displays the error
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Dismiss the popup
                                    PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_TRIP_START");

                                    Toast.makeText(mActivity, R.string.trip_start_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            Glasses.getInstance().getTripStatus();
                        }
                    }
                }, TIMEOUT_TRIP_START, true);
    }
}
