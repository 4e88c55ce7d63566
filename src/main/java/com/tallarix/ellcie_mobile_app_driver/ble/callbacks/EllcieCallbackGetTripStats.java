package com.tallarix.ellcie_mobile_app_driver.ble.callbacks;

import com.tallarix.ellcie_mobile_app_driver.model.Contact;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;

import java.util.List;

/**
 *  Callback when the SDK receives trip stats from the Ellcie glasses.
 *
 */
public interface EllcieCallbackGetTripStats {

    /**
     * Callback when the SDK receives trip stats from the Ellcie glasses.
     * @param tripStatistics the trip stats
     * @param contacts the list of contacts
     */
    void done(TripStatistics tripStatistics, List<Contact> contacts);

}
