/*
 * Drives reconnection to the glasses while the feature runs. Starting it resets the attempt count,
 * arms a 15-second check on the main looper and starts the glasses service. When that check finds
 * the glasses not connected and ready while the feature is still started, it reconnects and rearms
 * itself; otherwise it stops the feature. A disconnect event or a forced retry restarts the
 * timeout and reconnects, but only if the last reconnection was at least 5 seconds ago. A shared
 * flag tracks whether the help-connection page is shown, and going to pairing stops the service,
 * clears stored pairing data and opens the scan screen.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.controllers.DashboardController;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionFeature extends Feature
{
    private static final String TAG = "ConnectionFeature";

    /**
     * Single shared instance: getInstance rebinds it to the latest activity on each call, and
     * onDestroy clears it so the next call builds a fresh one.
     */
    private static ConnectionFeature sInstance;
    /**
     * Wall-clock time of the last reconnection. It stays 0 until the first one, so the first
     * cooldown check measures from the epoch and passes.
     */
    private long mLastReconnectionTimeMs = 0;
    /**
     * Reset to 0 on start and incremented once for each reconnection that actually runs.
     */
    private int mNumberConnectionAttempts = 0;
    /**
     * Set when a disconnect event arrives and cleared on both start and stop.
     */
    private boolean mDisconnectedEventReceived;
    private Handler mHandlerDeviceReady;
    private Handler mHandlerConnection;
    private static final long TIMEOUT_DEVICE_READY = 15000; //15 sec.
    private static final long TIMEOUT_CONNECTION = 15000; // 15 sec.
    /**
     * Minimum gap that isConnectionAlreadyRestartedRecently enforces before a disconnect event or
     * forceRetry may reconnect again.
     */
    private static final long DELAY_BETWEEN_TWO_RECONNECTION = 5000; // 5 sec.
    /**
     * If the glasses are still not connected and ready while the feature runs, asks for a
     * rate-limited retry through forceRetry; otherwise stops the feature.
     */
    private Runnable mDeviceReadyRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.d(TAG, "mDeviceReadyRunnable");
            boolean connectionFail = !Glasses.getInstance().isConnectedAndReady();
            if(connectionFail && isStarted())
            {
                forceRetry();
            }
            else
            {
                stop();
            }
        }
    };

    private Runnable mConnectionTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Logger.d(TAG, "mConnectionTimeoutRunnable");
            boolean connectionFail = !Glasses.getInstance().isConnectedAndReady();
            if(connectionFail && isStarted())
            {
                Logger.d(TAG,"runnable: retry connection");

                // Reconnects directly, bypassing the 5-second cooldown. It then reposts itself, so
                // checks repeat every 15 seconds until the glasses are ready or the feature stops.
                reconnection();
                mHandlerConnection.postDelayed(mConnectionTimeoutRunnable, TIMEOUT_CONNECTION);
            }
            else
            {
                stop();
            }
        }
    };

    private AtomicBoolean mHelpConnectionDisplayed = new AtomicBoolean(false);
    private AtomicBoolean mReconnectionMethodCall = new AtomicBoolean(false);

    /**
     * Creates the instance on first use and always replaces its activity with the one passed in.
     */
    public static ConnectionFeature getInstance(HomeActivity activity)
    {
        if(sInstance == null)
        {
            sInstance = new ConnectionFeature();
        }
        sInstance.setActivity(activity);
        return sInstance;
    }

    private ConnectionFeature()
    {

    }

    @Override
    public void onStartFeature()
    {
        Logger.d(TAG, "onStartFeature()");
        mDisconnectedEventReceived = false;
        mNumberConnectionAttempts = 0;
        // The timeout is armed before reconnecting, so a start that never connects is retried
        // after 15 seconds.
        startConnectionTimeout();
        reconnection();
    }

    @Override
    public void onStopFeature()
    {
        Logger.d(TAG, "onStopFeature()");
        // Cancels the self-reposting timeout so that no check fires after the feature has stopped.
        stopConnectionTimeout();
        mDisconnectedEventReceived = false;
        if(isHelpPageDisplayed())
        {
            hideHelpConnectionPage();
        }
    }

    public int getNumberOfConnectionAttempts()
    {
        return mNumberConnectionAttempts;
    }

    public void disconnectedEventReceived()
    {
        Logger.d(TAG, "disconnectedEventReceived()");
        mDisconnectedEventReceived = true;
        // Ignored when the feature is stopped or a reconnection ran less than 5 seconds ago. For
        // example, a disconnect 3000 ms after the last attempt only sets the flag.
        if(isStarted() && !isConnectionAlreadyRestartedRecently())
        {

            restartConnectionTimeout();
            reconnection();
        }
    }

    private void startConnectionTimeout()
    {
        // Each start creates a new handler. Callbacks on the old one would stay posted, which is
        // why restartConnectionTimeout stops first.
        mHandlerConnection = new Handler(Looper.getMainLooper());
        mHandlerConnection.postDelayed(mConnectionTimeoutRunnable, TIMEOUT_CONNECTION);
    }

    private void stopConnectionTimeout()
    {
        if(mHandlerConnection != null)
        {
            // The null token removes every callback and message on this handler, including a
            // timeout that has reposted itself.
            mHandlerConnection.removeCallbacksAndMessages(null);
            mHandlerConnection = null;
        }
    }

    private void restartConnectionTimeout()
    {
        stopConnectionTimeout();
        startConnectionTimeout();
    }

    public void showHelpConnectionPage()
    {
        if(!isStarted())
        {
            return;
        }
        EllcieAnalyticsHelper.sendEvent(mActivity, "help_connection_used");
        // Only the call that flips the flag from false to true continues, so repeated calls show
        // the page once. The analytics event above is still sent on every call made while started.
        if(!mHelpConnectionDisplayed.compareAndSet(false, true))
        {
            return;
        }
        Logger.w(LogEnum.WU004, TAG);
        // The screen changes only when the dashboard is the current controller; otherwise only the
        // flag changes.
        if(mActivity.getCurrentController() != null && mActivity.getCurrentController().getClass().equals(DashboardController.class))
        {
            DashboardController.getInstance(mActivity).displayHelpConnectionPage();
        }
    }

    public void hideHelpConnectionPage()
    {
        if(!isStarted())
        {
            return;
        }
        // Only the call that flips the flag from true to false goes on to restore the dashboard.
        if(!mHelpConnectionDisplayed.compareAndSet(true, false))
        {
            return;
        }

        if(mActivity.getCurrentController() != null && mActivity.getCurrentController().getClass().equals(DashboardController.class))
        {
            DashboardController.getInstance(mActivity).displayDashboard();
        }
    }


    public void goToPairingController()
    {
        if(!isStarted() && mHelpConnectionDisplayed.get())
        {
            return;
        }
        // Leaves connected mode and stops the service before the bond is removed and the stored
        // MAC is blanked. It then hands over to the scan screen and stops this feature.
        mActivity.setConnectedMode(false);
        Glasses g = Glasses.getInstance();
        g.stopService(mActivity);
        // Runs before stop() below because hideHelpConnectionPage returns early once the feature
        // is not started.
        hideHelpConnectionPage();
        mActivity.hideSupportActionBar();
        SharedPreferencesController.getInstance().clearAllDataForOta(mActivity);
        g.removeBond(Glasses.getInstance().getMacAdress(), false);
        SharedPreferencesController.getInstance().storeMacAdress(mActivity, "", "");
        mActivity.callNextController(ScanController.getInstance(mActivity));
        stop();

    }


    private boolean serviceIsAlreadyStarted(Class c)
    {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, and a service matches by its fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (c.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    private synchronized void reconnection()
    {
        Logger.d(TAG, "reconnection()");

        Logger.d(TAG, "reconnection: service already started: " + serviceIsAlreadyStarted(EllcieService.class));

        Logger.d(TAG, "reconnection: mReconnectionMethodCall state: " + mReconnectionMethodCall.get());
        // Overlapping calls skip instead of starting the service twice. The flag is released right
        // after the service start call returns.
        if(mReconnectionMethodCall.compareAndSet(false, true))
        {
            mNumberConnectionAttempts ++;
            Glasses.getInstance();
            startEllcieService();
            mReconnectionMethodCall.set(false);
            // The timestamp is taken after the service start, so the 5-second cooldown counts from
            // the end of this attempt.
            mLastReconnectionTimeMs = System.currentTimeMillis();
        }

    }

    private boolean isConnectionAlreadyRestartedRecently()
    {
        // Example: with the last reconnection at 10000 ms and now at 13000 ms, the gap is 3000,
        // under 5000, so the caller skips.
        Long timeBetweenTwoReconnection = (System.currentTimeMillis()-mLastReconnectionTimeMs);
        Logger.d(TAG, "isConnectionAlreadyRestartedRecently: timeBetweenTwoReconnection: " + timeBetweenTwoReconnection);
        Logger.d(TAG, "isConnectionAlreadyRestartedRecently: mReconnectionMethodCall: " + mReconnectionMethodCall);
        return (timeBetweenTwoReconnection < DELAY_BETWEEN_TWO_RECONNECTION);
    }

    public void forceRetry()
    {
        Logger.d(TAG, "forceRetry()");
        if(isStarted() && !isConnectionAlreadyRestartedRecently())
        {

            Logger.d(TAG, "forceRetry: force retry allowed");
            restartConnectionTimeout();
            reconnection();
        }
    }


    private void startEllcieService()
    {
        Logger.d(TAG, "startEllcieService()");
        // Both branches start the service, but only an already-running service also gets the
        // delayed state check below.
        if(serviceIsAlreadyStarted(EllcieService.class))
        {
            Glasses.getInstance().startService(mActivity);
            // Service already running: re-check the connection state shortly after
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Glasses.getInstance().checkConnectionState();
                }
            }, 1000);
        }
        else
        {
            Glasses.getInstance().startService(mActivity);
        }
    }

    public boolean isHelpPageDisplayed()
    {
        return mHelpConnectionDisplayed.get();
    }

    /**
     * Clearing the static reference makes getInstance build a new feature after destruction.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        sInstance = null;
    }
}
