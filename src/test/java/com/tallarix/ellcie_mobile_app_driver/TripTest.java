package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.DashboardController;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticsPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CurrentTripPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.ContactSupportPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CalibrationMalfunctionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.NewTripPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.yann.SensorsDataFragment;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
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
        PairedRun.database().child("Defaults/FeaturesPermissions/RELEASE/RnD").setValue("ALWAYS");
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // The driver's choice: the glasses' sensor data streamed, which the graph shows, and
            // their algorithm's events kept (debug).
            PairedRun.database().child("Users/" + run.uid + "/config/streaming").setValue(true);
            PairedRun.database().child("Users/" + run.uid + "/config/streamingType").setValue("EyeSensor");
            PairedRun.database().child("Users/" + run.uid + "/config/debug").setValue(true);
            activity.findViewById(R.id.dash_but_new).performClick();
            run.until("new trip page", () -> activity.isFragmentVisible(NewTripPage.class));
            pass(run, 1000); // GO takes a tap once its sweep is over
            activity.findViewById(R.id.go_view).performClick();
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));

            Location position = new Location(LocationManager.GPS_PROVIDER);
            position.setLatitude(48.8566);
            position.setLongitude(2.3522);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
            byte[] algoEvent = {0x21, 0x04, 0x10, 0x20};
            run.glasses.sendAlgoEvent(algoEvent);
            run.glasses.sendRiskLevel(4);
            run.until("high risk", () -> "High risk".equals(text(activity, R.id.current_trip_gauge_text)));
            speechEngineReady();
            run.glasses.sendRiskLevel(5);
            run.until("very high risk", () -> "Very high risk".equals(text(activity, R.id.current_trip_gauge_text)));
            assertEquals(Arrays.asList(activity.getString(R.string.voice_drowsiness_detected_level_4),
                    activity.getString(R.string.voice_drowsiness_detected_level_5)), spoken());

            activity.findViewById(R.id.current_trip_fab).performClick();
            run.until("the graph", () -> activity.isFragmentVisible(SensorsDataFragment.class));
            // IR frames of the left eye: id 12, a 5-byte header, then a 2-byte sample every 4
            // bytes; the graph starts from the sixth sample.
            byte[] frame = {12, 0, 0, 0, 0, 0x01, 0x10, 0, 0, 0x01, 0x20, 0, 0, 0x01, 0x30, 0, 0, 0x01, 0x40, 0, 0};
            run.glasses.sendSensorFrame(frame);
            run.glasses.sendSensorFrame(frame);
            LineChart chart = (LineChart) ((ViewGroup) activity.getSupportFragmentManager()
                    .findFragmentByTag(SensorsDataFragment.class.getSimpleName()).getView()).getChildAt(0);
            run.until("the frame on the graph", () -> chart.getData() != null);
            chart.performClick();
            run.until("back to the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));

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
            // The algorithm's events, written to a file during the trip and uploaded after it.
            File events = new File(activity.getFilesDir(), "firebase-storage/algo_event/" + run.uid + "/" + trip);
            run.until("the algorithm's events uploaded", () -> events.list() != null && events.list().length == 1);
            assertArrayEquals(algoEvent, Files.readAllBytes(events.listFiles()[0].toPath()));

            activity.onBackPressed();
            run.until("dashboard", () -> activity.isFragmentVisible(DashboardPage.class));
        }
    }

    @Test
    public void calibrationTroubleLeadsToTheMalfunctionPage() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // A trip that the glasses start by themselves, calibrating, then with a bad signal.
            run.glasses.sendTripChange(2, 0);
            run.until("calibrating", () -> activity.isFragmentVisible(CurrentTripPage.class)
                    && "Calibrating\u2026".equals(text(activity, R.id.current_trip_gauge_text)));
            run.glasses.sendTripChange(3, 0);
            run.until("calibrating again", () -> "Calibrating again\u2026".equals(text(activity, R.id.current_trip_gauge_text)));
            activity.findViewById(R.id.curren_trip_why_recalibration).performClick();
            run.until("malfunction page", () -> activity.isFragmentVisible(CalibrationMalfunctionPage.class));
            activity.findViewById(R.id.malfunction_contact_support_button).performClick();
            run.until("support page", () -> activity.isFragmentVisible(ContactSupportPage.class));
            activity.onBackPressed();
            run.until("malfunction page again", () -> activity.isFragmentVisible(CalibrationMalfunctionPage.class));
            // The trip still runs: retry goes back to its gauge.
            activity.findViewById(R.id.malfunction_retry_trip_button).performClick();
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));

            // The glasses give up calibrating (reason A0): the end of the trip tells why.
            run.glasses.sendTripChange(0, 0xA0);
            run.until("calibration error", () -> activity.getString(R.string.end_of_trip_text_generic_error)
                    .equals(dialogText(activity, "popup_mascot_end_trip", R.id.end_of_trip_text)));
            tap(run, "popup_mascot_end_trip", R.id.end_of_trip_why);
            run.until("malfunction page after the trip", () -> activity.isFragmentVisible(CalibrationMalfunctionPage.class));
            // The trip has ended: retry starts a new one.
            activity.findViewById(R.id.malfunction_retry_trip_button).performClick();
            run.until("a new trip", () -> activity.isFragmentVisible(CurrentTripPage.class)
                    && "0002".equals(TripsManager.getInstance(activity).getTripStatistics().getTripId()));
        }
    }

    @Test
    public void startsHeldByTheLocationSettingOrRefusedByTheGlasses() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            activity.findViewById(R.id.dash_but_new).performClick();
            run.until("new trip page", () -> activity.isFragmentVisible(NewTripPage.class));
            pass(run, 1000);
            // Put on the charger once the page is open: the glasses refuse (3), the app says why.
            run.glasses.sendCharging(true);
            activity.findViewById(R.id.go_view).performClick();
            run.until("the app's message", () -> activity.getString(R.string.disconnect_glasses_from_charger).equals(ShadowToast.getTextOfLatestToast()));
            run.until("the wait is over", () -> activity.getSupportFragmentManager().findFragmentByTag("POP_UP_TAG_WAIT_TRIP_START") == null);
            assertTrue(activity.isFragmentVisible(NewTripPage.class));
            assertEquals(Glasses.TripState.TRIP_STOPPED, Glasses.getInstance().getTripState());
            run.glasses.sendCharging(false);

            // Location off: the app offers the system's location settings, and asks again after.
            LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).setLocationEnabled(false);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            activity.findViewById(R.id.go_view).performClick();
            tap(run, "popup_gps_required", R.id.yes_yesno_dialog);
            run.until("the location settings", () -> shadowOf(activity).getLastIntentSenderRequest() != null);
            assertEquals(211, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            activity.onActivityResult(211, Activity.RESULT_CANCELED, null);

            // Ignored, with a tap on the glasses at the same time: the start finds a trip already
            // running (1) and the app follows that trip.
            run.glasses.sendTripChange(1, 0);
            tap(run, "popup_gps_required", R.id.no_yesno_dialog);
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));
            pass(run, 3000);
            assertEquals(Glasses.TripState.TRIP_STARTED, Glasses.getInstance().getTripState());
            assertEquals("0001", TripsManager.getInstance(activity).getTripStatistics().getTripId());
            assertEquals(activity.getString(R.string.disconnect_glasses_from_charger), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void newTripWithTheGlassesOffStaysOnTheDashboard() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            run.glasses.sendShutdown(0);
            run.until("glasses off", () -> !Glasses.getInstance().isConnectedAndReady());
            activity.findViewById(R.id.dash_but_new).performClick();
            assertEquals(activity.getString(R.string.glasses_must_connected_to_start_trip), ShadowToast.getTextOfLatestToast());
            activity.onBackPressed();
            run.until("the dashboard's controller", () -> activity.getCurrentController() instanceof DashboardController);
            assertTrue(activity.isFragmentVisible(DashboardPage.class));
        }
    }

    @Test
    public void tripTakenUpAfterALostLinkRemindsABreakOnTime() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            run.glasses.sendTripChange(1, 0);
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));
            run.glasses.setInRange(false);
            run.until("connection lost", () -> "Connection lost".equals(dialogText(activity, "popup_mascot_end_trip", R.id.end_of_trip_title)));
            tap(run, "popup_mascot_end_trip", R.id.end_of_trip_close);

            // Back in range two hours later: the glasses' status frame (0 running, for 7200 s,
            // trip 0001) brings the trip back, its duration from the glasses.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
            run.glasses.setInRange(true);
            run.until("the trip's duration", () -> activity.isFragmentVisible(CurrentTripPage.class)
                    && "2 h 00 min".equals(text(activity, R.id.travel_time_value)));
            assertEquals("0001", TripsManager.getInstance(activity).getTripStatistics().getTripId());
            speechEngineReady();

            // The reminder comes after the profile's break period (90 min) of the trip in the app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(89));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("pause"));
            // It comes while the app is in the background: a notification, and the dialog on return.
            run.run.controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("Pause", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
            run.run.controller.start().resume();
            run.until("the break reminder", () -> activity.getSupportFragmentManager().findFragmentByTag("pause") != null);
            List<String> spoken = spoken();
            assertEquals(activity.getString(R.string.voice_pause_about_trip), spoken.get(spoken.size() - 1));
        }
    }

    @Test
    public void demoTripPlaysBothAlertsThenNoRisk() throws Exception {
        PairedRun.database().child("Defaults/FeaturesPermissions/RELEASE/prettyTripDemo").setValue("ALWAYS");
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            run.glasses.sendTripChange(1, 0);
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));
            activity.findViewById(R.id.more_trip_image).performClick();
            run.until("the demo offered", () -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
            activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
            speechEngineReady();
            // One step every 5 s: level 4, level 5, the glasses' alarm, back to level 1.
            pass(run, 5000);
            assertEquals("High risk", text(activity, R.id.current_trip_gauge_text));
            pass(run, 5000);
            assertEquals("Very high risk", text(activity, R.id.current_trip_gauge_text));
            pass(run, 10000);
            assertEquals("No risk", text(activity, R.id.current_trip_gauge_text));
            assertTrue(spoken().containsAll(Arrays.asList(activity.getString(R.string.voice_drowsiness_detected_level_4),
                    activity.getString(R.string.voice_drowsiness_detected_level_5))));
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
    static List<String> spoken() {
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
