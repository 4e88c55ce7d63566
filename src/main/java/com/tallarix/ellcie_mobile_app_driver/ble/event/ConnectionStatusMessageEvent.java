package com.tallarix.ellcie_mobile_app_driver.ble.event;

/**
 * Event to notify the Service Connection that the Service is ready
 *
 */
public class ConnectionStatusMessageEvent {
    // Default constructor
    public ConnectionStatusMessageEvent() {}
}
