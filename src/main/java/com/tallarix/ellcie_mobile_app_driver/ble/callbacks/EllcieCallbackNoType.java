package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that are notified without any value.
 *
 */
public interface EllcieCallbackNoType {

    /**
     * This callback is called by the library when waiting without returning any value
     */
    void finish();
}
