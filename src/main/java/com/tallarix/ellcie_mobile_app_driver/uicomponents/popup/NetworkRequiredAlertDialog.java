/*
 * Shows a fixed, layout-defined message with a single button. Pressing the button only asks
 * PopUpManager to show its next dialog. The class takes no callbacks or text from callers.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;

public class NetworkRequiredAlertDialog extends EllciePopup {
    public static final String TAG = "NetRequiredAlrtDialog";

    private MyButton okButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_alert_network_required, null);

        okButton = (MyButton) dialogView.findViewById(R.id.button_ok_network_required);
        // The click handler does not dismiss this dialog itself. Its only action is to hand
        // control to PopUpManager.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }
}
