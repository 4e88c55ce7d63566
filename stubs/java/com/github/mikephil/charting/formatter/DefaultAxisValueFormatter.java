package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): labels a value with a fixed number of
 * decimals.
 */
public class DefaultAxisValueFormatter implements IAxisValueFormatter {

    private final int mDigits;

    public DefaultAxisValueFormatter(int digits) {
        mDigits = digits;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return String.format(Locale.getDefault(), "%." + mDigits + "f", value);
    }
}
