package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.fragments.tutoriel.TutorielPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.tutoriel.TutorielPageMain;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Drives the tutorial screens, switching between the launch page and the tutorial itself, and
 * tracks which one is shown so that back navigation knows where to go.
 */
public class TutorialController extends BaseController implements IController {

    private static final String TAG = "MoreInfoController";

    /**
     * Different state of the view
     */
    private enum State {
        /**
         * First tutorial page
         */
        LAUNCH_PAGE,

        /**
         * When tutorial is started
         */
        TUTO_PAGE
    }

    /**
     * Instance of the controller
     */
    private static TutorialController sInstance;

    /**
     * Current State of the view
     */
    private State mState = State.LAUNCH_PAGE;

    /**
     * Used to retrieve first instance TutorialController
     *
     * @param activity Instance of HomeActivity
     * @return instance of TutorialController
     */
    public static TutorialController getInstance(HomeActivity activity) {
        // When an instance already exists, only its activity reference is replaced. Its state is
        // kept.
        if (sInstance == null) {
            sInstance = new TutorialController(activity);
        } else {
            sInstance.mActivity = activity;
        }

        return sInstance;
    }

    /**
     * Constructor is private, we can use the singleton pattern
     *
     * @param activity Instance of HomeActivity
     */
    private TutorialController(HomeActivity activity) {
        super(activity);
    }

    @Override
    public void onDestroy() {
        // Clearing the static instance makes the next getInstance build a fresh controller, which
        // starts in LAUNCH_PAGE.
        sInstance = null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onGlassesDisconnected() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onResume() {


    }

    @Override
    public void onStop() {

    }

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        mIsActive = true;
        goToLaunchPage();
    }

    @Override
    public void onDetach() {
        mIsActive = false;
        // Detaching resets the state and drops the activity, so the next attach starts again on
        // the launch page.
        mState = State.LAUNCH_PAGE;
        mActivity = null;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        // Back from the launch page leaves for the dashboard, and back from the tutorial returns
        // to the launch page. Either way the method returns false.
        if (mState.equals(State.LAUNCH_PAGE)) {
            //for tutorial launch page, back will always return to dashboard
            mActivity.goToDashboard();
        } else if (mState.equals(State.TUTO_PAGE)) {
            goToLaunchPage();
        }
        return false;
    }

    public void startTutorial() {
        if (isAttached()) {
            // The page and mState change only while attached, keeping mState in step with the page
            // shown.
            mActivity.navigateTo(new TutorielPageMain());
            mState = State.TUTO_PAGE;
        }
    }

    private void goToLaunchPage() {
        if (isAttached()) {
            mActivity.navigateTo(new TutorielPage());
            mState = State.LAUNCH_PAGE;
        }
    }
}
