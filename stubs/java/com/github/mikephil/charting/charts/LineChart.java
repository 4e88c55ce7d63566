package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Stand-in for MPAndroidChart 3.0's LineChart (the library can't be had here): a plain view that
 * keeps its data sets and draws them as lines, with their circles, across its whole width and
 * between the left axis' minimum and maximum (else the data's). A tap selects the entry drawn
 * nearest to it and tells the listener. It has no zoom, drag, animation, texts or highlight, so
 * those settings are accepted and not used.
 */
public class LineChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float[] mOffsets = new float[4];
    private LineData mData;
    private OnChartValueSelectedListener mListener;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(2 * mDensity);
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Space kept free around the lines, in dp.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mOffsets = new float[] {left, top, right, bottom};
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Draws the data at once.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void setDescription(Description description) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawMarkers(boolean enabled) {
    }

    public void setVisibleYRangeMinimum(float range, YAxis.AxisDependency axis) {
    }

    public void setVisibleYRangeMaximum(float range, YAxis.AxisDependency axis) {
    }

    /**
     * The whole range is always shown, so there is nothing to move to.
     */
    public void moveViewToAnimated(float xValue, float yValue, YAxis.AxisDependency axis, long durationMillis) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            return;
        }
        for (LineDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (int i = 1; i < set.getValues().size(); i++) {
                float[] from = toPixels(set.getValues().get(i - 1));
                float[] to = toPixels(set.getValues().get(i));
                canvas.drawLine(from[0], from[1], to[0], to[1], mPaint);
            }
            mPaint.setColor(set.getCircleColor());
            for (int i = 0; set.isDrawCirclesEnabled() && i < set.getValues().size(); i++) {
                float[] point = toPixels(set.getValues().get(i));
                canvas.drawCircle(point[0], point[1], set.getCircleRadius() * mDensity, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            select(event.getX(), event.getY());
            performClick();
        }
        return true;
    }

    /**
     * Tells the listener of the entry drawn nearest to the point, or that there is none.
     */
    private void select(float x, float y) {
        Entry nearest = null;
        int nearestSet = -1;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; mData != null && i < mData.getDataSets().size(); i++) {
            for (Entry entry : mData.getDataSets().get(i).getValues()) {
                float[] point = toPixels(entry);
                double distance = Math.hypot(point[0] - x, point[1] - y);
                if (distance < nearestDistance) {
                    nearest = entry;
                    nearestSet = i;
                    nearestDistance = distance;
                }
            }
        }
        if (mListener != null && nearest != null) {
            mListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearest.getY(), nearestSet));
        } else if (mListener != null) {
            mListener.onNothingSelected();
        }
    }

    /**
     * Where the entry is drawn: its x over the data's x range, its y over the left axis' range.
     */
    private float[] toPixels(Entry entry) {
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry value : set.getValues()) {
                xMin = Math.min(xMin, value.getX());
                xMax = Math.max(xMax, value.getX());
                yMin = Math.min(yMin, value.getY());
                yMax = Math.max(yMax, value.getY());
            }
        }
        yMin = mAxisLeft.getAxisMinimumOr(yMin);
        yMax = mAxisLeft.getAxisMaximumOr(yMax);
        float left = getPaddingLeft() + mOffsets[0] * mDensity;
        float top = getPaddingTop() + mOffsets[1] * mDensity;
        float width = getWidth() - getPaddingRight() - mOffsets[2] * mDensity - left;
        float height = getHeight() - getPaddingBottom() - mOffsets[3] * mDensity - top;
        float x = xMax > xMin ? (entry.getX() - xMin) / (xMax - xMin) : 0.5f;
        float y = yMax > yMin ? (entry.getY() - yMin) / (yMax - yMin) : 0.5f;
        return new float[] {left + x * width, top + (1 - y) * height};
    }
}
