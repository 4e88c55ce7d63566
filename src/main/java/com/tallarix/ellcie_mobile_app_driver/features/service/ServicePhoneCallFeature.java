/*
 * Turns incoming-call notifications on the glasses on and off through the PhonecallListener
 * singleton, acting only while the feature is started. Registering passes a callback that calls
 * playCallNotif on the given service, whatever boolean it receives, and unregistering needs only a
 * Context. The start and stop hooks here do nothing.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.content.Context;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.features.callFeature.PhonecallListener;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class ServicePhoneCallFeature extends ServiceFeature {

    //
    // CONSTANTS
    //

    private final static String TAG = "ServicePhoneCallFeature";

    @Override
    protected void onStartFeature() {
        // Nothing to do
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onStopFeature() {
        // Nothing to do
    }

    //
    // PUBLIC
    //

    public void enabledNotifications(EllcieService service) {

        Logger.d(TAG, "enabledNotifications()");
        if (isStarted()) {
            // The callback captures the service passed in, so each call notification plays on the
            // service given at registration.
            PhonecallListener.getInstance().register(service, new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean result) {
                    service.playCallNotif();
                }
            });
            Logger.d(TAG, "enabledNotifications: done");
        } else {
            Logger.d(TAG, "enabledNotifications: abort");
        }
    }

    /**
     * Unlike enabling, this needs only a Context. It does nothing while the feature is not
     * started, which leaves any earlier registration in place.
     */
    public void disabledNotifications(Context context) {
        Logger.d(TAG, "disabledNotifications()");
        if (isStarted()) {
            PhonecallListener.getInstance().unregister(context);
            Logger.d(TAG, "disabledNotifications: done");
        } else {
            Logger.d(TAG, "disabledNotifications: abort");
        }
    }
}
