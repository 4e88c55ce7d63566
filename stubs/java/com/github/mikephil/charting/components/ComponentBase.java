package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): a part of the chart (an axis or the legend)
 * that can be turned off and given a text style. The stand-in chart draws neither the legend, the
 * right axis nor texts, so these settings are not used.
 */
public abstract class ComponentBase {

    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}
