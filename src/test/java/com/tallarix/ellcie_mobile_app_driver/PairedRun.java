package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.features.SynchronizeGlassesFeature;
import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.glasses.SimulatedGlasses;

/**
 * A run of the app for a signed-in user with a complete profile, on a phone whose Bluetooth is on
 * and whose location the user allowed, with the glasses stand-in in range. With the glasses'
 * address stored (the default), the app goes through the scan controller straight to the
 * dashboard, the glasses ready for the user. The system's part of starting, binding and stopping
 * EllcieService is played here, as a phone would: the service is created, its binder handed to
 * bindService, each start delivered to onStartCommand, and it is listed as running.
 */
public class PairedRun implements AutoCloseable {

    public static final String EMAIL = "driver@example.com";
    public static final String PASSWORD = "secret12";
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String SERIAL_NUMBER = "A123456789ABCDEF";
    public static final String FIRMWARE_VERSION = "5.1.0";

    /** Looper time that each step of until() lets pass. */
    private static final long STEP_MS = 100;

    public final AppRun run;
    public final SimulatedGlasses glasses;
    public final String uid;
    private final Application mApp;
    private ServiceController<EllcieService> mService;
    private int mStartId;
    private boolean mStarted;

    /**
     * The user's glasses stored and owned by them: the run ends on the dashboard, glasses ready.
     */
    public PairedRun() throws Exception {
        this(true);
    }

    /**
     * The glasses in range, their address stored or not.
     */
    public PairedRun(boolean glassesStored) throws Exception {
        this(glassesStored, true);
    }

    /**
     * @param glassesStored  whether the glasses' address is stored, as after an earlier pairing;
     *                       without it the run stops where the app shows its linking page.
     * @param glassesInRange whether the glasses are there (switched on, near); stored glasses out
     *                       of range leave the run on the dashboard, not connected.
     */
    public PairedRun(boolean glassesStored, boolean glassesInRange) throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        AppRun.newProcess();
        uid = signedInUser(EMAIL);
        phoneReady(true);
        glasses = glassesInRange ? new SimulatedGlasses(mApp, ADDRESS, SERIAL_NUMBER, FIRMWARE_VERSION) : null;
        if (glassesStored) {
            setOwner(SERIAL_NUMBER, uid);
            SharedPreferencesController.getInstance().storeMacAdress(mApp, "Glasses " + SERIAL_NUMBER, ADDRESS);
        }
        createService();
        run = new AppRun();
        if (glassesStored && !glassesInRange) {
            until("dashboard", () -> activity().isFragmentVisible(DashboardPage.class));
        } else if (glassesStored) {
            until("dashboard, the glasses ready and synchronised", () -> activity().isFragmentVisible(DashboardPage.class)
                    && Glasses.getInstance().isReadyForUser() && !SynchronizeGlassesFeature.getInstance(activity()).isStarted());
        }
    }

    public HomeActivity activity() {
        return run.activity();
    }

    /**
     * An account with a verified mail, signed in, and its complete profile in the database.
     *
     * @return the user's id
     */
    public static String signedInUser(String email) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, PASSWORD);
        auth.markEmailVerified(email);
        String uid = auth.getCurrentUser().getUid();
        Map<String, Object> profile = new HashMap<>();
        profile.put("mail", email);
        profile.put("firstName", "Alex");
        profile.put("lastName", "Martin");
        profile.put("birthDate", 315532800000L);
        profile.put("phoneNumber", "+33612345678");
        profile.put("address", "1 rue de la Paix");
        profile.put("postCode", "75002");
        profile.put("city", "Paris");
        profile.put("country", "France");
        profile.put("acceptTerms", 1500000000000L);
        profile.put("role", "RELEASE");
        database().child("Users").child(uid).setValue(profile);
        return uid;
    }

    /** Records the owner of the glasses with this serial number in the inventory. */
    public static void setOwner(String serialNumber, String ownerUid) {
        database().child("Inventory").child(serialNumber).child("owner").setValue(ownerUid);
    }

    /** The app's data in the database stand-in, under the prefix of the version check. */
    public static DatabaseReference database() {
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference("1.0");
    }

    /**
     * The value stored at this path under the app's data, read as the app reads it.
     */
    public Object valueAt(String path) throws Exception {
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        database().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                read[0] = true;
            }
        });
        until("read " + path, () -> read[0]);
        return value[0];
    }

    /**
     * A phone with Bluetooth LE, its Bluetooth on or off, and the location permission that the
     * user allowed.
     */
    public static void phoneReady(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Lets the app run, time passing on the main looper, while the system answers the service's
     * starts and stops, until the condition holds; fails after twenty seconds.
     */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            hostService();
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("not reached: " + what);
    }

    /** Lets this much time pass for the app, the system answering as in until(). */
    public void letTimePass(long ms) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        until(ms + " ms", () -> SystemClock.uptimeMillis() >= end);
    }

    /** The system's part: the app's starts and stops of EllcieService. */
    private void hostService() {
        for (Intent start; (start = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (isEllcieService(start)) {
                mService.withIntent(start).startCommand(0, ++mStartId);
                mStarted = true;
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = start.getComponent();
                shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
            }
        }
        for (Intent stop; (stop = shadowOf(mApp).getNextStoppedService()) != null; ) {
            if (isEllcieService(stop) && mStarted) {
                mService.destroy();
                shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
                createService();
            }
        }
    }

    /**
     * The service as the system holds it for the app: created, its binder the one that the app's
     * bindService gets; it connects once a start reaches onStartCommand.
     */
    private void createService() {
        Intent bind = new Intent(mApp, EllcieService.class);
        mService = Robolectric.buildService(EllcieService.class, bind).create();
        mStarted = false;
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, EllcieService.class),
                mService.get().onBind(bind));
    }

    private static boolean isEllcieService(Intent intent) {
        return intent.getComponent() != null && EllcieService.class.getName().equals(intent.getComponent().getClassName());
    }

    @Override
    public void close() throws Exception {
        run.close();
        if (mStarted) {
            mService.destroy();
        }
    }
}
