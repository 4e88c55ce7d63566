package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.support.v4.app.DialogFragment;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

/**
 * Base of the app's popups, which PopUpManager shows one at a time. It holds the activity that
 * shows it and an optional callback run when the popup is destroyed.
 */
public class EllciePopup extends DialogFragment {

    protected HomeActivity mActivity;

    private EllcieCallbackGetBoolean mCallbackOnDestroy;

    public void setActivity(HomeActivity activity) {
        mActivity = activity;
    }

    /**
     * @param callback run once the popup is destroyed, whichever way it was closed.
     */
    public void setCallbackOnDestroy(EllcieCallbackGetBoolean callback) {
        mCallbackOnDestroy = callback;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCallbackOnDestroy != null) {
            mCallbackOnDestroy.done(true);
        }
    }
}
