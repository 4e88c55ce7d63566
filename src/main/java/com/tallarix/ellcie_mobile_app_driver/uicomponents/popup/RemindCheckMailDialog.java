/*
 * Shows a layout-defined reminder with a checkbox and one button. When the box is checked on
 * press, FirebaseAuthHelper is asked whether the email is verified. Only a false answer triggers
 * sending a verification email and showing a toast. PopUpManager is told to show its next dialog
 * whatever the checkbox state or the answer. show is overridden to commit its fragment transaction
 * while allowing state loss.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyCheckBox;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class RemindCheckMailDialog extends EllciePopup {

    private MyCheckBox mCheckBoxResendMail;

    public RemindCheckMailDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_mail_check_remind, null);

        mCheckBoxResendMail = (MyCheckBox) dialogView.findViewById(R.id.check_box_resend_mail);

        dialogView.findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the box unchecked, the button only moves on to the next dialog.
                if (mCheckBoxResendMail.isChecked()) {
                    // The answer arrives through a callback. The PopUpManager call below runs
                    // regardless of that answer, so the resend does not hold up the next dialog.
                    FirebaseAuthHelper.getInstance(mActivity).isEmailVerified(new EllcieCallbackGetBoolean() {
                        @Override
                        public void done(boolean verified) {
                            if (!verified) {
                                FirebaseAuthHelper.getInstance(mActivity).sendEmailVerification(mActivity);
                                Toast.makeText(mActivity, getString(R.string.remind_check_mail_resend_mail_toast_message), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Logger.d("Exception", e.getLocalizedMessage());
        }
    }
}
