/*
 * Reasons an optician test stops, each carrying a fixed integer code from zero to five.
 */
package com.tallarix.ellcie_mobile_app_driver.model.opticianTest;

public enum StopReason {
    TEST_DONE(0),
    TEST_CANCELLED_BY_USER(1),
    GLASSES_DISCONNECTED(2),
    SENSOR_ERROR(3),
    TIMEOUT(4),
    ERROR(5),
    ;

    private int mStopReason;

    StopReason(int reason) {
        mStopReason = reason;
    }

    public int getStopReason() {
        return mStopReason;
    }
}
