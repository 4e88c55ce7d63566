/*
 * Forwards incoming SMS broadcasts to a boolean callback while the receiver is registered.
 * getInstance lazily creates one shared instance. register attaches it to a context with a
 * callback, and onReceive then calls that callback with true for each SMS-received broadcast.
 * unregister detaches it and drops the callback.
 */
package com.tallarix.ellcie_mobile_app_driver.features.smsFeature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.support.annotation.NonNull;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmsListener extends BroadcastReceiver {

    private static final String  TAG = "SmsListener";
    private static SmsListener sInstance;
    private EllcieCallbackGetBoolean mCbPlayNotification;
    /**
     * Tracks whether the receiver is registered; compareAndSet on it turns a repeated register or
     * unregister call into a no-op.
     */
    private static AtomicBoolean mRegistered;


    public static SmsListener getInstance() {
        if (sInstance == null) {
            sInstance = new SmsListener();
        }
        return sInstance;
    }

    private SmsListener() {
        mRegistered = new AtomicBoolean(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with other actions are ignored, and so are any that arrive while no callback
        // is stored.
        if (mCbPlayNotification != null && Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            // Notify the registered callback that an SMS was received
            mCbPlayNotification.done(true);
        }
    }

    public void register(Context context, @NonNull EllcieCallbackGetBoolean cb) {
        Logger.d(TAG, "register()");
        // Register -> enable SMS_RECEIVED
        if (mRegistered.compareAndSet(false, true)) {
            context.registerReceiver(this, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            // While already registered, a second register call is skipped, so its callback is
            // never stored and the first one stays.
            mCbPlayNotification = cb;
        }
    }

    public void unregister(Context context) {
        Logger.d(TAG, "unregister()");
        // Unregister -> disable SMS_RECEIVED
        if ( mRegistered.compareAndSet(true, false)) {
            context.unregisterReceiver(this);
            // Clearing the callback here lets the next register call store a fresh one.
            mCbPlayNotification = null;
        }
    }

    public boolean isRegistered() {
        return mRegistered.get();
    }
}
