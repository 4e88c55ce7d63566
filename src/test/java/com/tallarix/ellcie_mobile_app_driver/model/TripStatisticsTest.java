package com.tallarix.ellcie_mobile_app_driver.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The figures of a trip's statistics, computed from its times and points.
 */
@RunWith(RobolectricTestRunner.class)
public class TripStatisticsTest {

    /**
     * The trip page's figures with points are in TripHistoryTest; here the other branches.
     */
    @Test
    public void durationShowsTheLargestUnitsAndRisksWithoutPointsTheirDefaults() {
        assertEquals("--", TripStatistics.getTripDuration(0, 1500000000000L));
        assertEquals("2min", TripStatistics.getTripDuration(1500000125000L, 1500000000000L));
        assertEquals("1h", TripStatistics.getTripDuration(1500003630000L, 1500000000000L));

        TripStatistics statistics = new TripStatistics();
        assertEquals(0, statistics.getDepartureRisk());
        assertEquals(TripStatistics.MINIMUM_RISK, statistics.getArrivalRisk());
    }
}
