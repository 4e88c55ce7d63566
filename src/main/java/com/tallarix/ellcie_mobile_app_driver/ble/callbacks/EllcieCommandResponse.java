package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

/**
 *
 * Callback to provide a response received to a specific command sent to the Ellcie glasses.
 *
 */
public interface EllcieCommandResponse {
    /**
     * Callback called by the library when the command response is received.
     *
     * @param responseBuffer buffer received from the backend as a response
     */
    void onResponseReceived(byte[] responseBuffer);
}
