/*
 * Finishes a trip that has ended. When run, it dismisses the stop-wait pop-up, may offer a
 * feedback prompt, marks the glasses trip state stopped, stops the reminder and GPS tracking,
 * stamps the arrival time and adds a final trip point. It then shows one end-of-trip pop-up,
 * picked from the stop-reason byte or the connection-lost flag, and opens the statistics page.
 * Every pop-up goes through displayEndOfTripPopUp, which fills the Bundle and shows an
 * EndOfTripPopUp via PopUpManager. If the state is already TRIP_STOPPED, execution stops before
 * any of this, so a repeated call does nothing.
 */
package com.tallarix.ellcie_mobile_app_driver.tripStrategy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.model.UrlsLoader;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.EndOfTripPopUp;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.EndOfTripListener;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class TripStoppedStrategy implements TripStrategy {

    /**
     * Stop-reason byte from the first constructor. It stays null when the connection-state
     * constructor is used, which sends execute() to the connection-lost or mascot branch.
     */
    private Byte mStopReason;
    /**
     * Read only when mStopReason is null; true selects the lost-connection pop-up instead of the
     * mascot.
     */
    private boolean mConnectionLost = false;
    private HomeActivity mActivity;

    private static final String TAG = "TripStoppedStrategy";
    /**
     * Request code passed to startActivityForResult when the feedback URL is opened.
     */
    private static final int REQUEST_WEB_FEEDBACK = 100;

    public TripStoppedStrategy(HomeActivity ctx, Byte reason) {
        mStopReason = reason;
        mActivity = ctx;
    }

    /**
     * Used when the trip ended without a stop-reason byte; passing false leads execute() to the
     * plain mascot path.
     */
    public TripStoppedStrategy(HomeActivity ctx, boolean connectionStateError) {
        mConnectionLost = connectionStateError;
        mActivity = ctx;
    }

    @Override
    public void execute() {

        Logger.d(TAG, "execute()");
        Logger.d(TAG, ""+mStopReason);

        // TRIP_STOPPING means the wait pop-up from the stopping step may be on screen, so it is
        // dismissed by its tag. TRIP_STOPPED returns before any side effect. Any other state
        // continues without dismissing anything.
        if (Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STOPPING)) {
            Logger.i(LogEnum.I1004, TAG);
            //Dismiss wait pop pop if trip was stopped from Glasses or because of error
            PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_TRIP_STOP");
        } else if (Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STOPPED)){
            return;
        }


        //Check if we should display feedback pop up
        checkFeedback();

        //Update trip state before manent pop up
        Glasses.getInstance().setTripState(Glasses.TripState.TRIP_STOPPED);

        // Reminder and GPS tracking are stopped in every path that passes the state guard,
        // whatever the stop reason.
        TripsManager.getInstance(mActivity).stopReminder();
        TripController.getInstance(mActivity).stopGpsTracking();
        //Do trip ending work
        TripStatistics stats = TripsManager.getInstance(mActivity).getTripStatistics();
        // The arrival time must be set before addStopTripPoint, which reads it back as the time of
        // the final point.
        stats.setArrivalTimestamp(System.currentTimeMillis());
        addStopTripPoint(stats);

        // The stop reason is checked first, then the connection flag, and otherwise the mascot is
        // shown. Every branch calls showStatistics after queuing its pop-up.
        if (mStopReason != null) {
            // The Byte is unboxed and compared as a signed byte. Codes 0, 1 and 2 show the risk
            // mascot, and 1 and 2 also log an error entry. Codes -93 to -96 show error pop-ups
            // that have a "why" action, with -95 and -96 sharing the calibration pop-up.
            switch (mStopReason) {
                case 0:
                    //Base case
                    Logger.i(LogEnum.I1005, TAG);
                    displayMascot(stats);
                    // go to stats page
                    showStatistics(stats);
                    break;
                case -93:
                    displaySensorError();
                    showStatistics(stats);
                    break;
                case -96:
                    Logger.e(LogEnum.E1009, TAG);
                    displayCalibrationError();
                    showStatistics(stats);
                    break;
                case -95:
                    Logger.e(LogEnum.E1010, TAG);
                    displayCalibrationError();
                    showStatistics(stats);
                    break;
                case -94:
                    displayRecalibrationTimeout();
                    showStatistics(stats);
                    Logger.e(LogEnum.E1013, TAG);
                    break;
                case 1:
                    Logger.e(LogEnum.E1015, TAG);
                    displayMascot(stats);
                    showStatistics(stats);
                    break;
                case 2:
                    Logger.e(LogEnum.E1016, TAG);
                    displayMascot(stats);
                    showStatistics(stats);
                    break;
                default:
                    // Unknown codes are logged in hex form before the generic error pop-up is
                    // shown.
                    Logger.e(LogEnum.E1017, TAG, Converters.getHexValue(mStopReason.byteValue()));
                    displayDefaultError();
                    showStatistics(stats);
                    break;
            }
        } else if (mConnectionLost) {
            displayLostConnection();
            showStatistics(stats);
        } else {
            displayMascot(stats);
            showStatistics(stats);
        }
    }

    public void onDestroy() {

    }

    private void addStopTripPoint(TripStatistics stats) {
        // The final point pairs the arrival timestamp with the arrival risk, so it mirrors the
        // values stored on the statistics.
        stats.addTripPoint(stats.getArrivalTimestamp(), stats.getArrivalRisk());
    }

    private void showStatistics(TripStatistics stats) {
        // go to stats page
        TripController.getInstance(mActivity).showStatistics(stats);
    }

    /**
     * The prompt appears only when the profile status allows feedback and a feedback URL is
     * available. "Yes" opens the form and "no" does nothing.
     */
    private void checkFeedback() {
        Logger.d(TAG, "checkFeedback()");
        Profile profile = ProfileManager.getInstance(mActivity).getProfile();
        if (FeaturePermissionLoader.getInstance().isFeedbackAllowed(profile.getProfileStatus())) {
            if(UrlsLoader.getInstance().feedbackUrlAvailable()) {
                YesNoDialog popup = new YesNoDialog();
                popup.setText(mActivity.getString(R.string.ask_user_feedback_trip));
                popup.setPositiveButton(mActivity.getString(R.string.yes), (result) -> {
                    Logger.d(TAG, "checkFeedback: ok, go to google form");
                    goToFeedbackForm();
                });
                popup.setNegativeButton(mActivity.getString(R.string.no), (result) -> {
                });
                PopUpManager.getInstance(mActivity).show(popup, "popup_ask_feedback");
            }
        }
    }

    /**
     * "tripStopReasonNeeded" is true only when the caller passes true and the profile status
     * allows stop reasons. For example, the mascot and lost-connection pop-ups pass false, so the
     * flag is false for any profile. The reason byte is added only when present, and a null
     * why-listener leaves none set.
     */
    private void displayEndOfTripPopUp(Bundle args, EndOfTripListener onClickListener, EndOfTripListener onClickWhyListener, boolean isReasonNeeded) {

        Profile profile = ProfileManager.getInstance(mActivity).getProfile();
        args.putBoolean("tripStopReasonNeeded", FeaturePermissionLoader.getInstance().isTripStopReasonAllowed(profile.getProfileStatus()) && isReasonNeeded);
        if(mStopReason != null) {
            args.putByte("tripStopReason", mStopReason);
        }

        EndOfTripPopUp popup = new EndOfTripPopUp();
        popup.setActivity(mActivity);
        popup.setCancelable(true);
        popup.setCloseListener(onClickListener);
        if(onClickWhyListener != null) {
            popup.setWhyListener(onClickWhyListener);
        }
        popup.setArguments(args);
        PopUpManager.getInstance(mActivity).show(popup, "popup_mascot_end_trip");
    }

    private void displayCalibrationError() {
        Logger.d(TAG, "displayRecalibrationTimeout()");
        Bundle args = new Bundle();
        args.putInt("type", EndOfTripPopUp.Type.CalibrationError.ordinal());
        // Closing the pop-up only calls forceShowNextDialog on PopUpManager. The why action does
        // the same and then opens the malfunction page.
        displayEndOfTripPopUp(args, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
        }, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
            TripController.getInstance(mActivity).showMalfunctionPage();
        }, true);
    }

    private void displaySensorError() {
        Logger.d(TAG, "displaySensorError()");
        Bundle args = new Bundle();
        args.putInt("type", EndOfTripPopUp.Type.SensorError.ordinal());
        displayEndOfTripPopUp(args, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
        } , () -> {
            // Unlike the other error pop-ups, the sensor-error why action force-shuts down the
            // glasses and navigates to the dashboard.
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
            mActivity.forceShutdownGlasses();
            mActivity.navigateTo(new DashboardPage());
        }, true);
    }

    private void displayDefaultError() {
        Logger.d(TAG, "displayDefaultError()");
        Bundle args = new Bundle();
        args.putInt("type", EndOfTripPopUp.Type.DefaultError.ordinal());
        displayEndOfTripPopUp(args, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
        }, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
            TripController.getInstance(mActivity).showMalfunctionPage();
        }, true);
    }

    private void displayLostConnection() {
        Logger.d(TAG, "displayLostConnection()");
        Bundle args = new Bundle();
        args.putInt("type", EndOfTripPopUp.Type.LostConnection.ordinal());
        // No why action and false for isReasonNeeded, so this pop-up never requests a stop reason.
        displayEndOfTripPopUp(args, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
        }, null, false);
    }

    private void displayRecalibrationTimeout() {
        Logger.d(TAG, "displayRecalibrationTimeout()");
        Bundle args = new Bundle();
        args.putInt("type", EndOfTripPopUp.Type.RecalibrationError.ordinal());
        displayEndOfTripPopUp(args, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
        }, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
            TripController.getInstance(mActivity).showMalfunctionPage();
        }, true);
    }

    private void displayMascot(TripStatistics stats) {
        Logger.d(TAG, "displayMascot()");
        Bundle args = new Bundle();
        // Check which type of mascot must be chosen
        if (stats.getMaxRisk() <= 3) {
            args.putInt("type", EndOfTripPopUp.Type.GoodJob.ordinal());
        } else if (stats.getMaxRisk() == 4) {
            args.putInt("type", EndOfTripPopUp.Type.WellDone.ordinal());
        } else {
            args.putInt("type", EndOfTripPopUp.Type.Phew.ordinal());
        }
        displayEndOfTripPopUp(args, () -> {
            PopUpManager.getInstance(mActivity).forceShowNextDialog();
        }, null, false);
    }

    private void goToFeedbackForm() {
        TripStatistics tripStatistics = TripsManager.getInstance(mActivity).getTripStatistics();
        ProfileManager.getInstance(mActivity).getProfile();
        // A null email becomes an empty string, so buildFeedbackUrl always receives a non-null
        // email. The departure timestamp is passed as its decimal string.
        String driverEmail = FirebaseAuthHelper.getInstance(mActivity).getCurrentUser().getEmail();
        if(driverEmail == null) {
            driverEmail = "";
        }
        String fullUrl = UrlsLoader.getInstance().buildFeedbackUrl(
                driverEmail,
                String.valueOf(tripStatistics.getDepartureTimestamp()));

        // A null URL means nothing is opened. Otherwise the URL is launched with ACTION_VIEW for a
        // handler such as a browser.
        if(fullUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
            mActivity.startActivityForResult(intent, REQUEST_WEB_FEEDBACK);
        }
    }

}
