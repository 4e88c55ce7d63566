package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticsPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CurrentTripPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.NewTripPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Map;

/**
 * The trip: started from the dashboard, the glasses' risk levels on the gauge and spoken, the
 * phone's position written, stopped from the gauge, the end of the trip and its statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class TripTest {

    private static final String FEEDBACK_URL = "https://feedback.example/form?";

    @Test
    public void driverStartsATripHearsTwoRiskLevelsAndStopsIt() throws Exception {
        // The role's feedback link, read when the glasses' session starts.
        PairedRun.database().child("Defaults/FeaturesPermissions/RELEASE/feedback").setValue("ALWAYS");
        PairedRun.database().child("Defaults/urls/RELEASE/feedback/url").setValue(FEEDBACK_URL);
        PairedRun.database().child("Defaults/urls/RELEASE/feedback/paramTripId").setValue("trip=");
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            activity.findViewById(R.id.dash_but_new).performClick();
            run.until("new trip page", () -> activity.isFragmentVisible(NewTripPage.class));
            pass(run, 1000); // GO takes a tap once its sweep is over
            activity.findViewById(R.id.go_view).performClick();
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));

            Location position = new Location(LocationManager.GPS_PROVIDER);
            position.setLatitude(48.8566);
            position.setLongitude(2.3522);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
            run.glasses.sendRiskLevel(4);
            run.until("high risk", () -> "High risk".equals(text(activity, R.id.current_trip_gauge_text)));
            speechEngineReady();
            run.glasses.sendRiskLevel(5);
            run.until("very high risk", () -> "Very high risk".equals(text(activity, R.id.current_trip_gauge_text)));
            assertEquals(Arrays.asList(activity.getString(R.string.voice_drowsiness_detected_level_4),
                    activity.getString(R.string.voice_drowsiness_detected_level_5)), spoken());

            View gauge = activity.findViewById(R.id.current_trip_gauge);
            gauge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, gauge.getWidth() * 0.45f, gauge.getHeight() * 0.45f, 0));
            tap(run, "popup_ask_feedback", R.id.yes_yesno_dialog);
            Intent feedback = shadowOf(activity).getNextStartedActivity();
            assertTrue(feedback.getDataString().startsWith(FEEDBACK_URL + "trip=" + PairedRun.EMAIL + "_"));
            run.until("end of trip", () -> dialogText(activity, "popup_mascot_end_trip", R.id.end_of_trip_title) != null);
            assertEquals("Phew", dialogText(activity, "popup_mascot_end_trip", R.id.end_of_trip_title));
            tap(run, "popup_mascot_end_trip", R.id.end_of_trip_close);
            run.until("the trip's statistics", () -> activity.isFragmentVisible(StatisticsPage.class));

            // What the app writes of the trip: the glasses' best mean value and the positions.
            String trip = PairedRun.SERIAL_NUMBER + "/0001";
            assertEquals("42", run.valueAt("Trips/" + run.uid + "/" + trip + "/bestMeanValue"));
            Map<?, ?> points = (Map<?, ?>) run.valueAt("TripDetails/" + run.uid + "/" + trip + "/gps/coord");
            assertTrue(points.size() >= 2); // the new position, then with each risk level
            assertEquals("48.8566", ((Map<?, ?>) points.values().iterator().next()).get("lat"));

            activity.onBackPressed();
            run.until("dashboard", () -> activity.isFragmentVisible(DashboardPage.class));
        }
    }

    /** Lets this much of the looper's time pass. */
    static void pass(PairedRun run, long ms) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        run.until(ms + " ms", () -> SystemClock.uptimeMillis() >= end);
    }

    /**
     * The phone's speech engine's part: it tells the app's TextToSpeech that it is ready.
     */
    static void speechEngineReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** What the speech engine has said. */
    static java.util.List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static String text(HomeActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The text of a view of the dialog shown under this tag, or null while it is not shown. */
    static String dialogText(HomeActivity activity, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null || dialog.getDialog() == null ? null : ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    /** Taps a button of the dialog shown under this tag, once it is shown. */
    static void tap(PairedRun run, String tag, int button) throws Exception {
        run.until(tag, () -> run.activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) run.activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }
}
