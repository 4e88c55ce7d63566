/*
 * Callback that tells a listener whether a network is currently available.
 */
package com.tallarix.ellcie_mobile_app_driver.model.broadcast;

public interface INetworkSubscriber
{
    void onNetworkStateChanged(boolean isNetworkAvailable);
}
