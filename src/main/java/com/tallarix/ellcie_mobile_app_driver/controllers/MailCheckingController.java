/*
 * Gates the app on email verification. When attached, it asks FirebaseAuthHelper whether the
 * signed-in user's email is verified, then either hands over to ScanController or shows
 * MailVerificationPage. From that page, user actions can resend the mail, re-check verification,
 * or go back, which signs out, resets the profile and returns to InitController. One shared
 * instance is kept: getInstance rebinds it to the current HomeActivity, and onDestroy clears it.
 * mIsActive is set in onAttach and cleared in onDetach, and it stops late asynchronous answers
 * from navigating once the controller is detached.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.MailVerificationPage;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class MailCheckingController extends BaseController implements IController {

    private static final String TAG = "MailCheckCtrl";
    /**
     * Shared instance, created lazily by getInstance and set back to null by onDestroy.
     */
    private static MailCheckingController sInstance = null;

    /**
     * Builds the instance only on the first call, but stores the given activity on every call, so
     * later work uses the most recent HomeActivity rather than the one passed at construction.
     */
    public static MailCheckingController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new MailCheckingController(activity);
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    private MailCheckingController(HomeActivity activity) {
        super(activity);
    }

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        Logger.i(LogEnum.IM001, TAG);
        mIsActive = true;
        // The answer comes back through a callback, which is why mIsActive is set before the
        // request is made.
        FirebaseAuthHelper.getInstance(mActivity).isEmailVerified(new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean isVerified) {
                Logger.d(TAG, "onAttach: done: verified ? " + isVerified);
                // Drops the result if onDetach ran while the check was pending, so a controller
                // that is no longer shown does not navigate.
                if (!mIsActive) {
                    return;
                }
                if (isVerified) {
                    Logger.i(LogEnum.IM002, TAG);
                    mActivity.callNextController(ScanController.getInstance(mActivity));
                } else {
                    Logger.i(LogEnum.IM003, TAG);
                    navigateTo(new MailVerificationPage());
                }
            }
        });
    }

    @Override
    public void onDetach() {
        mIsActive = false;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    /**
     * Sends only when the network is available, and shows the network popup otherwise. The toast
     * appears right after the send call returns, without waiting for any result.
     */
    public void onResendMailByUser() {
        if (NetworkManager.networkIsAvailable(mActivity)) {
            Logger.w(LogEnum.WU002, TAG, FirebaseAuthHelper.getInstance(mActivity).getCurrentUser().getEmail());
            FirebaseAuthHelper.getInstance(mActivity).sendEmailVerification(mActivity);

            Toast.makeText(mActivity, mActivity.getString(R.string.remind_check_mail_resend_mail_toast_message),
                    Toast.LENGTH_LONG).show();
        } else {
            showPopupNetworkRequired();
        }
    }

    /**
     * The caller's listener gets the result before the mIsActive check, so it hears the answer
     * even after a detach; only navigation is skipped in that case.
     */
    public void onCheckMailByUser(final EllcieCallbackGetBoolean isVerifiedListener) {
        Logger.d(TAG, "onCheckMailByUser()");
        if (NetworkManager.networkIsAvailable(mActivity)) {
            final EllcieCallbackGetBoolean cbMailIsVerified = isVerifiedListener;
            FirebaseAuthHelper.getInstance(mActivity).isEmailVerified(new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean isVerified) {
                    Logger.d(TAG, "onCheckMailByUser: done: " + isVerified);
                    cbMailIsVerified.done(isVerified);
                    if (!mIsActive) {
                        return;
                    }
                    // On success, the ID token is refreshed with forceRefresh set to true, through
                    // both the helper's current user and FirebaseAuth's, before control passes to
                    // ScanController.
                    if (isVerified) {
                        // force a refresh of the user's id token
                        FirebaseAuthHelper.getInstance(mActivity).getCurrentUser().getIdToken(true);
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user != null) {
                            user.getIdToken(true);
                        }

                        Logger.i(LogEnum.IU004, TAG);
                        Logger.d(TAG, "email is verified");
                        mActivity.callNextController(ScanController.getInstance(mActivity));
                    } else {
                        Logger.w(LogEnum.WU003, TAG);
                        // nothing happen. User need to check his mailbox and to click on the link that had been
                        // sent to him by mail.
                    }
                }
            });
        } else {
            showPopupNetworkRequired();
        }
    }

    /**
     * Builds a cancelable NetworkRequiredAlertDialog bound to the activity and shows it through
     * PopUpManager under the tag "popup_network_required".
     */
    private void showPopupNetworkRequired() {
        NetworkRequiredAlertDialog dialogFragment = new NetworkRequiredAlertDialog();

        dialogFragment.setCancelable(true);
        dialogFragment.setActivity(mActivity);
        PopUpManager.getInstance(mActivity).show(dialogFragment, "popup_network_required");
    }

    /**
     * Signs out of both the auth and data helpers and hard-resets the profile before returning to
     * InitController, so the next flow starts without the current user's state.
     */
    public void onBackPressedByUser() {
        Logger.d(TAG, "onBackPressedByUser()");
        FirebaseAuthHelper.getInstance(mActivity).signOut(mActivity);
        FirebaseDataHelper.getInstance().signOut();
        ProfileManager.getInstance(mActivity).hardReset();
        mActivity.callNextController(InitController.getInstance(mActivity));
    }

    /**
     * Only hands over to LoginController; no sign-out or profile reset happens here.
     */
    public void onUserUnauthenticated() {
        Logger.d(TAG, "onUserUnauthenticated()");
        mActivity.callNextController(LoginController.getInstance(mActivity));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Clearing the shared instance makes the next getInstance call build a new controller.
     */
    @Override
    public void onDestroy() {
        sInstance = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onGlassesDisconnected() {
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false and does nothing else.
        return false;
    }
}
