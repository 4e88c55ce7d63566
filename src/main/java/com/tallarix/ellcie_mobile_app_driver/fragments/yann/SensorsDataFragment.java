/*
 * Builds two equal-height line charts in code, and while the fragment is started, appends each
 * event's value to the first or second chart's rolling list. Each list keeps at most 500 points,
 * and the chart's data is rebuilt from it on every event.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.yann;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.event.SensorDataMessageEvent;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Live graphs of the glasses' streamed sensor data during a trip: one chart per graph of
 * SensorDataStreamManager, fed by its SensorDataMessageEvent posts. A tap on a graph goes back to
 * the trip's gauge.
 */
public class SensorsDataFragment extends Fragment {

    /**
     * Points kept on a chart, as many as the stream manager's widest window.
     */
    private static final int MAX_POINTS = 500;

    private LineChart mFirstChart;
    private LineChart mSecondChart;
    /**
     * Rolling windows of points, one per chart, trimmed from the front.
     */
    private final List<Entry> mFirstEntries = new ArrayList<>();
    private final List<Entry> mSecondEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        mFirstChart = new LineChart(getContext(), null);
        mSecondChart = new LineChart(getContext(), null);
        // A height of 0 with a weight of 1 for each chart splits the vertical space evenly between
        // the two.
        layout.addView(mFirstChart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(mSecondChart, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        View.OnClickListener toGauge = v -> TripController.getInstance((HomeActivity) getActivity()).goFromGraphToGauge();
        mFirstChart.setOnClickListener(toGauge);
        mSecondChart.setOnClickListener(toGauge);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events arrive only after
        // onCreateView has built the charts and only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSensorDataMessageEvent(SensorDataMessageEvent event) {
        // isFirstGraph picks both the list here and the chart below, so the two always match.
        List<Entry> entries = event.isFirstGraph() ? mFirstEntries : mSecondEntries;
        // The x value is the event's counter and the y value is the sensor value.
        entries.add(new Entry((float) event.getCounter(), (float) event.getSensorValueF(), null));
        // The 501st point takes the size to 501, so the oldest point is removed and the window
        // stays at 500.
        if (entries.size() > MAX_POINTS) {
            entries.remove(0);
        }
        LineChart chart = event.isFirstGraph() ? mFirstChart : mSecondChart;
        // A copy of the list is handed to the data set, labelled with the selected graph's number.
        chart.setData(new LineData(new LineDataSet(new ArrayList<>(entries), String.valueOf(event.getSelectedGraph()))));
        // invalidate makes the chart redraw with the new data.
        chart.invalidate();
    }
}
