package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): the entries of one line and how it is
 * drawn. The stand-in chart draws the line in its colour and, when asked, a circle of the circle
 * colour and radius at each entry; value texts, fills, circle holes and highlights are not drawn.
 */
public class LineDataSet {

    private final List<Entry> mEntries;
    private int mColor = Color.DKGRAY;
    private boolean mIsDrawCircles = true;
    private int mCircleColor = Color.DKGRAY;
    private float mCircleRadius = 4f;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
    }

    public List<Entry> getValues() {
        return mEntries;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setDrawCircles(boolean enabled) {
        mIsDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mIsDrawCircles;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setCircleColorHole(int color) {
    }

    public void setCircleHoleRadius(float radius) {
    }

    public void setDrawFilled(boolean enabled) {
    }

    public void setFillColor(int color) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setHighLightColor(int color) {
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    }

    public void setHighlightLineWidth(float width) {
    }
}
