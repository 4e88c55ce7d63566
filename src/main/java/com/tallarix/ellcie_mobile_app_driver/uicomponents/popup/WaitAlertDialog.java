/*
 * Shows a waiting message, set through setWaitReason, with a help button that starts hidden.
 * showHelpButton reveals the button, sets its label and wires its click to the given callback, but
 * only once the dialog's views exist; called earlier, it does nothing. Nothing in this class
 * dismisses the dialog or calls PopUpManager.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

public class WaitAlertDialog extends EllciePopup {
    public static final String POPUP_TAG = "WaitAlertDialog";

    private AppCompatTextView mReasonTextView;
    /**
     * This field is read only in onCreateDialog, so a reason set after creation does not change
     * the text already shown.
     */
    private String mWaitReason;
    private Button mHelpButton;
    private EllcieCallbackGetBoolean mCallbackButtonHelp;

    public WaitAlertDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_alert_wait, null);

        // DIALOG WAIT ALERT
        mReasonTextView = (AppCompatTextView) dialogView.findViewById(R.id.reason_text_dialog_wait);
        mReasonTextView.setText(mWaitReason);

        mHelpButton = (Button) dialogView.findViewById(R.id.dialog_wait_alert_help_button);
        // The button is hidden on every build, so a dialog rebuilt after showHelpButton loses the
        // button until showHelpButton is called again.
        mHelpButton.setVisibility(View.GONE);

        builder.setView(dialogView);
        return builder.create();
    }

    public void setWaitReason(@NonNull String reason) {
        mWaitReason = reason;
    }

    public void showHelpButton(String message, EllcieCallbackGetBoolean cb) {
        if(mHelpButton != null) {
            mHelpButton.setVisibility(View.VISIBLE);
            mHelpButton.setText(message);
            mHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback always receives true. Each call to showHelpButton replaces the
                    // previous click listener, so only the latest callback fires.
                    cb.done(true);
                }
            });
        }
    }
}
