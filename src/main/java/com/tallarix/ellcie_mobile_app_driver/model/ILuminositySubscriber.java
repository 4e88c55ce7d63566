package com.tallarix.ellcie_mobile_app_driver.model;

/**
 * Told each ambient light value that LuminosityListener reads from the phone's light sensor.
 */
public interface ILuminositySubscriber {

    /**
     * @param luminosity the ambient light, in lux.
     */
    void onLuminosityReceived(float luminosity);
}
