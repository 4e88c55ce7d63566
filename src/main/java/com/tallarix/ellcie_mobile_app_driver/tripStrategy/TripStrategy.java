package com.tallarix.ellcie_mobile_app_driver.tripStrategy;

/**
 * Strategy defining pop up launching when trip starts/stops
 */
public interface TripStrategy {
    /**
     * Runs this trip transition and shows its pop-ups.
     */
    void execute();
}
