/*
 * Keeps the driver's trip list loaded from Firebase, the statistics of the current trip and a
 * break reminder, as a singleton tied to the home screen. getInstance rebinds the activity on
 * every call. enableTripListener subscribes through FirebaseDataHelper and hands back the trips
 * sorted newest first each time the data changes; retrieveTripDetailsFromFb turns a trip's stored
 * points into a TripStatistics. startReminder posts a one-shot task on the main looper that, while
 * a trip is started, speaks a pause message, shows the pause dialog and notifies when the app is
 * in the background. onDestroy cancels the reminder and drops the singleton.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.tallarix.ellcie_mobile_app_driver.ApplicationEllcie;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetTripStats;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.PauseAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.PointFb;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripDetailsFb;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripFb;
import com.tallarix.ellcie_mobile_app_driver.notification.NotificationHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.vocale.VoiceMessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TripsManager
{
    private static final String TAG = "TripsManager";
    private static final long NB_MINUTES = 120;
    /**
     * Milliseconds in one minute, used to turn the profile's break interval into a delay.
     */
    private static final long MINUTES = 60*1000;
    private static TripsManager sInstance;

    private HomeActivity mActivity;
    private List<TripFb> mTrips;
    private boolean mInit = false;
    private Handler mPauseTripHandler;
    private TripStatistics mTripStatistics;

    /**
     * The activity is replaced on every call, so the reminder task and profile lookups always use
     * the most recently passed activity.
     */
    public static TripsManager getInstance(final HomeActivity activity)
    {
        if (sInstance == null)
        {
            Logger.d(TAG, "TripsManager getInstance() : null");
            sInstance = new TripsManager(activity);
        }
        Logger.d(TAG, "TripsManager getInstance() : not null");
        sInstance.mActivity = activity;
        return sInstance;
    }

    public List<TripFb> getTrips() {
        return mTrips;
    }

    /**
     * mActivity is not set here; getInstance assigns it right after construction.
     */
    private TripsManager(final AppCompatActivity activity) {
        init();
    }

    private void init()
    {
        if (mInit)
        {
            return;
        }
        mInit = true;

        mTripStatistics = new TripStatistics();
    }

    /**
     * Cancels any pending reminder first, so at most one is scheduled. The int interval is widened
     * to long when multiplied: 90 minutes gives 90 * 60000 = 5,400,000 ms. The task fires once and
     * is not rescheduled by itself.
     */
    public void startReminder()
    {
        Logger.d(TAG, "startReminder()");

        stopReminder();
        mPauseTripHandler = new Handler(Looper.getMainLooper());
        int duration = ProfileManager.getInstance(mActivity).getProfileConfiguration().getRemindTripBreak();
        long remindTime = duration * MINUTES;
        mPauseTripHandler.postDelayed(showPause,remindTime);
    }

    public void stopReminder()
    {
        Logger.d(TAG, "stopReminder()");
        if (mPauseTripHandler != null)
        {
            Logger.d(TAG, "stopReminder: handler available");
            // Passing null removes every pending callback and message on this handler, including
            // showPause.
            mPauseTripHandler.removeCallbacksAndMessages(null);
        }
    }

    private Runnable showPause = new Runnable()
    {
        @Override
        public void run() {
            Logger.v(TAG, "Show pause runnable");

            // Outside a started trip the task does nothing at all, not even the notification.
            if (Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STARTED))
            {
                VoiceMessageManager.getInstance(mActivity).speechPauseAboutTrip(mActivity);

                // Cannot display dialog if it is already displayed
                FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                // The "pause" tag used when adding the dialog lets this lookup find one already
                // showing.
                Fragment fragmentDialog = fragmentManager.findFragmentByTag("pause");

                if (fragmentDialog == null)
                {
                    long pauseTime = ProfileManager.getInstance(mActivity).getProfileConfiguration().getRemindTripBreak();
                    // The same break interval from the profile, in minutes, is converted to
                    // milliseconds and passed to the dialog as the maximal trip duration.
                    long maximalTripDuration = pauseTime * 60 * 1000;
                    PauseAlertDialog pauseAlertDialog = new PauseAlertDialog();
                    pauseAlertDialog.setMaximalTripDuration(maximalTripDuration);
                    // commitAllowingStateLoss lets the dialog be added even after the activity has
                    // saved its state, as can happen when the timer fires in the background; the
                    // dialog may then be lost on restore.
                    fragmentManager.beginTransaction().add(pauseAlertDialog, "pause").commitAllowingStateLoss();
                }
                // If not null do nothing because already displayed

                if (!ApplicationEllcie.appInForeground())
                {
                    Logger.v(TAG, "App is in background sending notification");
                    NotificationHelper.sendNotification(mActivity, "Pause", "Vous devez faire une pause !", HomeActivity.class);

                }
                else
                {
                    Logger.v(TAG, "App is not in background");
                }
            }
        }
    };

    /**
     * The listener can fire many times; each call replaces mTrips with a freshly sorted copy and
     * then calls cbTripsLoaded with it.
     */
    private void updateListOfTrips(final EllcieCallbackGetGeneric<List<TripFb>> cbTripsLoaded) {
        Logger.d(TAG, "updateListOfTrips()");

        FirebaseDataHelper.getInstance().enableTripEventListener(new EllcieCallbackGetGeneric<List<TripFb>>() {
            @Override
            public void done(List<TripFb> trips) {
                Logger.d(TAG, "updateListOfTrips: done: size: " + trips.size());
                mTrips = new ArrayList<>(trips);
                Collections.sort(mTrips, new Comparator<TripFb>() {
                    public int compare(TripFb ta, TripFb tb) {
                        // Comparing tb against ta sorts by departure time descending: departures
                        // 100, 300, 200 become 300, 200, 100.
                        return Long.valueOf(tb.getDepartureTs()).compareTo(ta.getDepartureTs());
                    }
                });

                cbTripsLoaded.done(mTrips);
                Logger.d(TAG, "updateListOfTrips: List of trips updated" + mTrips.toString());
            }
        });

    }

    public TripStatistics getTripStatistics() {
        return mTripStatistics;
    }

    /**
     * Clears the statistics being replaced, not the ones passed in, which become the current
     * statistics as they are.
     */
    public void setTripStatistics(TripStatistics trip) {
        mTripStatistics.clearTrip();
        mTripStatistics = trip;
    }

    /**
     * Asynchronous: cbTripStatistics receives the converted statistics and the trip's contacts
     * once FirebaseDataHelper returns the details.
     */
    public void retrieveTripDetailsFromFb(final TripFb trip, final EllcieCallbackGetTripStats cbTripStatistics)
    {
        FirebaseDataHelper.getInstance().findTripDetailsByTripId(trip.getSerialNumber(),trip.getTripId(), new EllcieCallbackGetGeneric<TripDetailsFb>() {
            @Override
            public void done(TripDetailsFb tripDetails) {
                cbTripStatistics.done(convertTripFromFirebase(trip,tripDetails), tripDetails.getContacts());

            }
        });
    }

    private TripStatistics convertTripFromFirebase(TripFb tripSummary, TripDetailsFb tripDetails)
    {
        TripStatistics statistics = new TripStatistics();
        for (Map.Entry<String,PointFb> pointFb : tripDetails.getPoints().entrySet())
        {
            PointFb pointF = pointFb.getValue();
            // Only risk levels 1 to 5 are kept; a point at 0 or at 6 is left out of the
            // statistics.
            if (pointF.getRiskLevel() > 0 && pointF.getRiskLevel() <=5 )
            {
                statistics.addTripPoint(pointF.getTimestamp(), pointF.getRiskLevel());
            }
        }
        // Times, maximum risk and identifiers come from the trip summary rather than from the
        // points.
        statistics.setDepartureTimestamp(tripSummary.getDepartureTs());
        statistics.setArrivalTimestamp(tripSummary.getArrivalTs());
        statistics.setMaxRisk(tripSummary.getMaximumRisk());
        statistics.setTripId(tripSummary.getTripId());
        statistics.setSerialNumber(tripSummary.getSerialNumber());
        return statistics;
    }

    /**
     * After this, the next getInstance builds a new manager with fresh statistics and no trips.
     */
    public void onDestroy()
    {
        Logger.d(TAG, "onDestroy()");
        stopReminder();
        mInit = false;
        sInstance = null;
    }

    /**
     * mTrips is reset to an empty list, so getTrips returns it empty until the first listener
     * callback arrives.
     */
    public void enableTripListener(EllcieCallbackGetGeneric<List<TripFb>> callback) {
        Logger.d(TAG, "enableTripListener()");
        mTrips = new ArrayList<>();
        updateListOfTrips(callback);
    }

    public void disableTripsListener()
    {
        FirebaseDataHelper.getInstance().disableTripEventListener();
    }

    public void stopRide(Activity activity)
    {

    }

}
