/*
 * Singleton controller for trip history with a list screen and a details screen. Attaching shows a
 * fresh MyTripsPage in the list state. displayDetailsOfATrip serializes one trip's statistics to
 * JSON and hands it to a StatisticsPage through its arguments. Back from details returns to the
 * list, and back from the list asks the activity for the dashboard.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticsPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.MyTripsPage;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.gson.Gson;

public class HistoryController extends BaseController {

    private static final String TAG = "HistoryController";


    private static HistoryController sInstance = null;
    private State mState;


    public static HistoryController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new HistoryController(activity);
        } else {
            sInstance.mActivity = activity;
        }
        return sInstance;
    }


    private HistoryController(HomeActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Drops the singleton after the base reset, so a later getInstance builds a new
        // controller.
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
        sInstance = null;
        mActivity = null;
    }

    @Override
    public void onAttach() {
        Log.d(TAG, "onAttach()");
        Log.d(TAG, "onAttach: navigate to my trips page");
        mIsActive = true;
        mState = State.HISTORY_LIST;
        navigateTo(new MyTripsPage());
    }

    @Override
    public void onDetach() {
        mIsActive = false;
        // From here the activity is null until getInstance is called again with an activity.
        mActivity = null;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        // Needs onAttach or displayDetailsOfATrip to have set mState; switching on a null enum
        // throws.
        switch (mState) {
            case HISTORY_LIST:
                mActivity.goToDashboard();
                break;

            case HISTORY_DETAILS:
                navigateTo(new MyTripsPage());
                mState = State.HISTORY_LIST;
                break;

            // HISTORY_LOADING_DETAILS lands here and does nothing; only the list and details
            // states react.
            default:
                break;
        }
        // True in every state, including when nothing happened.
        return true;
    }

    @Override
    public void onGlassesDisconnected() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void displayDetailsOfATrip(TripStatistics tripStatistics) {
        Logger.d(TAG, "displayDetailsOfATrip()");
        Logger.d(TAG, "displayDetailsOfATrip: tripStatistics: " + tripStatistics.toString());
        mState = State.HISTORY_DETAILS;
        StatisticsPage page = new StatisticsPage();
        Bundle args = new Bundle();
        Gson gson = new Gson();
        // StatisticsPage gets the trip as a JSON string under the key TripStatistics, not as the
        // object.
        args.putString("TripStatistics", gson.toJson(tripStatistics));
        page.setArguments(args);
        mActivity.navigateTo(page);
    }


    public State getState() {
        return mState;
    }

    /**
     * Accepts any state, including HISTORY_LOADING_DETAILS, which this class never sets itself.
     */
    public void setState(State state) {
        mState = state;
    }

    public enum State {
        HISTORY_LIST,
        HISTORY_LOADING_DETAILS,
        HISTORY_DETAILS
    }
}
