/*
 * Reminds a user whose email is unverified through a popup, at most once every two hours while
 * started. Starting asks FirebaseAuthHelper whether the email is verified; a verified email stops
 * the feature, otherwise a main-thread Handler runs showPopupForVerifiedMail every five minutes.
 * Each run reads the next reminder time kept in SharedPreferencesController and, when it is due,
 * re-checks verification, shows the popup and pushes the next reminder two hours ahead. Stopping
 * removes the pending run and dismisses the popup.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.RemindCheckMailDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class MailVerificationFeature extends Feature {

    private static final String TAG = "MailVerifFeature";

    /**
     * 5 * 60 * 1000 = 300000 ms, the delay between successive runs of the reminder check.
     */
    private static long RECALL_TIME_CHECK_NEXT_TIME_VALUE = 5 * 60 * 1000;

    /** Singleton instance */
    private static MailVerificationFeature sInstance = null;
    private Handler mHandler;


    public static MailVerificationFeature getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new MailVerificationFeature();
        }
        sInstance.setActivity(activity);
        return sInstance;
    }

    private MailVerificationFeature() {
    }


    @Override
    protected void onStartFeature() {
        Logger.d(TAG, "onStartFeature()");

        FirebaseAuthHelper.getInstance(mActivity).isEmailVerified(new EllcieCallbackGetBoolean() {

            @Override
            public void done(boolean mailVerified) {
                if (!mailVerified) {

                    Logger.i(LogEnum.IS003, TAG);

                    Logger.d(TAG, "onStartFeature: mail is not verified");
                    startHandler();
                } else {
                    Logger.d(TAG, "onStartFeature: mail is verified");
                    stop();
                }
            }
        });
    }

    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");

        // mHandler is created only after an unverified result, and the popup can only be shown
        // through it, so a null handler means there is nothing to cancel or dismiss. The tag must
        // match the one used in showPopupRemindCheckMail.
        if (mHandler != null) {
            mHandler.removeCallbacks(showPopupForVerifiedMail);
            PopUpManager.getInstance(mActivity).dismiss("popup_remind_email");
        }
    }

    private void startHandler() {
        // Uses the main looper so the runnable, and the popup it shows, run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(showPopupForVerifiedMail, RECALL_TIME_CHECK_NEXT_TIME_VALUE);
    }

    private void storeTimeOfNextRecall() {
        // Nb ms in 2 hours
        long sTwoHoursNbMs = 60 * 60 * 2 * 1000;
        long nextTime = System.currentTimeMillis() + sTwoHoursNbMs;
        SharedPreferencesController.getInstance().storeVerificationMailNextTime(mActivity, nextTime);
    }

    private void showPopupRemindCheckMail() {
        RemindCheckMailDialog popup = new RemindCheckMailDialog();
        popup.setActivity(mActivity);
        PopUpManager.getInstance(mActivity).show(popup, "popup_remind_email");
    }

    private boolean isTimeToCheckMail() {
        long mailVeriNextTime = SharedPreferencesController.getInstance().getVerificationMailNextTime(mActivity);
        long currentTime = System.currentTimeMillis();

        // A stored 0 is treated as the current time, so with no stored reminder the first check is
        // due at once.
        if (mailVeriNextTime == 0) {
            Logger.d(TAG, "showPopupForVerifiedMail: next is set at 0");
            mailVeriNextTime = currentTime;
        }

        // Due when the stored time is now or in the past. Example: a popup at time T stores T +
        // 7200000; runs at T + 300000, T + 600000 and so on are not due until about the 24th run.
        return (mailVeriNextTime - currentTime) <= 0;
    }
    private Runnable showPopupForVerifiedMail = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "showPopupForVerifiedMail()");
            if (!isStarted()) {
                return;
            }

            // When the two-hour wait has not elapsed, the next check is posted after the usual delay.
            if (isTimeToCheckMail()) {
                Logger.d(TAG, "showPopupForVerifiedMail: time to check if email is verified");
                FirebaseAuthHelper.getInstance(mActivity).isEmailVerified(new EllcieCallbackGetBoolean() {

                    @Override
                    public void done(boolean mailVerified) {
                        if (!mailVerified) {
                            Logger.d(TAG, "showPopupForVerifiedMail: mail not verified");
                            showPopupRemindCheckMail();
                            storeTimeOfNextRecall();

                            // Reposts only while still started, since the verification answer
                            // arrives asynchronously and the feature may have been stopped
                            // meanwhile.
                            if (isStarted()) {
                                mHandler.postDelayed(showPopupForVerifiedMail, RECALL_TIME_CHECK_NEXT_TIME_VALUE);
                            }
                        } else {
                            stop();
                        }
                    }
                });
            } else {
                mHandler.postDelayed(showPopupForVerifiedMail, RECALL_TIME_CHECK_NEXT_TIME_VALUE);
            }
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();
        sInstance = null;
    }
}
