/*
 * Singleton controller for the contact-support screen. Attaching marks it active, resets its state
 * to the main page and shows a new ContactSupportPage, and back from that state sends the activity
 * to the dashboard. Detaching clears the active flag and the activity reference, and onDestroy
 * drops the singleton so the next getInstance builds a fresh controller.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.ContactSupportPage;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class ContactSupportController extends BaseController implements IController {

    private static final String TAG = "ContactSupportControl";


    private static ContactSupportController sInstance = null;
    private State mState;


    /**
     * Reuses the existing instance and rebinds it to the given activity, which restores the
     * reference that onDetach cleared.
     */
    public static ContactSupportController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new ContactSupportController(activity);
        } else {
            sInstance.mActivity = activity;
        }
        return sInstance;
    }


    private ContactSupportController(HomeActivity activity) {
        super(activity);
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
        sInstance = null;
    }


    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        mIsActive = true;
        // onBackPressed reads this state, so it needs onAttach to have run first; before that
        // mState is null.
        mState = State.MAIN_PAGE;
        navigateTo(new ContactSupportPage());
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach()");
        mIsActive = false;
        mActivity = null;
        mState = State.MAIN_PAGE;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public boolean onBackPressed() {
        if (mState.equals(State.MAIN_PAGE)) {
            mActivity.goToDashboard();
        }
        // False whatever the state.
        return false;
    }

    @Override
    public void onGlassesDisconnected() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}


    private enum State {
        MAIN_PAGE,
    }
}
