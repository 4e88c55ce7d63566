package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The trip history: the signed-in user's trips as the server writes them, newest first, and the
 * statistics of one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryTest {

    private static final long DEPARTURE = 1500000000000L;

    @Test
    public void opensTheStatisticsOfATripFromTheList() throws Exception {
        try (AppRun run = SignedInRun.start(Collections.emptyMap())) {
            HomeActivity activity = run.activity();
            // The drawer's list is filled once glasses are paired: its history entry calls this.
            activity.goToHistoryPage();
            run.until("the empty list's message", () -> isShown(activity.findViewById(R.id.no_trips_message_text_view)));

            // The server writes a trip at its end; the open list follows the database. The newest
            // trip comes first; a maximum risk out of 1 to 5 is shown as none.
            putTrip("t1", DEPARTURE, DEPARTURE + 3725000L, 4, new long[][] {
                    {DEPARTURE + 90000L, 4}, {DEPARTURE + 30000L, 1}, {DEPARTURE, 0}, {DEPARTURE + 150000L, 3}, {DEPARTURE + 60000L, 2}});
            putTrip("t2", DEPARTURE + 86400000L, DEPARTURE + 86445000L, 7, new long[0][]);
            RecyclerView list = activity.findViewById(R.id.my_trips_recycler);
            run.until("two trips", () -> isShown(list) && list.getChildCount() == 2);
            assertEquals("Duration : 45s", text(list.getChildAt(0), R.id.my_trips_duration));
            assertEquals("Maximum risk : --", text(list.getChildAt(0), R.id.my_trips_maximum_risk));
            assertEquals("Maximum risk : 4", text(list.getChildAt(1), R.id.my_trips_maximum_risk));

            list.getChildAt(1).performClick();
            run.until("the trip's statistics", () -> activity.isFragmentVisible(StatisticsPage.class));
            RecyclerView figures = activity.findViewById(R.id.recycler);
            run.until("the figures", () -> figures.getChildCount() == 7);
            assertEquals("Departure time = " + time(activity, DEPARTURE), row(figures, 0));
            assertEquals("Arrival time = " + time(activity, DEPARTURE + 3725000L), row(figures, 1));
            assertEquals("Duration = 1h2min", row(figures, 2));
            assertEquals("Maximum risk = 4", row(figures, 4));
            // Risk 0 is no level: the first point with one is the departure's.
            assertEquals("Risk at departure = 1", row(figures, 5));
            assertEquals("Risk on arrival = 3", row(figures, 6));

            // The chart holds the four points with a level; a tap at its right end shows the last.
            LineChart chart = activity.findViewById(R.id.chart);
            assertEquals(4, chart.getData().getDataSets().get(0).getValues().size());
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() - 1, chart.getHeight() / 2f, 0));
            assertEquals("03", text(activity.getWindow().getDecorView(), R.id.marker_level));
            assertTrue(text(activity.getWindow().getDecorView(), R.id.marker_date_hour).endsWith(time(activity, DEPARTURE + 150000L)));

            activity.findViewById(R.id.send_comment_to_tallarix_button).performClick();
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@example.com?subject=Android%20app%20feedback", mail.getDataString());
        }
    }

    /**
     * A trip and its points (time, level) as the server writes them.
     */
    private static void putTrip(String tripId, long departure, long arrival, long maxRisk, long[][] points) {
        Map<String, Object> trip = new HashMap<>();
        trip.put("departureTS", departure);
        trip.put("arrivalTS", arrival);
        trip.put("glasses", "SN1");
        trip.put("maxRisk", maxRisk);
        Map<String, Object> pointNodes = new HashMap<>();
        for (long[] point : points) {
            Map<String, Object> node = new HashMap<>();
            node.put("t", point[0]);
            node.put("v", point[1]);
            node.put("lat", 48.86);
            node.put("long", 2.33);
            pointNodes.put(String.valueOf(point[0]), node);
        }
        SignedInRun.ref("TripDetails/" + SignedInRun.uid() + "/SN1/" + tripId + "/points").setValue(pointNodes);
        SignedInRun.ref("Trips/" + SignedInRun.uid() + "/SN1/" + tripId).setValue(trip);
    }

    private static String time(HomeActivity activity, long timestamp) {
        return android.text.format.DateFormat.getTimeFormat(activity).format(new Date(timestamp));
    }

    private static String row(RecyclerView figures, int position) {
        View row = figures.getChildAt(position);
        return text(row, R.id.text) + " = " + text(row, R.id.infos);
    }

    private static boolean isShown(View view) {
        return view != null && view.isShown();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
