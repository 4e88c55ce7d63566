package com.github.mikephil.charting.animation;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): the easing of a chart animation. The stand-
 * in chart shows its data at once, so none is applied.
 */
public class Easing {

    private Easing() {
    }

    /**
     * The easing curves named by the app.
     */
    public enum EasingOption {
        Linear
    }
}
