package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): the chart's legend, which the stand-in
 * doesn't draw.
 */
public class Legend extends ComponentBase {
}
