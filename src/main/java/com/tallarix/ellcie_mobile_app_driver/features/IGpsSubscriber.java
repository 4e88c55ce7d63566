/*
 * Callback contract receiving one position as a latitude and longitude pair.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

public interface IGpsSubscriber {
    void done(double latitude, double longitude);
}
