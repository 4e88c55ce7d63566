/*
 * Three BLE connection states, declared as connecting, subscribing, then ready for user.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service;

public enum BleState {
    CONNECTING,
    SUBSCRIBING,
    READY_FOR_USER
}
