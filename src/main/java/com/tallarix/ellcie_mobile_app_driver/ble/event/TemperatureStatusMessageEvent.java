package com.tallarix.ellcie_mobile_app_driver.ble.event;

/**
 * Event to notify TemperatureFragment that it should update it's view
 *
 */
public class TemperatureStatusMessageEvent {
    // Default constructor
    public TemperatureStatusMessageEvent() {}
}
