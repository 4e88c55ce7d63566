/*
 * Starts stopping a trip. It sets the glasses trip state to TRIP_STOPPING, shows a non-cancelable
 * wait pop-up with a timeout, and sends a stop-ride command only if the glasses are connected and
 * ready. The command's callback may force-unmute the alarm, then hands an accepted status to
 * TripController.onTripStoppedByGlasses. TripStoppedStrategy dismisses the wait pop-up under the
 * same tag while the state is still TRIP_STOPPING. If the command is never sent or never answered,
 * the pop-up's timeout callback dismisses it and shows an error toast.
 */
package com.tallarix.ellcie_mobile_app_driver.tripStrategy;

import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WaitAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class TripStoppingtrategy implements TripStrategy {

    private HomeActivity mActivity;

    private static final String TAG = "TripStoppingtrategy";
    /**
     * Timeout value handed to PopUpManager.show for the wait pop-up.
     */
    private static final long TIMEOUT_TRIP_STOP = 5000;

    public TripStoppingtrategy(HomeActivity ctx) {
        mActivity = ctx;
    }

    @Override
    public void execute() {
        // The state is set before the command is sent, so the stopped strategy sees TRIP_STOPPING
        // and dismisses the wait pop-up.
        Glasses.getInstance().setTripState(Glasses.TripState.TRIP_STOPPING);

        //Stop trip, waiting glasses to stop as well
        stopTripGlasses();
    }

    private void stopTripGlasses() {
        Logger.d(TAG, "stopTripGlasses: ellcieServiceIsRunning: " + Glasses.getInstance().ellcieServiceIsRunning());
        Logger.d(TAG, "stopTripGlasses: glasses is connected: " + Glasses.getInstance().isConnectedAndReady());

        // launch pop up with timeout
        waitForTripStoppedByGlasses();

        // When the glasses are not connected and ready, no command is sent and only the wait
        // pop-up's timeout ends the wait.
        if(Glasses.getInstance().isConnectedAndReady()) {
            Logger.d(TAG, "stopTripGlasses: glasses connected");
            boolean isStreamingEnabled = ProfileManager.getInstance(mActivity).getProfileConfiguration().isStreamingEnabled(mActivity);
            // Profile status is captured here so the callback can check the mute permission
            // without reading the profile again.
            String profileStatus = ProfileManager.getInstance(mActivity).getProfile().getProfileStatus();
            boolean isDebug = ProfileManager.getInstance(mActivity).getProfileConfiguration().isDebug();
            Glasses.getInstance().stopRide(isDebug, isStreamingEnabled, (status) -> {
                // Force alarm mute state to false
                if (FeaturePermissionLoader.getInstance().isMuteDrowsinessAlertAllowed(profileStatus)) {
                    Logger.d(TAG, "stopTripGlasses: force unmute");
                    Glasses.getInstance().streetlabUnmuteAlarm();
                }

                // Check stop trip return is "accepted"
                if (status[0] == 0 || status[0] == 2) {
                    // Only a first status byte of 0 or 2 counts as accepted. Any other value logs
                    // the whole status array in hex, and the trip is not handed on.
                    TripController.getInstance(mActivity).onTripStoppedByGlasses();
                } else {
                    Logger.e(LogEnum.E1001, TAG, "stopTripGlasses: given status is " + Converters.getHexValue(status));
                }
            });
        }
    }

    /**
     * Displays a pop up waiting for stop trip sent back from glasses
     */
    private void waitForTripStoppedByGlasses() {
        WaitAlertDialog popup = new WaitAlertDialog();
        popup.setCancelable(false);
        popup.setWaitReason(mActivity.getString(R.string.trip_wait_stop));
        // On timeout the pop-up is dismissed by its tag and a short error toast is shown.
        PopUpManager.getInstance(mActivity).show(popup, "POP_UP_TAG_WAIT_TRIP_STOP", (result) -> {
            PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_TRIP_STOP");
            Toast.makeText(mActivity, R.string.trip_stop_error, Toast.LENGTH_SHORT).show();
        }, TIMEOUT_TRIP_STOP, false);
    }

}
