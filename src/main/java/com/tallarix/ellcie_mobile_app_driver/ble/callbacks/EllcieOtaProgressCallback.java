package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 * Interface for callback listeners that launch an OTA from the library.
 *
 */
public interface EllcieOtaProgressCallback {
    /**
     * This callback is called when the progress of the OTA changed
     * @param percentage percent of completion of the OTA ([0,100] range)
     */
    void onOtaPercentageChanged(int percentage);
}
