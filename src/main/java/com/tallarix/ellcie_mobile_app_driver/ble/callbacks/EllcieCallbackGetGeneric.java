package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * This callback is called by the library when a value is retrieved from the backend.
 *
 */
public interface EllcieCallbackGetGeneric<T> {

    /**
     * This method is called with the result of the operation.
     *
     * @param value The value retrieved from the backend.
     */
    void done(T value);
}
