package com.tallarix.ellcie_mobile_app_driver.ble.event;

import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;

/**
 * Event triggered to notify GraphFragment updates it's views
 *
 */
public class SensorDataMessageEvent {
    private boolean mFirstGraph;
    private double mSensorValueF;
    private double mCounter;
    /**
     * The y-axis bounds are stored as supplied, with no check that min is at most max.
     */
    private double mMinValue;
    private double mMaxValue;
    private SensorEnum mGraphId;
    private EyeSensorTypeEnum mEyeSensorType;

    /**
     * Default constructor
     *
     * @param firstGraph   Is it the first chart ?
     * @param value        Chart value
     * @param selectedItem Selected chart
     * @param eyeSensorType Selected eye sensor to configure
     * @param counter Point counter for x going
     * @param minValue Min value of the y axis
     * @param maxValue Max value of the y axis
     */
    public SensorDataMessageEvent(boolean firstGraph, double value, SensorEnum selectedItem, EyeSensorTypeEnum eyeSensorType, double counter, double minValue, double maxValue) {
        // The arguments run value, graph, eye sensor, counter, min, max, which is not the field
        // order. Counter, min and max are all doubles, so swapping them still compiles and
        // silently misplaces points or axis bounds.
        this.mFirstGraph = firstGraph;
        this.mGraphId = selectedItem;
        this.mSensorValueF = value;
        this.mCounter = counter;
        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mEyeSensorType = eyeSensorType;
    }

    public boolean isFirstGraph() {
        return mFirstGraph;
    }

    public double getSensorValueF() {
        return mSensorValueF;
    }

    /**
     * This returns the value passed to the constructor as selectedItem.
     */
    public SensorEnum getSelectedGraph() {
        return mGraphId;
    }

    public double getCounter() {
        return mCounter;
    }

    public double getMinValue() {
        return mMinValue;
    }

    public double getMaxValue() {
        return mMaxValue;
    }

    public EyeSensorTypeEnum getEyeSensorType() {
        return mEyeSensorType;
    }
}
