package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): a y axis.
 */
public class YAxis extends AxisBase {

    /**
     * Which y axis a setting is for.
     */
    public enum AxisDependency {
        LEFT
    }
}
