/*
 * Singleton controller that moves the home activity between the account page and the account
 * edition page. It remembers which page is shown so the back button can go from the edition page
 * back to the account page, and from the account page out to the dashboard. getInstance builds the
 * instance once and points it at the newest activity on later calls. onAttach marks it active and
 * opens the account page, onDetach drops the activity, and onDestroy clears the singleton so the
 * next getInstance starts fresh.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.fragments.account.MyAccountEditionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.account.MyAccountPage;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class UserAccountController extends BaseController implements IController {
    private static final String TAG = "UserAccountController";
    /**
     * Only the two goTo methods set this, so onBackPressed needs one of them to have run first;
     * onAttach does that through goToAccountPage.
     */
    private State mState;
    private enum State {
        MAIN_PAGE, EDIT_PAGE;
    }

    private static UserAccountController sInstance;

    public static UserAccountController getInstance(HomeActivity mActivity) {

        if (sInstance == null) {
            sInstance = new UserAccountController(mActivity);
        } else {
            // A later call keeps the page state but rebinds the activity, which onDetach sets to
            // null.
            sInstance.mActivity = mActivity;
        }
        return sInstance;
    }

    private UserAccountController(HomeActivity activity) {
        super(activity);
    }


    /*
     ******************************************************
     *                  LIFECYCLE
     ******************************************************
     */

    @Override
    public void onDestroy() {
        // Clearing the static reference makes the next getInstance build a new controller with no
        // page state.
        sInstance = null;
    }

    @Override
    public void onAttach() {
        mIsActive = true;
        goToAccountPage();
    }

    @Override
    public void onDetach() {
        mActivity = null;
        mIsActive = false;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /*
     ******************************************************
     *                   CALLBACK
     ******************************************************
     */

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        // Back from the account page leaves for the dashboard; back from the edition page resets
        // the state and opens a new account page.
        if (mState.equals(State.MAIN_PAGE)) {
            mActivity.goToDashboard();
        } else if (mState.equals(State.EDIT_PAGE)){
            mState = State.MAIN_PAGE;
            mActivity.navigateTo(new MyAccountPage());
        }
        return false;
    }

    @Override
    public void onGlassesDisconnected() {

    }

    public void goToAccountEditionPage() {
        mState = State.EDIT_PAGE;
        mActivity.navigateTo(new MyAccountEditionPage());
    }

    public void goToAccountPage() {
        mState = State.MAIN_PAGE;
        mActivity.navigateTo(new MyAccountPage());
    }
}
