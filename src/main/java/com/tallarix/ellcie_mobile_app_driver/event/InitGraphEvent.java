/*
 * Event carrying what is needed to set up a sensor graph: a list of readings, the sensor's byte
 * id, minimum and maximum values and a minimum delta, all stored as given and exposed by getters.
 */
package com.tallarix.ellcie_mobile_app_driver.event;

import java.util.List;

public class InitGraphEvent {
    /**
     * The list reference is stored rather than copied, so later changes by the sender show through
     * the getter.
     */
    List<Double> mSensorsDataValuesF;
    private byte mSensorId;
    private double mMinValue;
    private double mMaxValue;
    private double mMinDelta;

    public InitGraphEvent(List<Double> sensorsDataValuesF, byte sensorId, double minValue, double maxValue, double minDelta) {
        mSensorsDataValuesF = sensorsDataValuesF;
        mSensorId = sensorId;
        mMinValue = minValue;
        mMaxValue = maxValue;
        mMinDelta = minDelta;
    }

    public List<Double> getSensorsDataValuesF() {
        return mSensorsDataValuesF;
    }

    public byte getSensorId() {
        return mSensorId;
    }

    public double getMinValue() {
        return mMinValue;
    }

    public double getMaxValue() {
        return mMaxValue;
    }

    public double getMinDelta() {
        return mMinDelta;
    }
}
