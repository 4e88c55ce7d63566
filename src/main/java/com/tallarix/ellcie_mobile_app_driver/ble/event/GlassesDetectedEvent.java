package com.tallarix.ellcie_mobile_app_driver.ble.event;

import android.bluetooth.BluetoothDevice;

/**
 * Event triggered when glasses has been detected in scan
 *
 */
public class GlassesDetectedEvent {

    private BluetoothDevice mGlasses;

    /**
     * Default constructor
     *
     * @param glasses  Selected glasses to display
     */
    public GlassesDetectedEvent(BluetoothDevice glasses) {
        // The device is stored as given with no null check, so getGlasses returns whatever was
        // passed, null included.
        this.mGlasses = glasses;
    }

    /**
     * Method used to retrieve the selected glasses
     *
     * @return Selected glasses
     */
    public BluetoothDevice getGlasses() {
        return mGlasses;
    }
}
