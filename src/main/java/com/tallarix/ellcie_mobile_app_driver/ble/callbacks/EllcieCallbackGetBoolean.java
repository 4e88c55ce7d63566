package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that retrieve a boolean from the library.
 *
 */
public interface EllcieCallbackGetBoolean {
    /**
     * This callback is called by the library when a value is retrieved from the backend.
     *
     * @param value The boolean value retrieved from the backend.
     */
    void done(boolean value);
}
