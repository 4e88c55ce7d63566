/*
 * Callback through which a listener receives an integer Bluetooth state value.
 */
package com.tallarix.ellcie_mobile_app_driver.model.broadcast;

public interface IBluetoothSubscriver
{
    void onBluetoothStateChanged(int state);
}
