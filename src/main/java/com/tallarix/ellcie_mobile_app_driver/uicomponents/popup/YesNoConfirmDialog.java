/*
 * Shows a confirm popup from the dialog_change_glasses layout, with a caller-set message and yes
 * and no buttons that each call a callback with true and then ask PopUpManager for its next
 * dialog. setCallbackYesNo must run before the dialog is created or cancelled, because both
 * callbacks are used here without null checks. Cancelling reports to the no callback while the
 * fragment is cancelable.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

public class YesNoConfirmDialog extends EllciePopup {

    private EllcieCallbackGetBoolean    mCbYes;
    /**
     * Called with true both by the no button and on cancel, so only which callback fires, not the
     * value, tells yes from no.
     */
    private EllcieCallbackGetBoolean    mCbNo;
    /**
     * Read once in onCreateDialog, so setText must come before the dialog is built.
     */
    private String                      mText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null root; the builder's setView hosts the view.
        final View popUpView = inflater.inflate(R.layout.dialog_change_glasses, null);

        View continueButton = popUpView.findViewById(R.id.button_yes_change_glasses);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCbYes.done(true);
                // Runs after the callback, so the callback's effects happen before PopUpManager
                // moves to its next dialog.
                PopUpManager.getInstance(mActivity).forceShowNextDialog();

            }
        });

        TextView    textView = (TextView)popUpView.findViewById(R.id.reason_text_dialog_permission);
        textView.setText(mText);

        View    declineButton = popUpView.findViewById(R.id.button_no_change_glasses);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCbNo.done(true);
                PopUpManager.getInstance(mActivity).forceShowNextDialog();

            }
        });

        builder.setView(popUpView);
        // Back press or an outside touch then cancels, which goes through onCancel below.
        builder.setCancelable(true);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This is the DialogFragment flag, separate from the builder's setCancelable(true); when
        // it is false no callback fires on cancel.
        if (isCancelable()) {
            mCbNo.done(true);
        }
        super.onCancel(dialog);
    }

    /**
     * Set the user callback YES/NO
     *
     * @param cbYes     The callback called when yes
     * @param cbNo      The callback called when no
     */
    public void    setCallbackYesNo(@NonNull    EllcieCallbackGetBoolean cbYes,
                                    @NonNull    EllcieCallbackGetBoolean cbNo) {
        mCbYes = cbYes;
        mCbNo = cbNo;
    }

    /**
     * Set the text of the dialog
     *
     * @param text      The text to display
     */
    public void    setText(String text) {
        mText = text;
    }
}
