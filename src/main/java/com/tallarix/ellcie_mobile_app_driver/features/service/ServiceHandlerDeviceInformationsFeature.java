/*
 * Polls the service every 5 seconds on the main looper until the firmware version, serial number
 * and trip status are all known. Each run requests only the first missing item, in that order, and
 * reschedules itself. Once all three are present it stops the feature, which removes pending runs.
 * Starting the feature schedules the first run 5 seconds later.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * This feature's used to check device information (Firmware version, serial number id ...)*/
public class ServiceHandlerDeviceInformationsFeature extends ServiceFeature {

    private static final String TAG = "ServiceHandlerDeviceInf";
    private Handler mHandleDeviceInformations;
    /**
     * Delay in milliseconds between checks.
     */
    private static int TIMEOUT_MS = 5000;

    public ServiceHandlerDeviceInformationsFeature(EllcieService service)
    {
        mService = service;
    }

    public void startDeviceInformationsHandler(){
        Logger.d(TAG, "startDeviceInformationsHandler()");
        // A new handler is made on each start, and the main looper runs the check on the UI
        // thread.
        mHandleDeviceInformations = new Handler(Looper.getMainLooper());
        mHandleDeviceInformations.postDelayed(mRunnableverifyDeviceInformation, TIMEOUT_MS);
    }

    public void stopDeviceInformationsHandler(){
        Logger.d(TAG, "stopDeviceInformationsHandler()");
        if (mHandleDeviceInformations != null)
            mHandleDeviceInformations.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStartFeature() {
        startDeviceInformationsHandler();
    }

    @Override
    protected void onStopFeature() {
        stopDeviceInformationsHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        mService = null;
    }


    /**
     * With nothing known, the runs at 5 s, 10 s and 15 s request the firmware, serial and trip
     * status one at a time. If each answer has arrived by the next run, the run at 20 s stops. A
     * missing answer repeats the same request every 5 s.
     */
    private Runnable mRunnableverifyDeviceInformation = new Runnable() {
        @Override
        public void run() {

            // Needs mService to be non-null; onDestroy stops the feature before clearing it, so no
            // run is left pending.
            if (mService.getFirmwareVersion() == null) {
                Logger.e(LogEnum.E2004, TAG);
                Logger.e(TAG, "Firmware version is not available, read firmware version and re-start handler");
                mService.readFirmwareVersionIntern();
                mHandleDeviceInformations.postDelayed(mRunnableverifyDeviceInformation
                        , TIMEOUT_MS);

            } else if ( mService.getSerialNumber() == null){
                Logger.e(LogEnum.E2006, TAG);
                mService.readSerialNumberIntern();
                mHandleDeviceInformations.postDelayed(mRunnableverifyDeviceInformation
                        , TIMEOUT_MS);

            } else if (!mService.tripStatusReceived()){
                Logger.e(TAG, "trip status not available, read trip status and re-start handler");
                mService.getTripStatusIntern();
                mHandleDeviceInformations.postDelayed(mRunnableverifyDeviceInformation
                        , TIMEOUT_MS);
            }
            else
            {
                Logger.d(TAG, "Firmware version and serial number are available : " +
                        mService.getFirmwareVersion()
                        + ", serial number : " + mService.getSerialNumber() + " stop handler");
                // Stopping from inside the run works: nothing is reposted, and onStopFeature
                // clears any other pending run.
                stop();
            }
        }
    };


}
