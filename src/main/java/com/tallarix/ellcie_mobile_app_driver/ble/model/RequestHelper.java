package com.tallarix.ellcie_mobile_app_driver.ble.model;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks BLE requests awaiting a reply, keyed by sequence number. Each request completes exactly
 * once: either its response arrives, or a timeout reports the single byte -1.
 */
public class RequestHelper
{
    private static final String TAG = "RequestHelper";

    /**
     * The check runs every 3000 ms. A request times out after more than 5000 ms, so its callback
     * fires somewhere between about 5 and 8 seconds after addRequest.
     */
    private static final int TIMEOUT_HANDLER = 3000; // millis
    private static final int TIMEOUT_COMMAND = 5000; // millis

    /**
     * Keys are one byte, so only 256 sequence numbers are distinct. Adding a number already
     * present replaces the earlier request, and that request's callback is never called.
     */
    private ConcurrentHashMap< Byte, Request > mMapRequest;
    private Handler mHandlerRequest;
    private AtomicBoolean mRunning;
    private EllcieCallbackGetBoolean mTimeoutListener;

    /**
     * Initialize helper.
     */
    public RequestHelper()
    {
        mMapRequest = new ConcurrentHashMap<>();

        // Postpone first executions to avoid too fast checking.
        mHandlerRequest = new Handler( Looper.getMainLooper() );
        // Runs on the main looper, so timeout callbacks and the timeout listener are called on the
        // main thread.
        mHandlerRequest.postDelayed( mTimeoutRunnable, TIMEOUT_HANDLER );

        mRunning = new AtomicBoolean( true );
    }

    /**
     * Stop recurrent timeout check.
     */
    public void stopProcess()
    {
        Logger.d( TAG, "stopProcess" );

        if ( mHandlerRequest != null )
        {
            mHandlerRequest.removeCallbacksAndMessages( mTimeoutRunnable );
        }

        mTimeoutListener = null;
        // This flag ends the loop: the runnable returns at its next tick and does not post itself
        // again.
        mRunning.set( false );
    }

    /**
     * Set callback to wait for killing connection.
     * @param listener Callback triggered when a response timeout.
     */
    public void setTimeoutListener(@Nullable EllcieCallbackGetBoolean listener )
    {
        mTimeoutListener = listener;
    }

    /**
     * Add new request.
     * @param sequenceNumber Sequence number of the request.
     * @param callback Callback called after the call and passed to the BLE manager.
     */
    public void addRequest( @NonNull Byte sequenceNumber, @NonNull EllcieCommandResponse callback )
    {
        Logger.d( TAG, "addRequest()" );
        Logger.d( TAG, "addRequest: sequence number: " + sequenceNumber );
        Logger.d( TAG, "addRequest: callback: " + callback );

        // The timeout is measured from this moment, not from when the command reaches the device.
        Request request = new Request( sequenceNumber, callback, System.currentTimeMillis() );
        mMapRequest.put( sequenceNumber, request );
    }

    /**
     * Notified when a response is received.
     * @param sequenceNumber Sequence number of the request.
     * @param value Response value got.
     */
    public void onResponseReceived( @NonNull Byte sequenceNumber, byte[] value )
    {
        Logger.d( TAG, "onResponseReceived()" );
        Logger.d( TAG, "onResponseReceived: sequence number: " + sequenceNumber );

        // Responses whose sequence number is unknown or already completed are dropped.
        Request request = mMapRequest.get( sequenceNumber );
        if ( request != null )
        {
            // Whichever of response and timeout claims the request first calls the callback; the
            // other sees false and does nothing.
            if ( request.executeIfPending() )
            {
                request.getCallback().onResponseReceived( value );
                mMapRequest.remove( sequenceNumber );
            }
        }
    }

    /**
     * Checking if a request exists and check if we have timeout.
     * @param sequenceNumber Sequence number of the request.
     */
    private void checkTimeout( Byte sequenceNumber )
    {
        Logger.d( TAG, "checkTimeout()" );
        Logger.d( TAG, "checkTimeout: sequenceNumber: " + sequenceNumber );

        Request request = mMapRequest.get( sequenceNumber );
        // Strictly greater than the limit: a request exactly 5000 ms old waits for the next tick.
        if ( request != null && System.currentTimeMillis() - request.getExecutionTime() > TIMEOUT_COMMAND )
        {
            if ( request.executeIfPending() )
            {
                Logger.d( TAG, "checkTimeout: TIMEOUT" );
                // Callbacks must tell this one-byte {-1} array apart from a real response.
                request.getCallback().onResponseReceived( new byte[] { -1 } );
                mMapRequest.remove( sequenceNumber );

                if ( mTimeoutListener != null )
                {
                    // Called once for each request that times out.
                    mTimeoutListener.done( true );
                }
            }
        }
    }

    /**
     * Represent a request.
     */
    private class Request
    {
        private byte mSequenceNumber;
        private EllcieCommandResponse mCallback;
        private long mExecutionTimeMs;
        private AtomicBoolean mIsExecutionPending;

        /**
         * Create a new request.
         * @param sequenceNumber Sequence number of the request.
         * @param callback Callback called after the call and passed to the BLE manager.
         * @param executionTimeMs The time of the request.
         */
        public Request( byte sequenceNumber, EllcieCommandResponse callback, long executionTimeMs )
        {
            Logger.d( TAG, "Request()" );
            Logger.d( TAG, "Request: sequence number: " + sequenceNumber );
            Logger.d( TAG, "Request: callback: " + callback );
            Logger.d( TAG, "Request: executionTimeMs: " + executionTimeMs );


            mSequenceNumber = sequenceNumber;
            mCallback = callback;
            mExecutionTimeMs = executionTimeMs;

            // Starts pending; only the first executeIfPending call can clear it.
            mIsExecutionPending = new AtomicBoolean( true );
        }

        /**
         * Retrieve if execution is still pending.
         * @return boolean If execution was permitted or not.
         */
        public boolean executeIfPending()
        {
            Logger.d( TAG, "Request: executeIfPending()" );

            // Atomic, so exactly one caller gets true even when the response and timeout threads
            // race.
            return mIsExecutionPending.compareAndSet( true, false );
        }

        /**
         * Retrieve the sequence number of the request for concurrent hash map key.
         * @return byte Sequence number.
         */
        public byte getSequenceNumber()
        {
            return mSequenceNumber;
        }

        /**
         * Retrieve the request callback.
         * @return EllcieCommandResponse Request callback.
         */
        public EllcieCommandResponse getCallback()
        {
            return mCallback;
        }

        /**
         * Retrieve request time associated to this request.
         * @return long Request time.
         */
        public long getExecutionTime()
        {
            return mExecutionTimeMs;
        }
    }

    private Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Check for commands with time out, if the process is still running.
            if ( !mRunning.get() )
            {
                return;
            }

            // Check all requests for time out.
            for ( Byte requestId : mMapRequest.keySet() )
            {
                // The key set view may still show a key that a response has just removed.
                // checkTimeout also tolerates a missing entry.
                if ( mMapRequest.containsKey( requestId ) )
                {
                    Logger.d( TAG, "mTimeoutRunnable: go to check timeout: sequence number: " + requestId );
                    checkTimeout( requestId );
                }
            }

            // Run again if the process is still running.
            if ( mRunning.get() )
            {
                mHandlerRequest.postDelayed( this, TIMEOUT_HANDLER );
            }
        }
    };
}
