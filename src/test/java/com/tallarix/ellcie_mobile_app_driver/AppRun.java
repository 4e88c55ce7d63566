package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import android.support.v4.content.LocalBroadcastManager;

import androidx.recyclerview.widget.RecyclerView;

import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.versioncheck.VersionCheckServer;

/**
 * The host's part in the tests: the version-check stand-in started, the app launched as a person
 * opens it, and the main looper run while the app's work (Volley, the database stand-in) goes on.
 */
public class AppRun implements AutoCloseable {

    private final VersionCheckServer mServer;
    public final ActivityController<HomeActivity> controller;

    public AppRun() throws Exception {
        forgetSingletons(new File("target/classes/com/tallarix/ellcie_mobile_app_driver"));
        // The new process's application starts first and makes its own singletons again.
        RuntimeEnvironment.getApplication().onCreate();
        mServer = VersionCheckServer.start();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    public HomeActivity activity() {
        return controller.get();
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("not reached: " + what);
    }

    /**
     * Taps the country-code picker, types the country's name in its dialog's search and taps the
     * first country listed.
     */
    public void chooseCountry(View picker, String country) throws Exception {
        picker.findViewById(R.id.rlClickConsumer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_search)).setText(country);
        RecyclerView countries = dialog.findViewById(R.id.recycler_countryDialog);
        until("the country " + country + " listed", () -> countries.getChildCount() > 0);
        countries.getChildAt(0).performClick();
        until("the dialog closed", () -> !dialog.isShowing());
    }

    /**
     * A phone starts each run in a new process; Robolectric keeps the classes, so the app's
     * singletons of an earlier run are dropped here.
     */
    private static void forgetSingletons(File folder) throws Exception {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                forgetSingletons(file);
            } else if (file.getName().endsWith(".class")) {
                String name = file.getPath().substring("target/classes/".length()).replace(".class", "").replace('/', '.');
                Class<?> c = Class.forName(name, false, AppRun.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() == c) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * A new process starts with no event subscribers, no local broadcast receivers and no network
     * subscribers; the classes are kept between runs here, so those of an earlier run (a scan
     * controller, a device list, an OTA feature) are dropped.
     */
    public static void newProcess() throws Exception {
        for (Field field : new Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                LocalBroadcastManager.class.getDeclaredField("mInstance"),
                NetworkManager.class.getDeclaredField("sContext")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        Field subscribers = NetworkManager.class.getDeclaredField("sSubscribers");
        subscribers.setAccessible(true);
        ((List<?>) subscribers.get(null)).clear();
    }

    @Override
    public void close() throws Exception {
        controller.pause().stop().destroy();
        mServer.stop();
        newProcess();
    }
}
