/*
 * Email-verification screen for the signed-in Firebase user. It shows that user's address and
 * forwards the resend, check and back actions to MailCheckingController. The check result comes
 * back through an EllcieCallbackGetBoolean, and only a false result is handled here, with a toast.
 * onResume hands control to the controller whenever no user is signed in.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.controllers.MailCheckingController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class MailVerificationPage extends BaseFragment {

    private static final String TAG = "MailVerificationPage";

    private MyButton mButtonResendMail;
    private LinearLayout mBackButtonContainer;
    private MyButton buttonValidation;

    public MailVerificationPage() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_mail_verification_page, container, false);

        // With no current user, the bare layout is returned without an address or any listeners,
        // so its buttons do nothing. onResume, which runs afterwards, then reports the
        // unauthenticated state.
        if (FirebaseAuthHelper.getInstance(getHomeActivity()).getCurrentUser() == null) return view;

        String mail = FirebaseAuthHelper.getInstance(getHomeActivity()).getCurrentUser().getEmail();
        Logger.d(TAG, "onCreateView: mail: " + mail);

        TextView textViewEmail = (TextView) view.findViewById(R.id.mail_verification_section_addressmail);
        textViewEmail.setText(mail);

        mButtonResendMail = (MyButton) view.findViewById(R.id.button_resend_mail);
        mButtonResendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailCheckingController.getInstance(getHomeActivity()).onResendMailByUser();
            }
        });

        buttonValidation = (MyButton) view.findViewById(R.id.button_validation_verification_page);
        buttonValidation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs through the controller and reports back through done. A false
                // value shows the not-verified message as a long toast; a true value triggers
                // nothing in this fragment.
                MailCheckingController.getInstance(getHomeActivity()).onCheckMailByUser(new EllcieCallbackGetBoolean() {
                    @Override
                    public void done(boolean isTaskSucessfull) {
                        if(!isTaskSucessfull){
                            Toast.makeText(getHomeActivity(), getString(R.string.mail_not_verified_toast_message), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        mBackButtonContainer = (LinearLayout) view.findViewById(R.id.back_confirm_mail_linearlayout);
        mBackButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailCheckingController.getInstance(getHomeActivity()).onBackPressedByUser();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only at creation, so a user who is no longer signed in when
        // the screen returns is also reported to the controller.
        if (FirebaseAuthHelper.getInstance(getHomeActivity()).getCurrentUser() == null) {
            MailCheckingController.getInstance(getHomeActivity()).onUserUnauthenticated();
        }

    }
}
