/*
 * Shows a message with one OK button. setReason sets the message. setOkButton sets an optional
 * callback, and its three-argument form also sets a custom label and a blocking flag. These
 * setters only store values and never touch views, so they take effect only when called before
 * onCreateDialog runs.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

public class OkDialog extends EllciePopup {
    private String mText;
    /**
     * A null or empty label keeps the button text defined in the layout.
     */
    private String mOkButtonText = "";
    /**
     * When true, pressing OK still runs the callback but does not ask PopUpManager for the next
     * dialog.
     */
    private boolean mBlockingPopUp = false;
    private EllcieCallbackGetBoolean mCbOk;

    public OkDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_alert_ok, null);

        TextView reasonTextView = (TextView) dialogView.findViewById(R.id.reason_text_ok);
        reasonTextView.setText(mText);

        Button okButton = (Button) dialogView.findViewById(R.id.ok_button_dialog);
        if (mOkButtonText != null && !mOkButtonText.equals("")) {
            okButton.setText(mOkButtonText);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional here and always receives true.
                if(mCbOk != null) mCbOk.done(true);
                if(!mBlockingPopUp) PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling counts as an acknowledgement: it reports true to the callback just as the OK
        // button does, but skips the PopUpManager step.
        if(isCancelable() && mCbOk != null) {
            mCbOk.done(true);
        }

        super.onCancel(dialog);
    }

    public void setReason(String reason) {
        mText = reason;
    }

    public void setOkButton(EllcieCallbackGetBoolean cb) {
        mCbOk = cb;
    }

    /**
     * Example: setOkButton("Retry", true, cb) relabels the button. Each press then calls
     * cb.done(true) and leaves PopUpManager untouched.
     */
    public void setOkButton(String text, boolean blocking,
                            EllcieCallbackGetBoolean cb) {
        mOkButtonText = text;
        mCbOk = cb;
        mBlockingPopUp = blocking;
    }
}
