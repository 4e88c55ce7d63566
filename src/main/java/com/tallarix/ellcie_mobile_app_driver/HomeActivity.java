package com.tallarix.ellcie_mobile_app_driver;

import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * The app's launcher activity. It hosts the controllers and the features, and is told when the
 * network comes and goes.
 */
public class HomeActivity extends MainActivity implements INetworkSubscriber {
    private static final String TAG = "HomeActivity";

    @Override
    public void onNetworkStateChanged(boolean isNetworkAvailable) {
        Logger.d(TAG, "onNetworkStateChanged: network available ? " + isNetworkAvailable);
    }
}
