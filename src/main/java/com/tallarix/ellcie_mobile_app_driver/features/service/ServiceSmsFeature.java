/*
 * Turns SMS notifications on and off through the SmsListener singleton, doing nothing while the
 * feature is not started. Registration passes a callback whose done method is empty, so the
 * boolean result is ignored here, and unregistering takes the same kind of service object. The
 * start and stop hooks here do nothing, so stopping through them does not unregister the listener.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.features.smsFeature.SmsListener;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class ServiceSmsFeature extends ServiceFeature {
    //
    // CONSTANTS
    //

    private final static String TAG = "ServiceSmsFeature";

    //
    // PUBLIC
    //

    public void enableSmsNotifications(EllcieService service) {
        // Log lines use the text checkAndEnableSmsNotifications, not the method name, so search
        // the logs for that text.
        Logger.d(TAG, "checkAndEnableSmsNotifications()");
        if (isStarted()) {
            SmsListener.getInstance().register(service, new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean result) {
                }
            });
            Logger.d(TAG, "checkAndEnableSmsNotifications: done");
        } else {
            Logger.d(TAG, "checkAndEnableSmsNotifications: abort");
        }
    }

    public void disableSmsNotifications(EllcieService service) {
        Logger.d(TAG, "disableSmsNotifications()");
        // Called while the feature is stopped, this leaves an existing registration active.
        if (isStarted()) {
            SmsListener.getInstance().unregister(service);
            Logger.d(TAG, "disableSmsNotifications: done");
        } else {
            Logger.d(TAG, "disableSmsNotifications: abort");
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onStartFeature() {
        // Nothing to do
    }

    @Override
    protected void onStopFeature() {
        // Nothing to do
    }
}
