package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that retrieve a String from the library.
 *
 */
public interface EllcieCallbackGetString {
    /**
     * This callback is called by the library when a String is retrieved from the backend.
     *
     * @param value The String value retrieved from the backend.
     */
    void done(String value);
}
