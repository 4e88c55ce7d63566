/*
 * Walks pairing through the linking pages with the simulated glasses on a PairedRun built without
 * a stored address, so each test begins on the linking page. Steps wait through until(), which
 * also hosts EllcieService, and then check what the app shows, what it stores locally and what it
 * writes to the database. Dialogs are answered by tag through answer(), a row is chosen through
 * pick(), and the Bluetooth request is intercepted through bluetoothAsked(). One test instead
 * starts with a stored address but no glasses in range, to reach the help page.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.features.SynchronizeGlassesFeature;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.HelpConnectionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.DeviceListPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.TroublesListPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.ContactSupportPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.glasses.SimulatedGlasses;

/**
 * Pairing, from the app's linking page: location settings and permission, Bluetooth, the scan and
 * the list of glasses found, the choice, the connection, the owner check, the synchronisation of
 * the settings and the dashboard; the help when no glasses are found.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void userPairsTheGlassesFoundAndSeesTheirBatteryOnTheDashboard() throws Exception {
        // Kept so the test can change the granted permissions while the run is going.
        Application app = RuntimeEnvironment.getApplication();
        try (PairedRun run = new PairedRun(false)) {
            // Firmware version in the inventory set to the one that the simulated glasses report.
            PairedRun.database().child("Inventory").child(PairedRun.SERIAL_NUMBER).child("firmware").child("version").setValue("5.1.0");
            // Default buzzer intensity, expected later in the user's own glasses settings after
            // the synchronisation.
            PairedRun.database().child("Defaults").child("userGlasses").child("buzzerIntensity").setValue(7);
            // The fine location permission that phoneReady granted is withdrawn so that the app
            // has to ask for it.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // A second pair of glasses advertising, so that the list holds two rows and pick() has
            // to choose by address.
            new SimulatedGlasses(app, "00:11:22:33:44:66", "B000000000000001", "5.1.0").advertise();
            run.glasses.advertise();
            HomeActivity activity = run.activity();
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));

            activity.findViewById(R.id.linkink_start).performClick();
            run.until("location permission asked", () -> shadowOf(activity).getLastRequestedPermission() != null);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The permission is granted first and the result is then delivered by hand, since no
            // system dialog answers here.
            int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            run.until("two glasses listed", () -> activity.isFragmentVisible(DeviceListPage.class)
                    && list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 2);
            pick(run, PairedRun.ADDRESS);

            // The chosen address is stored as soon as the row is tapped.
            assertEquals(PairedRun.ADDRESS, SharedPreferencesController.getInstance().getDeviceMacAdress(activity));
            // The two owner dialogs come one after the other; yes to both claims the glasses for
            // this user.
            answer(run, "popup_owner_user_ask", R.id.yes_yesno_dialog);
            answer(run, "popup_confirm_owner_user_ask", R.id.yes_yesno_dialog);
            run.until("dashboard with the battery level", () -> activity.isFragmentVisible(DashboardPage.class)
                    && "80%".equals(((TextView) activity.findViewById(R.id.toolbar_glass_percent)).getText().toString()));
            // The claim is written as the inventory owner.
            assertEquals(run.uid, run.valueAt("Inventory/" + PairedRun.SERIAL_NUMBER + "/owner"));
            // The synchronisation has to end before the copied settings are read.
            run.until("settings sent", () -> !SynchronizeGlassesFeature.getInstance(activity).isStarted());
            // String.valueOf makes the check independent of the number type that the database
            // returns.
            assertEquals("7", String.valueOf(run.valueAt("Users/" + run.uid + "/glasses/" + PairedRun.SERIAL_NUMBER + "/buzzerIntensity")));
        }
    }

    /**
     * The glasses are already owned by another user, and answering no to the owner dialog must
     * leave that owner in place.
     */
    @Test
    public void glassesOfAnotherUserStayTheirsWhenTheUserSaysTheyAreNotTheirs() throws Exception {
        try (PairedRun run = new PairedRun(false)) {
            PairedRun.setOwner(PairedRun.SERIAL_NUMBER, "another-user");
            run.glasses.advertise();
            HomeActivity activity = run.activity();
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));
            activity.findViewById(R.id.linkink_start).performClick();
            pick(run, PairedRun.ADDRESS);

            answer(run, "popup_owner_user_ask", R.id.no_yesno_dialog);
            // Even without the claim, the app connects and ends on the dashboard.
            run.until("dashboard, glasses ready", () -> activity.isFragmentVisible(DashboardPage.class)
                    && Glasses.getInstance().isReadyForUser());
            // After no, the confirmation dialog is never shown.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("popup_confirm_owner_user_ask"));
            assertEquals("another-user", run.valueAt("Inventory/" + PairedRun.SERIAL_NUMBER + "/owner"));
        }
    }

    /**
     * With nothing advertising, the device list stays empty and the scan keeps running while the
     * troubles and support pages are visited; glasses that appear later are still found.
     */
    @Test
    public void noGlassesFoundLeadsToTheTroublesPageWhileTheScanGoesOn() throws Exception {
        try (PairedRun run = new PairedRun(false)) {
            HomeActivity activity = run.activity();
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));
            activity.findViewById(R.id.linkink_start).performClick();
            run.until("device list", () -> activity.isFragmentVisible(DeviceListPage.class));
            // Three seconds with nothing advertising: the list stays empty and its searching title
            // is still shown.
            run.letTimePass(3000);
            assertEquals(0, list(activity).getAdapter().getItemCount());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_list_searching_title).getVisibility());

            activity.findViewById(R.id.devices_list_cant_see_glasses).performClick();
            run.until("troubles page", () -> activity.isFragmentVisible(TroublesListPage.class));
            // A ticket sent from there leads back to this page once, after its confirmation.
            activity.findViewById(R.id.trouble_contact_support).performClick();
            run.until("the support page", () -> activity.isFragmentVisible(ContactSupportPage.class));
            ((EditText) activity.findViewById(R.id.support_edit)).setText("No glasses found");
            activity.findViewById(R.id.support_send).performClick();
            run.until("troubles page again", () -> activity.isFragmentVisible(TroublesListPage.class));
            // Kept to check that the same page instance is still shown one second later, so it is
            // not pushed a second time.
            Fragment troubles = activity.getSupportFragmentManager().findFragmentByTag(TroublesListPage.class.getSimpleName());
            run.letTimePass(1000);
            assertEquals(troubles, activity.getSupportFragmentManager().findFragmentByTag(TroublesListPage.class.getSimpleName()));
            // Glasses appear only now, while the troubles page is shown.
            run.glasses.advertise();
            run.letTimePass(2000);
            activity.findViewById(R.id.trouble_return_scan).performClick();
            // One row means the scan kept going while the other pages were shown.
            run.until("the glasses listed", () -> activity.isFragmentVisible(DeviceListPage.class)
                    && list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);
        }
    }

    /**
     * With a stored address but no glasses in range, the run stops on the dashboard without a
     * connection.
     */
    @Test
    public void storedGlassesOutOfRangeOfferTheHelpPageThenANewPairing() throws Exception {
        try (PairedRun run = new PairedRun(true, false)) {
            HomeActivity activity = run.activity();
            // Three seconds without the glasses do not bring a connection.
            run.letTimePass(3000);
            assertFalse(Glasses.getInstance().isConnectedAndReady());

            activity.findViewById(R.id.change_button_glasses_dashboard).performClick();
            run.until("help page", () -> activity.isFragmentVisible(HelpConnectionPage.class));
            activity.findViewById(R.id.cant_connect_to_glasses_help).performClick();
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));
            // Choosing a new pairing clears the stored address to an empty string.
            assertEquals("", SharedPreferencesController.getInstance().getDeviceMacAdress(activity));
        }
    }

    @Test
    public void bluetoothOffIsAskedToBeTurnedOnBeforeTheScan() throws Exception {
        try (PairedRun run = new PairedRun(false)) {
            run.glasses.advertise();
            // Bluetooth is turned off after the run was built with it on, so the scan has to ask
            // for it.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            HomeActivity activity = run.activity();
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));
            activity.findViewById(R.id.linkink_start).performClick();

            Intent ask = bluetoothAsked(run);
            // Refusing leaves the app on the linking page.
            shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));
            // bluetoothAsked already took the request, so null means nothing else was started
            // after the refusal.
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.findViewById(R.id.linkink_start).performClick();
            ask = bluetoothAsked(run);
            // The request alone does not open the device list.
            assertFalse(activity.isFragmentVisible(DeviceListPage.class));
            // The adapter is switched on before the OK result is delivered, as the system would
            // do.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
            run.until("the glasses listed", () -> activity.isFragmentVisible(DeviceListPage.class)
                    && list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);
        }
    }

    /** The system's request to turn Bluetooth on, once the app has made it. */
    private static Intent bluetoothAsked(PairedRun run) throws Exception {
        // A one-slot array, because the lambda can only capture an effectively final variable.
        Intent[] asked = new Intent[1];
        // Each call takes the next started intent off the queue, so intents started earlier with
        // another action are dropped until the Bluetooth request turns up.
        run.until("Bluetooth asked for", () -> (asked[0] = shadowOf(run.activity()).getNextStartedActivity()) != null
                && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked[0].getAction()));
        return asked[0];
    }

    /** Waits for the glasses with this address listed and taps their row. */
    private static void pick(PairedRun run, String address) throws Exception {
        // Kept across the steps of until(), so a row found once stays chosen.
        View[] row = new View[1];
        run.until("glasses listed", () -> {
            RecyclerView list = list(run.activity());
            // Only the rows that the RecyclerView has laid out as children are searched, and only
            // while the device list is visible.
            for (int i = 0; run.activity().isFragmentVisible(DeviceListPage.class) && i < list.getChildCount(); i++) {
                TextView infos = list.getChildAt(i).findViewById(R.id.infos);
                // A later matching row replaces an earlier one; other rows leave the choice as it
                // was.
                row[0] = address.equals(infos.getText().toString()) ? list.getChildAt(i) : row[0];
            }
            return row[0] != null;
        });
        row[0].performClick();
    }

    private static RecyclerView list(HomeActivity activity) {
        return activity.findViewById(R.id.devices_list_recycler);
    }

    /** Taps a button of the dialog shown under this tag, once it is shown. */
    private static void answer(PairedRun run, String tag, int button) throws Exception {
        // The dialog is looked up again after the wait, because it can only be found once it is
        // shown.
        run.until(tag, () -> run.activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) run.activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }
}
