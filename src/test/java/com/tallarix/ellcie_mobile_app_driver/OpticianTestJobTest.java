/*
 * Drives the optician test end to end on one paired run. The database first gets the role's
 * permission and the test settings, the drawer opens the welcome page, and start() moves on to the
 * running page. The glasses' blinks and the optician's taps on the eye button then feed the
 * counter. Each finished test is read back as the entry with the greatest key under
 * Optician/tests/<uid>/<serial>. The second test runs four tests in a row on the same run, since
 * each stop brings the welcome page back and start() waits for it first.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest.RunningOpticianTestPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest.WelcomeOpticianTestPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The optician test, from the drawer's entry that the user's role allows: the glasses count the
 * wearer's blinks while the optician taps the eye, the result goes to the database and the
 * sensor file to the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class OpticianTestJobTest {

    /**
     * Tag of the dialog that reports an ended test; closePopup and the cancel check both look it
     * up by this tag.
     */
    private static final String POPUP = "POP_UP_TAG_GLASSES_DISCONNECTED_OPTICIAN_TEST";

    @Test
    public void opticianRunsAPassingTest() throws Exception {
        // Closing the run closes the app and destroys EllcieService if the app had started it.
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            Map<String, Object> settings = new HashMap<>();
            settings.put("countOfRequiredBlinks", 3);
            settings.put("countOfBlinksToDetectByOptician", 4);
            // Written before the page opens so the test reads these values; the running page then
            // shows 0 out of the 4 taps expected.
            PairedRun.database().child("Defaults/opticianTest").setValue(settings);
            openFromTheMenu(run);
            start(run);
            assertEquals("0/4", text(activity, R.id.test_result_textview));

            // The glasses see three of the four blinks that the optician taps.
            for (int blink = 1; blink <= 4; blink++) {
                // The fourth tap has no blink from the glasses, so 3 of 4 are seen, which still
                // meets the 3 required.
                if (blink < 4) {
                    run.glasses.sendBlink();
                }
                // A condition that is already true makes until() run exactly one step (service
                // hosting plus 100 ms of looper time), so the blink is handled before the tap.
                run.until("blink " + blink, () -> true);
                activity.findViewById(R.id.eye_button_optician_running_test_page).performClick();
            }
            run.until("the result", () -> activity.getString(R.string.optician_test_pass_with_success)
                    .equals(text(activity, R.id.test_result_textview)));
            Map<String, Object> test = lastTest(run);
            assertEquals("TEST_DONE", test.get("stopReason"));
            // Four entries, as many as the optician's taps.
            assertEquals(4, ((Map<?, ?>) test.get("events")).size());
            // The TreeMap sorts the keys, so the text does not depend on the order of the map read
            // from the database.
            assertEquals("{blinksDetectedByGlasses=3, blinksExpected=3, success=true}", new TreeMap<>((Map<?, ?>) test.get("outcome")).toString());
            File file = new File(activity.getFilesDir(), "firebase-storage/optician/" + run.uid + "/" + PairedRun.SERIAL_NUMBER);
            // The sensor file, named after the test, holds the three frames of the blinks.
            String name = run.uid + "_" + PairedRun.SERIAL_NUMBER + "_" + test.get("startTs") + "-001";
            // length() is 0 while the file is absent, so this also waits for the upload to finish.
            run.until("the sensor file uploaded", () -> new File(file, name).length() == 27);
        }
    }

    @Test
    public void theTestStopsOnCancelErrorTimeoutAndDisconnection() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            openFromTheMenu(run);
            start(run);
            // Cancels while the test is running; the welcome page must come back without a popup.
            activity.findViewById(R.id.cancel_button_optician_test_running_page).performClick();
            run.until("welcome page", () -> activity.isFragmentVisible(WelcomeOpticianTestPage.class));
            // A stop of the glasses after the cancel is no longer the test's.
            run.glasses.sendTripChange(0, 0xA1);
            // One step so the glasses' stop is delivered and can be ignored.
            run.until("stop event", () -> true);
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(POPUP));
            assertEquals("TEST_CANCELLED_BY_USER", lastTest(run).get("stopReason"));
            assertNull(lastTest(run).get("errorCode"));

            start(run);
            // The same stop during a running test ends it with an error; the code sent as 0xA1 is
            // stored as the text "A1".
            run.glasses.sendTripChange(0, 0xA1);
            closePopup(run, R.string.oups_optician_test_description_message);
            assertEquals("ERROR", lastTest(run).get("stopReason"));
            assertEquals("A1", lastTest(run).get("errorCode"));

            start(run);
            // Moves the main looper's clock five minutes ahead without any blink, which reaches
            // the test's timeout.
            ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
            closePopup(run, R.string.user_blink_doesnt_blink_enough);
            assertEquals("TIMEOUT", lastTest(run).get("stopReason"));

            start(run);
            // Switching the glasses off during the test ends it as a disconnection.
            run.glasses.sendShutdown(1);
            closePopup(run, R.string.please_reconnect_glasses_message);
            assertEquals("GLASSES_DISCONNECTED", lastTest(run).get("stopReason"));
        }
    }

    /** The role's permission as the server gives it, then the drawer's entry. */
    private static void openFromTheMenu(PairedRun run) throws Exception {
        // The path holds RELEASE, the role that signedInUser stores in the profile.
        PairedRun.database().child("Defaults/FeaturesPermissions/RELEASE/opticianTest").setValue("ALWAYS");
        Drawer.open(run, R.string.testOpticienTextMenu);
    }

    private static void start(PairedRun run) throws Exception {
        HomeActivity activity = run.activity();
        // Waiting for the welcome page first lets start() follow both the drawer and a test that
        // has just ended.
        run.until("welcome page", () -> activity.isFragmentVisible(WelcomeOpticianTestPage.class));
        activity.findViewById(R.id.begin_optician_test_welcome_page).performClick();
        run.until("test page", () -> activity.isFragmentVisible(RunningOpticianTestPage.class));
    }

    /** Checks the popup's message and taps its button; the welcome page is back. */
    private static void closePopup(PairedRun run, int message) throws Exception {
        HomeActivity activity = run.activity();
        // Both are awaited so the stop is fully handled before the message is read.
        run.until("popup", () -> activity.getSupportFragmentManager().findFragmentByTag(POPUP) != null
                && activity.isFragmentVisible(WelcomeOpticianTestPage.class));
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(POPUP);
        assertEquals(activity.getString(message), ((TextView) popup.getDialog().findViewById(R.id.reason_text_dialog_permission)).getText().toString());
        popup.getDialog().findViewById(R.id.button_ok_permission_required).performClick();
        // Waiting for the dialog to close keeps a later closePopup from finding this one.
        run.until("popup closed", () -> activity.getSupportFragmentManager().findFragmentByTag(POPUP) == null);
    }

    /** The newest test of the user's glasses in the database. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastTest(PairedRun run) throws Exception {
        // Requires at least one stored test: with nothing at the path, value is null and building
        // the TreeMap throws.
        Map<String, Object> tests = (Map<String, Object>) run.valueAt("Optician/tests/" + run.uid + "/" + PairedRun.SERIAL_NUMBER);
        // Keys sort as strings, so lastEntry is the greatest key.
        return (Map<String, Object>) new TreeMap<>(tests).lastEntry().getValue();
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
