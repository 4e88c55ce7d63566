/*
 * Drives profile entry for a signed-in user. On attach it goes straight to mail checking if the
 * stored profile is already complete; otherwise it shows the data form and hides the menu and
 * action bar. On submit, the entered fields are copied onto the managed profile, stored default
 * settings are applied, the whole profile is pushed, and the email verification result picks the
 * next controller: scan when verified, mail checking otherwise. It can also read the device phone
 * number, requesting the phone-state permission first when needed.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.DataFormPage;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class DataFormController extends BaseController {

    private static final String TAG = "DataFormController";


    private static DataFormController sInstance = null;
    private static final int MULTIPLE_PERMISSIONS_REQUEST = 8000;
    private EllcieCallbackGetString mCbPhoneNumber;


    /**
     * Same singleton pattern as the other controllers; a later call only rebinds the activity.
     */
    public static DataFormController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new DataFormController(activity);
        } else {
            sInstance.mActivity = activity;
        }
        return sInstance;
    }


    private DataFormController(HomeActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = null;
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {
        // Clears the activity reference and the singleton; a later getInstance creates a new
        // controller bound to the activity passed in.
        mActivity = null;
        sInstance = null;
    }

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        // This branch returns before the active flag is set, so isAttached stays false when the
        // controller hands over.
        if (ProfileManager.getInstance(mActivity).isProfileComplete()) {
            mActivity.callNextController(MailCheckingController.getInstance(mActivity));
            return;
        }
        Logger.i(LogEnum.IU002, TAG);
        mIsActive = true;
        navigateTo(new DataFormPage());
        mActivity.hideMenu();
        mActivity.hideSupportActionBar();
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach()");
        mIsActive = false;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public boolean onBackPressed() {
        // Detaches this controller and signs the user out; back never moves within the form.
        onDetach();
        mActivity.signOutByUser();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onGlassesDisconnected() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionManager.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }


    /**
     * Delivers the number through cbPhone: at once when the phone-state permission is already
     * granted, otherwise once the permission request answers, with null when it is refused. The
     * granted path gives whatever getPhoneNumber returns, which may be empty, or null if
     * TelephonyManager has no number, so callers must handle both.
     */
    public void checkPhoneNumberIsAccessible(@NonNull final EllcieCallbackGetString cbPhone) {
        Logger.d(TAG, "checkPhoneNumberIsAccessible()");
        if (PermissionManager.getInstance().checkPhoneStateAccessPermission(mActivity) == false) {
            PermissionManager.getInstance().requestPhoneStateAccessPermission(mActivity, new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean allowed) {
                    if (allowed) {
                        // getPhoneNumber checks the permission again, so the number is read only
                        // if the grant holds at that moment.
                        cbPhone.done(getPhoneNumber());
                        Logger.d(TAG, "checkPhoneNumberIsAccessible: yes");
                    } else {
                        cbPhone.done(null);
                        Logger.d(TAG, "checkPhoneNumberIsAccessible: no");
                    }
                }
            });
        } else {
            cbPhone.done(getPhoneNumber());
        }
    }


    @SuppressLint("MissingPermission")
    private String getPhoneNumber() {
        // Stays empty, not null, when the permission is missing at call time.
        String phone = "";
        if (PermissionManager.getInstance().checkPhoneStateAccessPermission(mActivity)) {
            TelephonyManager tMgr =(TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            phone = tMgr.getLine1Number();
            Logger.d(TAG, "phone number is: " + phone);
        }
        return phone;
    }



    public void dataFormCompleted(Profile profile) {
        // Copies field by field onto the managed profile instead of replacing it, so fields the
        // form does not carry, such as the configuration, are kept.
        final Profile settingProfile = ProfileManager.getInstance(mActivity).getProfile();
        settingProfile.setFirstName(profile.getFirstName());

        settingProfile.setLastName(profile.getLastName());
        settingProfile.setGender(profile.getGender());

        settingProfile.setBirthDay(profile.getBirthDay());
        settingProfile.setCountry(profile.getCountry());
        settingProfile.setAddress(profile.getAddress());
        settingProfile.setPostCode(profile.getPostCode());
        settingProfile.setCellPhone(profile.getCellPhone());
        settingProfile.setCity(profile.getCity());
        settingProfile.setCguTimestamp(profile.getCguTimestamp());
        // Runs before the push so the defaults are part of the uploaded profile.
        setDefaultUserConfig(settingProfile);
        ProfileManager.getInstance(mActivity).pushProfileEntirely();
        Logger.i(LogEnum.IU003, TAG);
        // The next controller is chosen in the callback, after pushProfileEntirely has returned;
        // only the verification result decides between scan and mail checking.
        FirebaseAuthHelper.getInstance(mActivity).isEmailVerified(new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean isVerified) {
                if (isVerified)  {
                    Logger.i(LogEnum.IU004, TAG);
                    mActivity.callNextController(ScanController.getInstance(mActivity));
                } else {
                    Logger.w(LogEnum.WU001, TAG);
                    mActivity.callNextController(MailCheckingController.getInstance(mActivity));
                }
            }
        });
    }

    /**
     * Overwrites six settings of the profile's configuration in place with the stored defaults;
     * when no defaults are stored, the configuration is left as it was and only a warning is
     * logged. It relies on getConfiguration returning an object.
     */
    private void setDefaultUserConfig(Profile profile) {
        Logger.d(TAG, "setDefaultUserConfig()");
        Configuration conf = profile.getConfiguration();
        Configuration cDefault = SharedPreferencesController.getInstance().getDefaultUserConfiguration(mActivity);
        if (cDefault != null) {
            Logger.d(TAG, "setDefaultUserConfig: default user config loaded");
            conf.setRemindTripBreak(cDefault.getRemindTripBreak());
            conf.setAlertSms(cDefault.isAlertSms());
            conf.setSilentMode(cDefault.isSilentMode());
            conf.setBatteryLevelThreshold(cDefault.getBatteryLevelThreshold());
            conf.setAlertPhoneForgetSms(cDefault.isAlertPhoneForgetSms());
            conf.setAlertPhoneForgetGlasses(cDefault.isAlertPhoneForgetGlasses());
        } else {
            Logger.w(TAG, "setDefaultUserConfig: default user config doesn't stored");
        }
    }

    /**
     * Public wrapper that runs the same detach and sign-out as onBackPressed.
     */
    public void onBackPressedByUser() {
        onBackPressed();
    }
}
