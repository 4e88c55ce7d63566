/*
 * Singleton controller for the home dashboard with two screens, the dashboard page and the
 * connection help page, tracked in a private state. Each display method records the state, toggles
 * the support action bar and navigates to a fresh page. Back from help returns to the dashboard,
 * while back from the dashboard finishes the activity and removes its task. Permission results are
 * passed to the shared PermissionManager.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.HelpConnectionPage;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class DashboardController extends BaseController implements IController {

    private static final String TAG = "DashboardController";


    private static DashboardController sInstance = null;
    private State mState;


    public static DashboardController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new DashboardController(activity);
        } else {
            sInstance.mActivity = activity;
        }
        return sInstance;
    }


    private DashboardController(HomeActivity activity) {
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
        // The next getInstance call creates a new controller.
        sInstance = null;
    }

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        mIsActive = true;
        // Resets to the dashboard state but, unlike displayDashboard, does not touch the action
        // bar.
        mState = State.DASHBOARD;
        mActivity.navigateTo(new DashboardPage());
    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach()");
        // Only the flag changes; the activity reference and state are kept for a later attach.
        mIsActive = false;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed: kill app");
        // Example: after displayHelpConnectionPage, one back shows the dashboard again and a
        // second back finishes the task.
        if (mState == State.HELP_PAGE) {
            displayDashboard();
        }
        else {
            mActivity.finishAndRemoveTask();
        }
        return false;
    }

    @Override
    public void onGlassesDisconnected() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The drawer's Europ Assistance call asks for the phone permission from here.
        PermissionManager.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void displayDashboard() {
        mState = State.DASHBOARD;
        mActivity.showSupportActionBar();
        mActivity.navigateTo(new DashboardPage());
    }

    public void displayHelpConnectionPage() {
        mState = State.HELP_PAGE;
        // displayDashboard shows the bar again when leaving this page.
        mActivity.hideSupportActionBar();
        mActivity.navigateTo(new HelpConnectionPage());
    }


    private enum State {
        DASHBOARD,
        HELP_PAGE
    }
}
