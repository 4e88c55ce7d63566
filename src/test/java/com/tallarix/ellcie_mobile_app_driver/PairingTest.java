package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.DeviceListPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.glasses.SimulatedGlasses;

/**
 * Pairing: scan, list, choose, connect, ownership, synchronisation, dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void userPairsTheGlassesFoundAndSeesTheirBatteryOnTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (PairedRun run = new PairedRun(false)) {
            PairedRun.database().child("Inventory").child(PairedRun.SERIAL_NUMBER).child("firmware").child("version").setValue("5.1.0");
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            new SimulatedGlasses(app, "00:11:22:33:44:66", "B000000000000001", "5.1.0").advertise();
            run.glasses.advertise();
            HomeActivity activity = run.activity();
            run.until("linking page", () -> activity.isFragmentVisible(LinkingStartPage.class));

            activity.findViewById(R.id.linkink_start).performClick();
            run.until("location permission asked", () -> shadowOf(activity).getLastRequestedPermission() != null);
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
            activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            run.until("two glasses listed", () -> activity.isFragmentVisible(DeviceListPage.class)
                    && list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 2);
            RecyclerView list = list(activity);
            run.until("rows laid out", () -> list.findViewHolderForAdapterPosition(1) != null);
            int mine = ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.infos)).getText()
                    .toString().equals(PairedRun.ADDRESS) ? 0 : 1;
            list.findViewHolderForAdapterPosition(mine).itemView.performClick();

            assertEquals(PairedRun.ADDRESS, SharedPreferencesController.getInstance().getDeviceMacAdress(activity));
            answer(run, "popup_owner_user_ask", R.id.yes_yesno_dialog);
            answer(run, "popup_confirm_owner_user_ask", R.id.yes_yesno_dialog);
            run.until("dashboard with the battery level", () -> activity.isFragmentVisible(DashboardPage.class)
                    && "80%".equals(((TextView) activity.findViewById(R.id.toolbar_glass_percent)).getText().toString()));
            assertEquals(run.uid, run.valueAt("Inventory/" + PairedRun.SERIAL_NUMBER + "/owner"));
        }
    }

    private static RecyclerView list(HomeActivity activity) {
        return activity.findViewById(R.id.devices_list_recycler);
    }

    /** Taps a button of the dialog shown under this tag, once it is shown. */
    private static void answer(PairedRun run, String tag, int button) throws Exception {
        run.until(tag, () -> run.activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) run.activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }
}
