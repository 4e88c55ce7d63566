/*
 * Callbacks from the trips list: a row was tapped, or scrolling stopped on the last row.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripFb;

public interface MyTripsListener
{
    void onClick(TripFb tripFb);
    void onScrolled();
}
