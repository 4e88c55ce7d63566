/*
 * Asks the user whether to run a firmware update, showing a version string and a release note, and
 * reports the answer as a boolean through a callback. The text can be given before or after the
 * view exists: setOtaInformations stores it in fields, and onCreateDialog copies those fields into
 * the text views it inflates. Yes reports true and No reports false, and each then asks
 * PopUpManager to show the next dialog. Cancelling the dialog also reports false.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class AskOtaDialog extends EllciePopup {
    public static final String TAG = "AskOtaDialog";
    private TextView mFirmwareVersionText;
    private TextView mReleaseNoteText;
    private EllcieCallbackGetBoolean mCbOtaButton;
    /**
     * Empty defaults give onCreateDialog text to set even when setOtaInformations was never
     * called.
     */
    private String mFirmwareVersion = "";
    private String mReleaseNote = "";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_ask_ota, null);
        mFirmwareVersionText = (TextView) dialogLayout.findViewById(R.id.ask_ota_firmware_version);
        mReleaseNoteText = (TextView) dialogLayout.findViewById(R.id.ask_ota_note);
        // Applies values stored by setOtaInformations before the layout was inflated.
        mFirmwareVersionText.setText(mFirmwareVersion);
        mReleaseNoteText.setText(mReleaseNote);

        dialogLayout.findViewById(R.id.ask_ota_yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCbOtaButton != null) {
                            mCbOtaButton.done(true);
                        }
                        // Display the next dialog.
                        PopUpManager.getInstance(mActivity).forceShowNextDialog();
                    }
                });

        dialogLayout.findViewById(R.id.ask_ota_no)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCbOtaButton != null) {
                            mCbOtaButton.done(false);
                        }
                        // Display the next dialog.
                        PopUpManager.getInstance(mActivity).forceShowNextDialog();
                    }
                });

        builder.setView(dialogLayout);

        return builder.create();
    }


    // Set callback for the yes and no buttons.
    public void setCallback(EllcieCallbackGetBoolean cbOtaButton) {
        mCbOtaButton = cbOtaButton;
    }


    // Set the firmware version and release note to display.
    public void setOtaInformations(String firmwareVersion, String releaseNote) {
        Logger.d(TAG, "setOtaInformations()");
        mFirmwareVersion = firmwareVersion;
        mReleaseNote = releaseNote;
        // The text views stay null until onCreateDialog runs, so before that only the fields
        // change and the text is shown once the layout is built.
        if (mFirmwareVersionText != null && mReleaseNoteText != null) {
            mFirmwareVersionText.setText(mFirmwareVersion);
            mReleaseNoteText.setText(mReleaseNote);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel counts as a refusal, so the callback gets false just as with the No button.
        if (mCbOtaButton != null) {
            mCbOtaButton.done(false);
        }
        super.onCancel(dialog);
    }
}
