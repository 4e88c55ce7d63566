/*
 * Event carrying the Bluetooth device of a pair of glasses, returned unchanged by its getter.
 */
package com.tallarix.ellcie_mobile_app_driver.event;

import android.bluetooth.BluetoothDevice;

public class GlassesReceivedEvent {
    private BluetoothDevice mGlasses;

    public GlassesReceivedEvent(BluetoothDevice device) {
        mGlasses = device;
    }

    public BluetoothDevice getGlasses() {
        return mGlasses;
    }
}
