package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that retrieve a integer from the library.
 *
 */
public interface EllcieCallbackGetInteger {
    /**
     * This callback is called by the library when a value is retrieved from the backend.
     *
     * @param value The integer value retrieved from the backend.
     */
    void done(int value);
}
