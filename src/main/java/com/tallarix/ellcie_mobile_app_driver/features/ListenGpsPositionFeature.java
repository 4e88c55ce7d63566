/*
 * On start, asks PermissionManager whether location access is granted and, if not, requests fine
 * location access; the request's result is ignored and stopping does nothing.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;

public class ListenGpsPositionFeature extends Feature {
    private static final String TAG = "ListenGpsPosFeature";


    /** Singleton instance */
    private static ListenGpsPositionFeature sInstance = null;
    /**
     * This class's own activity reference, set by getInstance and read by onStartFeature;
     * onDestroy clears it while the singleton itself stays, so getInstance must be called again
     * before the next start.
     */
    private HomeActivity mActivity;

    public static ListenGpsPositionFeature getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new ListenGpsPositionFeature();
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    private ListenGpsPositionFeature() { }


    @Override
    protected void onStartFeature() {
        if (!PermissionManager.getInstance().checkGpsAccessPermission(mActivity)) {
            PermissionManager.getInstance().requestGpsFineAccessPermission(mActivity, new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean result) {

                }
            });
        }
    }

    @Override
    protected void onStopFeature() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }
}
