/*
 * Event that carries one TripStatistics object, annotated as non-null at construction, and hands
 * it back through its getter.
 */
package com.tallarix.ellcie_mobile_app_driver.event;

import android.support.annotation.NonNull;

import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;

public class UpdateStatisticPageEvent {

    private TripStatistics mTripStatistics;

    public UpdateStatisticPageEvent(@NonNull TripStatistics tripStatistics) {
        mTripStatistics = tripStatistics;
    }

    public TripStatistics getTripStatistics() {
        return mTripStatistics;
    }
}
