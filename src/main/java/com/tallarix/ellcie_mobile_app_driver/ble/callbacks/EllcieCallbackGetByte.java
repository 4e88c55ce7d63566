package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that retrieve a byte from the library.
 *
 */
public interface EllcieCallbackGetByte {
    /**
     * This callback is called by the library when a value is retrieved from the backend.
     *
     * @param value The byte value retrieved from the backend.
     */
    void done(byte value);
}
