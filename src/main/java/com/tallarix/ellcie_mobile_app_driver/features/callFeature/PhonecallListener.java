/*
 * Keeps one process-wide phone-state listener that calls the supplied callback with true each time
 * the call state turns to ringing. register and unregister flip an atomic flag, so only the first
 * call of each pair subscribes to or unsubscribes from the telephony manager. onCallStateChanged
 * acts only while that flag is set. Offhook and idle states are only logged.
 */
package com.tallarix.ellcie_mobile_app_driver.features.callFeature;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/** <b>Singleton</b> class.
 * This class is used to listen to the phone network to detect incoming phone call.
 * It is used to give a feedback to the user that a phone call is incoming.*/
public class PhonecallListener extends PhoneStateListener {
    private static final String TAG = "PhonecallListener";

    /**
     * Registration flag. It is static but created in the private constructor, so it exists once
     * getInstance has run.
     */
    private static AtomicBoolean mRegistered;
    private EllcieCallbackGetBoolean mCbPlayNotification;
    private static PhonecallListener sInstance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static PhonecallListener getInstance(){
        if (sInstance == null)
            sInstance = new PhonecallListener();

        return sInstance;
    }

    private PhonecallListener(){
        mRegistered = new AtomicBoolean(false);
    }

    public void register(Context context, @NonNull EllcieCallbackGetBoolean cbPlayNotification){
        Logger.d(TAG, "register()");
        // Succeeds only when the listener is not yet registered, so a second register keeps the
        // first callback and subscription.
        if (mRegistered.compareAndSet(false, true)) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager != null) {
                Logger.d(TAG, "register: success");
                tManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
                mCbPlayNotification = cbPlayNotification;
            }
        }
    }

    public void unregister(Context context){
        Logger.d(TAG, "unregister()");
        if (mRegistered.compareAndSet(true, false)) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tManager != null) {
                Logger.d(TAG, "unregister: success");
                tManager.listen(this, PhoneStateListener.LISTEN_NONE);
            }
        }
        // The callback is dropped even when the listener was not registered.
        mCbPlayNotification = null;
    }



    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Logger.d(TAG, "onCallStateChanged()");
        Logger.d(TAG, "onCallStateChanged: state is: " + state);
        // compareAndSet(false, false) returns true only when the flag is false, so the negation
        // means the listener is registered.
        if (!mRegistered.compareAndSet(false, false)) {
            // Only the ringing state, with a stored callback, plays the notification by calling
            // done(true).
            if (mCbPlayNotification != null && TelephonyManager.CALL_STATE_RINGING == state) {
                Logger.d(TAG, "onCallStateChanged: callstate ringing");
                mCbPlayNotification.done(true);
            }
            else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                Logger.d(TAG, "onCallStateChanged: CALL STATE OFFHOOK");
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                Logger.d(TAG, "onCallStateChanged: CALL STATE IDLE");
            }
        }
    }

    public boolean isRegistered(){
        return mRegistered.get();
    }
}
