package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;

/**
 * Tells the driver to take a break, after the driving time that the break reminder allows.
 */
public class PauseAlertDialog extends DialogFragment {

    private static final String STATE_MAXIMAL_TRIP_DURATION = "maximalTripDuration";

    private long mMaximalTripDuration = 0;

    /**
     * @param maximalTripDuration the driving time after which a break is due, in ms; 0 leaves it
     *                            out of the message.
     */
    public void setMaximalTripDuration(long maximalTripDuration) {
        mMaximalTripDuration = maximalTripDuration;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_MAXIMAL_TRIP_DURATION, mMaximalTripDuration);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mMaximalTripDuration = savedInstanceState.getLong(STATE_MAXIMAL_TRIP_DURATION, mMaximalTripDuration);
        }
        String message = getString(R.string.voice_pause_about_trip);
        if (mMaximalTripDuration > 0) {
            message += "\n" + ConvertersApp.convertTimestampToHourMinVerbose(getActivity(), mMaximalTripDuration);
        }
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
