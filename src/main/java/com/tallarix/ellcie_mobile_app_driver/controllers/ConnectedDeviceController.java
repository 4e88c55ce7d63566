/*
 * Singleton controller whose lifecycle, attach and result hooks are all empty, so attaching it
 * shows nothing and isAttached always reports false. Its only state beyond the inherited fields is
 * a pair of start-trip and stop-trip callbacks stored by the two setters.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

public class ConnectedDeviceController extends BaseController {

    private static final String TAG = "ConnectedDeviceControl";


    private static ConnectedDeviceController sInstance = null;
    private EllcieCallbackGetBoolean mCbStartTrip;
    private EllcieCallbackGetBoolean mCbStopTrip;


    /**
     * One instance per process; a later call only swaps in the new activity, keeping the stored
     * callbacks.
     */
    public static ConnectedDeviceController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new ConnectedDeviceController(activity);
        } else {
            sInstance.mActivity = activity;
        }
        return sInstance;
    }


    private ConnectedDeviceController(HomeActivity activity) {
        super(activity);
    }

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onAttach() {}

    @Override
    public void onDetach() {}

    @Override
    public boolean isAttached() { return false; }

    /**
     * Reports true without changing any state, unlike the other controllers here.
     */
    @Override
    public boolean onBackPressed() { return true; }

    @Override
    public void onGlassesDisconnected() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}


    /**
     * Replaces any earlier callback; null is stored as given.
     */
    public void setCallbackStartTrip(EllcieCallbackGetBoolean cb) {
        mCbStartTrip = cb;
    }

    public void setCallbackStopTrip(EllcieCallbackGetBoolean cb) {
        mCbStopTrip = cb;
    }
}
