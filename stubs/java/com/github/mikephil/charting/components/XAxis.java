package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): the x axis; its position and label angle
 * are not drawn.
 */
public class XAxis extends AxisBase {

    public void setPosition(XAxisPosition position) {
    }

    public void setLabelRotationAngle(float angle) {
    }

    /**
     * Where the labels go.
     */
    public enum XAxisPosition {
        BOTTOM
    }
}
