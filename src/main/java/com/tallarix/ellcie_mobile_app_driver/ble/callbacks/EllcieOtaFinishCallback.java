package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that launch an OTA from the library.
 *
 */
public interface EllcieOtaFinishCallback {
    /**
     * The callback function to notify the user of the OTA result
     * @param isSuccess true of the OTA was successful, false for any error
     * @param code the error code
     */
    void finish(boolean isSuccess, int code);
}
