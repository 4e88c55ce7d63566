/*
 * Event with no data; its type alone signals that the trip-started state changed.
 */
package com.tallarix.ellcie_mobile_app_driver.event;

public class TripStartedStateChangeEvent {

    public TripStartedStateChangeEvent() {}


}
