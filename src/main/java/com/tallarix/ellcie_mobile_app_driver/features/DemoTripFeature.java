/*
 * Plays a demonstration of drowsiness alerts on the trip screen. If the profile status allows the
 * full demo, a main-looper timer steps through four stages 5 seconds apart. Otherwise the feature
 * fires one alarm on the glasses, sends a single trip point to the trip screen if it is attached,
 * and stops at once. Each timed stage pushes a risk value to the trip controller or triggers the
 * glasses, along with voice messages and demo SMS requests. The stage counter and handler are
 * shared by timeElapsed and startTimer, and stopping removes the pending step.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseFunctionHelper;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.vocale.VoiceMessageManager;

public class DemoTripFeature extends Feature
{
    private static final String TAG = "DemoTripFeature";

    private static DemoTripFeature sInstance;
    private Handler mHandler;
    /**
     * Index of the next demo stage, 0 to 3. It is reset to 0 only when the full demo starts.
     */
    private int state;
    /**
     * Intent extra key for the single trip point that the minimal demo sends.
     */
    public static final String STREETLAB_TRIP_POINT = "streetlab_trip_point";


    private Runnable mRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.d(TAG,"mRunnable: time is elapsed");
            timeElapsed();
        }
    };

    public static DemoTripFeature getInstance(HomeActivity activity)
    {
        if(sInstance == null)
        {
            sInstance = new DemoTripFeature();
        }
        // Rebinds to the latest activity on each call by writing the field directly.
        sInstance.mActivity = activity;
        return sInstance;
    }

    @Override
    protected void onStartFeature()
    {
        Logger.d(TAG, "onStartFeature()");
        ProfileManager pm = ProfileManager.getInstance(mActivity);
        String profileStatus = pm.getProfile().getProfileStatus();
        FeaturePermissionLoader fpl = FeaturePermissionLoader.getInstance();
        boolean prettyTripAllowed = fpl.isPrettyTripDemoAllowed(profileStatus);
        if(prettyTripAllowed)
        {
            Logger.d(TAG, "onStartFeature: play classic demo");
            // The singleton survives between runs, so without this reset a demo stopped midway
            // would resume at its old stage.
            state = 0;
            startDemo();
        }
        else
        {
            Logger.d(TAG, "onStartFeature: play minimal demo");
            Glasses.getInstance().streetlabGenerateAlarm();
            TripController tc = TripController.getInstance(mActivity);
            if(tc.isAttached())
            {
                Intent intent = new Intent();
                intent.putExtra(STREETLAB_TRIP_POINT, 1);
                // The trip point is sent only when the trip screen is attached; the alarm above
                // fires either way.
                tc.onRiskLevelReceived(intent);
            }
            // The minimal demo has no timed steps, so the feature stops immediately.
            stop();
        }
    }

    @Override
    protected void onStopFeature()
    {
        // Null when no step is pending, for example after the minimal demo or after the final
        // stage.
        if(mHandler != null)
        {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    private void startDemo()
    {
        Logger.d(TAG, "startDemo()");
        startTimer(5000);
    }

    // Demo sequence: risk level 4, risk level 5, alarm, then back to risk level 1
    private void timeElapsed()
    {
        // A step that fires after the feature has stopped does nothing.
        if(!isStarted())
        {
            return;
        }
        Logger.d(TAG, "timeElapsed()");
        // Clears the handler before the stage runs. Stages 0 to 2 create a fresh one through
        // startTimer, and stage 3 leaves it null.
        mHandler.removeCallbacks(mRunnable);
        mHandler = null;
        Logger.d(TAG,"timeElapsed: state is : " + state);
        switch (state)
        {
            // Timing from start: stage 0 at 5 s sends risk 4, stage 1 at 10 s sends risk 5, stage
            // 2 at 15 s fires the alarm, and stage 3 at 20 s returns to risk 1 and stops.
            case 0:
                Intent intent = new Intent();
                intent.putExtra("RISK_VALUE", 4);
                TripController.getInstance(mActivity).onRiskLevelReceived(intent);
                VoiceMessageManager.getInstance(mActivity).speechDrowsinessDetectedLevel4(mActivity);

                Glasses instance = Glasses.getInstance();
                instance.makeBipByRiskLevel(4);


                demoSmsLevel4();
                state++;
                startTimer(5000);
                break;
            case 1:

                intent = new Intent();
                intent.putExtra("RISK_VALUE", 5);
                TripController.getInstance(mActivity).onRiskLevelReceived(intent);
                VoiceMessageManager.getInstance(mActivity).speechDrowsinessDetectedLevel5(mActivity);
                Glasses.getInstance().makeBipByRiskLevel(5);
                demoSmsLevel5();
                state++;
                startTimer(5000);
                break;
            case 2:
                Glasses.getInstance().streetlabGenerateAlarm();
                state++;
                startTimer(5000);
                break;
            case 3:
                intent = new Intent();
                VoiceMessageManager.getInstance(mActivity).speechRiskLevel1to3(mActivity, 1);
                intent.putExtra("RISK_VALUE", 1);
                // Stage 3 also resets the glasses' own risk level to 1 before notifying the trip
                // screen.
                Glasses.getInstance().setRiskLevel(1);
                TripController.getInstance(mActivity).onRiskLevelReceived(intent);
                stop();
                break;
            default:
                break;
        }
    }


    private void demoSmsLevel4()
    {
        Logger.d(TAG, "demoSmsLevel4()");
        FirebaseFunctionHelper fb = FirebaseFunctionHelper.getInstance();
        // With no helper instance, only a log line is written and the demo continues without the
        // SMS.
        if(fb != null)
        {
            Logger.d(TAG, "demoSmsLevel4: firebase function available");
            fb.playSmsDemo("4");
        }
        else
        {
            Logger.d(TAG, "demoSmsLevel4: firebase function not available");

        }
    }

    private void demoSmsLevel5()
    {
        Logger.d(TAG, "demoSmsLevel5()");
        FirebaseFunctionHelper fb = FirebaseFunctionHelper.getInstance();
        if(fb != null)
        {
            Logger.d(TAG, "demoSmsLevel5: firebase function available");
            fb.playSmsDemo("5");
        }
        else
        {
            Logger.d(TAG, "demoSmsLevel5: firebase function not available");

        }
    }


    /**
     * Replaces mHandler with a new main-looper handler each time. Callers clear the previous one
     * first, so only one step is ever pending.
     */
    private void startTimer(long timeMs)
    {
        Logger.d(TAG, "timeElapsed: start timer");
        mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(mRunnable, timeMs);
    }

    /**
     * Clearing the static reference makes getInstance build a new feature, with its stage counter
     * at 0.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        sInstance = null;
    }
}
