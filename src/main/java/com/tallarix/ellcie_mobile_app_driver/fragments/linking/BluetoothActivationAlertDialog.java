/*
 * Shows a dialog that asks the system to enable Bluetooth when the user accepts.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.tallarix.ellcie_mobile_app_driver.R;

/**
 * Reminds the user that the glasses need Bluetooth, and offers to turn it on.
 */
public class BluetoothActivationAlertDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button fires ACTION_REQUEST_ENABLE, so the system asks the user to turn
        // Bluetooth on; the null listener on Cancel just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.trouble_bluetooth)
                .setPositiveButton(R.string.enable, (dialog, which) ->
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
