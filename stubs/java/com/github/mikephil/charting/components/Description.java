package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): the chart's description text, which the
 * stand-in doesn't draw.
 */
public class Description extends ComponentBase {
}
