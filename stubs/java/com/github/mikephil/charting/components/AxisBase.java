package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): an axis. Its minimum and maximum, when set,
 * bound what the stand-in chart shows; lines, grid, labels and their spacing are not drawn.
 */
public abstract class AxisBase extends ComponentBase {

    private Float mMinimum;
    private Float mMaximum;

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
    }

    public void setAxisMinimum(float minimum) {
        mMinimum = minimum;
    }

    public void setAxisMaximum(float maximum) {
        mMaximum = maximum;
    }

    /**
     * The minimum set, else the given one.
     */
    public float getAxisMinimumOr(float dataMinimum) {
        return mMinimum != null ? mMinimum : dataMinimum;
    }

    /**
     * The maximum set, else the given one.
     */
    public float getAxisMaximumOr(float dataMaximum) {
        return mMaximum != null ? mMaximum : dataMaximum;
    }
}
