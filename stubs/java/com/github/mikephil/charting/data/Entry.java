package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart 3.0 (not to be had here): one point of a data set, with the app's
 * data attached.
 */
public class Entry {

    private final float mX;
    private final float mY;
    private final Object mData;

    public Entry(float x, float y, Object data) {
        mX = x;
        mY = y;
        mData = data;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public Object getData() {
        return mData;
    }
}
