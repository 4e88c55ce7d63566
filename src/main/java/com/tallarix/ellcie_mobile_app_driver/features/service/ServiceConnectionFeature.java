/*
 * Periodically asks the bound service to reconnect. enableRetryConnection schedules a runnable on
 * the main looper that calls reconnection() every 20 seconds while the service exists and is not
 * destroyed. A non-null mHandlerConnection marks retries as enabled, so enabling twice schedules
 * only once; disabling clears it.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/** Feature that manages ellcie service BLE connections handling.*/
public class ServiceConnectionFeature extends ServiceFeature implements ILifeServiceCycleListener {

    private static final String TAG = "ServiceConnectionFeat";
    private Handler mHandlerConnection;
    /**
     * Delay in milliseconds before the first retry and between retries.
     */
    private static final int TIMEOUT_MS = 20000;

    @Override
    protected void onStartFeature() {
        Logger.d(TAG, "onStartFeature()");
    }

    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");
        // Drops pending retries but keeps the handler reference.
        if (mHandlerConnection != null) {
            mHandlerConnection.removeCallbacksAndMessages(null);
        }
        mService = null;
    }

    private Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Checking the handler as well stops the chain once retries are disabled or the
            // service goes away.
            if (mService != null && !mService.isDestroyed() && mHandlerConnection != null) {
                Logger.d(TAG, "mConnectionTimeoutRunnable: run called");
                mService.reconnection();
                // Reschedules itself: enabled at 0 s gives retries at 20 s, 40 s, 60 s and so on.
                mHandlerConnection.postDelayed(this, TIMEOUT_MS);
            }
        }
    };

    public void enableRetryConnection() {
        Logger.d(TAG, "enableRetryConnection()");
        Logger.d(TAG, "enableRetryConnection: mHandlerConnection state: " + mHandlerConnection);
        if (mHandlerConnection == null) {
            mHandlerConnection = new Handler(Looper.getMainLooper());
            mHandlerConnection.postDelayed(mConnectionTimeoutRunnable, TIMEOUT_MS);
        }
    }


    /**
     * Restarts the 20 s countdown so the next retry comes a full period from now. It does nothing
     * when retries are disabled.
     */
    public void skipNextReconnectionCall() {
        if (mHandlerConnection != null) {
            disableRetryConnection();
            enableRetryConnection();
        }
    }



    public void disableRetryConnection() {
        Logger.d(TAG, "disableRetryConnection()");
        if (mHandlerConnection != null) {
            mHandlerConnection.removeCallbacksAndMessages(null);
            mHandlerConnection = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mService = null;
    }
}
