/*
 * Shows the more-information page when attached and returns to the dashboard on back. One shared
 * instance is kept; getInstance rebinds it to the current HomeActivity, and onDestroy clears it.
 * onDetach drops the activity reference and resets the state.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.fragments.moreinfos.MoreInfosPage;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class MoreInfoController extends BaseController implements IController {
    private static final String TAG = "MoreInfoController";

    private static MoreInfoController mInstance = null;

    private State mState = State.MAIN_PAGE;

    /**
     * On the first call the constructor receives the activity. Later calls replace mActivity,
     * which onDetach sets to null, so getInstance must be called again after a detach before the
     * controller is used.
     */
    public static MoreInfoController getInstance(HomeActivity activity) {
        if (mInstance == null) {
            mInstance = new MoreInfoController(activity);
        } else {
            mInstance.mActivity = activity;
        }
        return mInstance;
    }

    private MoreInfoController(HomeActivity activity) {
        super(activity);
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
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        mInstance = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        mIsActive = true;
        mState = State.MAIN_PAGE;
        showMoreInfoPage();
    }

    @Override
    public void onDetach() {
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
        // The dashboard is reached before onDetach runs, because onDetach sets mActivity to null.
        mActivity.goToDashboard();
        onDetach();
        return false;
    }

    @Override
    public void onGlassesDisconnected() {
    }

    public void showMoreInfoPage() {
        mActivity.navigateTo(new MoreInfosPage());
    }

    /**
     * Only one value exists, so mState is always MAIN_PAGE.
     */
    private enum State {
        MAIN_PAGE
    }
}
