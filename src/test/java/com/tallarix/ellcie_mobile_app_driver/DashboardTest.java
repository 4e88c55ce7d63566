/*
 * Drives the dashboard of a paired app under Robolectric. Each test opens a PairedRun in
 * try-with-resources, so the run is closed even when an assertion fails. A test acts on the
 * activity's views or on run.glasses, then polls run.until until the app's reaction shows.
 * Commands sent to the glasses are checked as hex strings through received, notifications through
 * the shadow notification manager, and dialogs are answered by tag through answer once the
 * fragment manager holds them. The version-check test clears its system property and deletes its
 * table file in a finally block, even if the run fails.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.features.ConnectionFeature;
import com.tallarix.ellcie_mobile_app_driver.features.FindMyPhoneFeature;
import com.tallarix.ellcie_mobile_app_driver.features.SynchronizeGlassesFeature;
import com.tallarix.ellcie_mobile_app_driver.features.callFeature.PhonecallListener;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.HelpConnectionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.versioncheck.VersionCheckServer;

/**
 * The dashboard and the glasses' controls, with the glasses stand-in connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void driverSeesTheBatteryAndMakesTheGlassesRing() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // The level reads 80% before anything is sent, so run.glasses starts at that level.
            // The title shows that the dashboard already treats the glasses as connected.
            assertEquals("80%", text(activity, R.id.toolbar_glass_percent));
            assertEquals(activity.getString(R.string.dashboard_connected_glasses), text(activity, R.id.title1));

            // Battery and temperature reach the views asynchronously, so each is polled with until
            // rather than asserted right after the send; the temperature is shown with a °C
            // suffix.
            run.glasses.sendBatteryLevel(60);
            run.until("battery shown", () -> "60%".equals(text(activity, R.id.toolbar_glass_percent)));
            run.glasses.sendTemperature(25);
            run.until("temperature shown", () -> "25°C".equals(text(activity, R.id.dash_temp)));
            // Tapping localize must make the app send a command matching 78-A3. received accepts
            // it either as the whole hex string or as a dash-separated suffix.
            activity.findViewById(R.id.dash_but_localize).performClick();
            run.until("the glasses ring", () -> received(run, "78-A3"));
        }
    }

    @Test
    public void lowBatteryIsNotifiedOnceUnderTheUsersThresholdAndChargingShows() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // The threshold is written to the user's config node. The test waits until the profile
            // reports 30, since the comparisons below only hold once the app has read it.
            PairedRun.database().child("Users").child(run.uid).child("config").child("batteryAlertThreshold").setValue(30);
            run.until("threshold read", () -> ProfileManager.getInstance(activity).getProfileConfiguration().getBatteryLevelThreshold() == 30);

            // While charging, the toolbar shows the charge icon and animates the glasses image. At
            // 20%, below the threshold of 30, the test still expects no low-battery notification.
            run.glasses.sendCharging(true);
            run.until("charging shown", () -> activity.findViewById(R.id.toolbar_charge).getVisibility() == View.VISIBLE);
            assertNotNull(activity.findViewById(R.id.toolbar_glass_image).getAnimation());
            run.glasses.sendBatteryLevel(20);
            run.until("20%", () -> "20%".equals(text(activity, R.id.toolbar_glass_percent)));
            assertNull(batteryNotificationText(activity));
            // A new trip is refused while charging: the unplug popup appears and the dashboard
            // stays visible.
            activity.findViewById(R.id.dash_but_new).performClick();
            run.until("unplug first", () -> activity.getSupportFragmentManager().findFragmentByTag("popup_unplug_battery") != null);
            assertTrue(activity.isFragmentVisible(DashboardPage.class));

            run.glasses.sendCharging(false);
            run.until("charging hidden", () -> activity.findViewById(R.id.toolbar_charge).getVisibility() == View.GONE);
            assertNull(activity.findViewById(R.id.toolbar_glass_image).getAnimation());
            // Off the charger, 31 is above 30, so there is still no notification, while 30 itself
            // triggers one; the check is therefore at or below the threshold. At 10% the text
            // still reads 30, so a further drop does not replace it.
            run.glasses.sendBatteryLevel(31);
            run.until("31%", () -> "31%".equals(text(activity, R.id.toolbar_glass_percent)));
            assertNull(batteryNotificationText(activity));
            run.glasses.sendBatteryLevel(30);
            run.until("notified", () -> batteryNotificationText(activity) != null);
            assertEquals(activity.getString(R.string.notification_battery_level_low, 30), batteryNotificationText(activity));
            run.glasses.sendBatteryLevel(10);
            run.until("10%", () -> "10%".equals(text(activity, R.id.toolbar_glass_percent)));
            assertEquals(activity.getString(R.string.notification_battery_level_low, 30), batteryNotificationText(activity));
        }
    }

    @Test
    public void versionCheckOnTheDashboardOffersTheUpdate() throws Exception {
        // The version table is a temporary file handed to the version-check server through a
        // system property; each row written below is read on the next resume.
        Path table = Files.createTempFile("versioncheck", ".tsv");
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            System.setProperty(VersionCheckServer.TABLE_PROPERTY, table.toString());
            Files.write(table, "10\tsoon_unavailable\t1.0\n".getBytes(StandardCharsets.UTF_8));
            // Pausing and resuming through the inner run's activity controller makes the app check
            // the version again and read the table just written.
            run.run.controller.pause().resume();
            // Answering no on the soon-unavailable popup closes it. The app stays on the
            // dashboard, neither finishing nor starting another activity.
            answer(run, "popup_soon_unavailable", R.id.no_yesno_dialog);
            run.until("later", () -> activity.getSupportFragmentManager().findFragmentByTag("popup_soon_unavailable") == null);
            assertTrue(activity.isFragmentVisible(DashboardPage.class));
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getNextStartedActivity());

            // With the unavailable row, the popup is answered with OK, which starts an activity on
            // the market URI of the app's own package.
            Files.write(table, "10\tunavailable\t1.0\n".getBytes(StandardCharsets.UTF_8));
            run.run.controller.pause().resume();
            answer(run, "popup_unavailable", R.id.ok_button_dialog);
            assertEquals("market://details?id=" + activity.getPackageName(),
                    shadowOf(activity).getNextStartedActivity().getData().toString());
        } finally {
            System.clearProperty(VersionCheckServer.TABLE_PROPERTY);
            Files.delete(table);
        }
    }

    @Test
    public void glassesEventsReachThePhone() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // The silent-mode state from the glasses shows in the toolbar icon: ic_lock when
            // silent, ic_lock_open when not. drawable compares the resource the shadow drawable
            // was created from.
            run.glasses.sendSilentMode(true);
            run.until("silent shown", () -> drawable((ImageView) activity.findViewById(R.id.toolbar_son)) == R.drawable.ic_lock);
            run.glasses.sendSilentMode(false);
            run.until("sound shown", () -> drawable((ImageView) activity.findViewById(R.id.toolbar_son)) == R.drawable.ic_lock_open);

            // A find-my-phone event from the glasses must play the find_my_phone raw resource on
            // the feature's private SoundPool, which findMyPhoneSound reads by reflection.
            run.glasses.sendFindMyPhone();
            run.until("phone rings", () -> shadowOf(findMyPhoneSound(activity)).wasResourcePlayed(R.raw.find_my_phone));
        }
    }

    @Test
    public void muteAndShutdownReachTheGlasses() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // Tapping silent mode on the dashboard must both send a command matching 78-B7-01 and
            // switch the toolbar icon to ic_lock, so both are awaited in one condition.
            activity.findViewById(R.id.dashboard_silent_mode).performClick();
            run.until("glasses muted", () -> received(run, "78-B7-01")
                    && drawable((ImageView) activity.findViewById(R.id.toolbar_son)) == R.drawable.ic_lock);

            // The row at the last position of the navigation list is built from the adapter and
            // clicked directly. No C0 command may go out before the confirmation popup is answered
            // yes.
            ListView menu = activity.findViewById(R.id.navigation_list);
            menu.getAdapter().getView(menu.getAdapter().getCount() - 1, null, menu).performClick();
            assertFalse(received(run, "C0"));
            answer(run, PopUpManager.POP_UP_TAG_YES_NO_SHUTDOWN, R.id.yes_yesno_dialog);
            // After yes, the glasses receive C0, the Glasses singleton reports disconnected and
            // the dashboard title switches to not connected.
            run.until("glasses off", () -> received(run, "C0") && !Glasses.getInstance().isConnected()
                    && activity.getString(R.string.glasses_not_connected_dashboard).equals(text(activity, R.id.title1)));
        }
    }

    @Test
    public void changingGlassesForgetsThemAndGoesBackToPairing() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // Confirming the change takes the app back to the linking start page and leaves the
            // stored MAC address as an empty string.
            activity.findViewById(R.id.change_button_glasses_dashboard).performClick();
            answer(run, "popup_confirm_change_glasses", R.id.button_yes_change_glasses);
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));
            assertEquals("", SharedPreferencesController.getInstance().getDeviceMacAdress(activity));
        }
    }

    @Test
    public void lostLinkComesBackWithHelpMeanwhileAndTheCallAlertFollowsTheSetting() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // A ringing call before the call alert is enabled must send nothing matching 78-A1.
            // until with an always-true condition idles the main looper once, so the app sees the
            // ringing state before it goes idle.
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+33600000000");
            run.until("call over", () -> true);
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            assertFalse(received(run, "78-A1"));
            // The setting is then turned on in the user's config, and the test waits for the
            // profile to read it.
            PairedRun.database().child("Users").child(run.uid).child("config").child("glassesSmsCallReceivedAlert").setValue(true);
            run.until("setting read", () -> ProfileManager.getInstance(activity).getProfileConfiguration().isEnabledSmsCallNotifications());

            // The link is cut only after the connection feature has stopped.
            run.until("first connection over", () -> !ConnectionFeature.getInstance(activity).isStarted());
            // Out of range, the change button's text becomes the help text and the title shows not
            // connected. Tapping the button opens the help page, and its back button returns to
            // the dashboard.
            run.glasses.setInRange(false);
            run.until("help offered", () -> activity.getString(R.string.wait_connection_help_text)
                    .equals(text(activity, R.id.change_button_glasses_dashboard)));
            assertEquals(activity.getString(R.string.glasses_not_connected_dashboard), text(activity, R.id.title1));
            activity.findViewById(R.id.change_button_glasses_dashboard).performClick();
            run.until("help page", () -> activity.isFragmentVisible(HelpConnectionPage.class));
            activity.findViewById(R.id.back_connection_help).performClick();
            run.until("dashboard", () -> activity.isFragmentVisible(DashboardPage.class));

            // The command list is cleared, so the 78-A1 check below only sees commands sent after
            // the glasses come back.
            run.glasses.getCommands().clear();
            // Back in range, the glasses must be ready, synchronisation over and the title
            // connected. The call listener must be registered again before the call is rung, and
            // this time the call alert reaches the glasses.
            run.glasses.setInRange(true);
            run.until("glasses back and synchronised", () -> Glasses.getInstance().isReadyForUser()
                    && !SynchronizeGlassesFeature.getInstance(activity).isStarted()
                    && activity.getString(R.string.dashboard_connected_glasses).equals(text(activity, R.id.title1)));
            run.until("call alert set again", () -> PhonecallListener.getInstance().isRegistered());
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+33600000000");
            run.until("glasses alert", () -> received(run, "78-A1"));
        }
    }

    /**
     * Reads the text of the view with this id; the cast fails if that view is not a TextView.
     */
    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the view's current drawable was created from, read through
     * Robolectric's shadow drawable.
     */
    private static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Whether the glasses stand-in received this command (bytes in hex, "78-A3"). */
    private static boolean received(PairedRun run, String command) {
        // Scans every command sent so far. A command matches when its hex form equals the string
        // or ends with a dash followed by it, so 01-78-A3 matches 78-A3.
        for (byte[] c : run.glasses.getCommands()) {
            if (Converters.getHexValue(c).equals(command) || Converters.getHexValue(c).endsWith("-" + command)) {
                return true;
            }
        }
        return false;
    }

    /** The text of the low-battery notification shown, or null. */
    private static String batteryNotificationText(HomeActivity activity) {
        // Looks through every posted notification and returns the text of the first whose title is
        // the low-battery title.
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (activity.getString(R.string.title_notification_battery_low).equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            }
        }
        return null;
    }

    /** The sound pool of the phone's find-my-phone feature. */
    private static SoundPool findMyPhoneSound(HomeActivity activity) throws Exception {
        // mSoundPool is private, so it is read by reflection from the feature instance for this
        // activity.
        Field pool = FindMyPhoneFeature.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(FindMyPhoneFeature.getInstance(activity));
    }

    /** Taps a button of the dialog shown under this tag, once it is shown. */
    private static void answer(PairedRun run, String tag, int button) throws Exception {
        // Waits until a fragment with this tag exists, looks it up again and casts it to a support
        // DialogFragment, then clicks the button inside its dialog; the cast fails for a tag that
        // is not a dialog fragment.
        run.until(tag, () -> run.activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) run.activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }
}
