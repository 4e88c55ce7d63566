/*
 * Drives the service against simulated glasses at one address. The shared Glasses object is given
 * that address, and the service is created with the address in its start intent. Its binder is
 * registered so that a bind from an activity reaches it. Glasses then starts the service from an
 * activity, the start command runs, and the main looper runs for two seconds of simulated time.
 * After that the test checks the bond, the ready state, and the serial number, battery level and
 * firmware version read from the glasses.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.ble.model.BleProfileService;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.glasses.SimulatedGlasses;

/**
 * The glasses' link, from the app's Glasses object through the service and its manager to the
 * glasses: connect, bond, subscribe, ready for the user, and the glasses' information read.
 */
@RunWith(RobolectricTestRunner.class)
public class EllcieServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:66";

    @Test
    public void connectsToTheGlassesUntilReadyForUser() {
        // Glasses is reached through getInstance, so onDestroy is called on it before anything
        // else, so that the test begins from that state rather than from what an earlier test left
        // behind.
        Glasses.getInstance().onDestroy();
        Application app = RuntimeEnvironment.getApplication();
        new SimulatedGlasses(app, ADDRESS, "A123456789ABCDEF", "5.1.0");
        Glasses.getInstance().setMacAdress(ADDRESS);
        Intent start = new Intent(app, EllcieService.class).putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, ADDRESS);
        ServiceController<EllcieService> service = Robolectric.buildService(EllcieService.class, start).create();
        // Robolectric does no real binding. This line makes any bindService for this component
        // name receive the binder that onBind returned for the same start intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EllcieService.class),
                service.get().onBind(start));

        Glasses.getInstance().startService(Robolectric.setupActivity(Activity.class));
        // Flags 0, start id 1. It comes after startService, so the activity's bind is already in
        // place when the command runs.
        service.startCommand(0, 1);
        // Runs queued main-thread work, including delayed posts, up to two seconds of simulated
        // time. Any connect, bond or read step that has not finished within that window is not
        // reflected in the asserts below.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertTrue(Glasses.getInstance().isBonded());
        assertTrue(Glasses.getInstance().isReadyForUser());
        assertEquals("A123456789ABCDEF", Glasses.getInstance().getSerialNumber());
        assertEquals(80, Glasses.getInstance().getBatteryLevel());
        assertEquals("5.1.0", Glasses.getInstance().getFirmwareVersion());
    }
}
