/*
 * Destroy callback, with a flag saying whether the application itself was killed.
 */
package com.tallarix.ellcie_mobile_app_driver.model.broadcast;

public interface IOnDestroySubscriber
{
    void onDestroy(boolean isApplicationKilled);
}
