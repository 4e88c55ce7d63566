/*
 * Connects an EllcieManager to SimulatedGlasses, with every callback captured by a dynamic proxy
 * that records it in mCalls. It then sends ride commands and glasses events, idling the main
 * looper after each batch so queued work runs. Finally it checks the replies and the recorded
 * calls.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.glasses.SimulatedGlasses;

/**
 * How the manager reads the glasses' replies to commands ([seq, status, data]) and their events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EllcieManagerTest {

    /**
     * Each entry is a method name plus Arrays.deepToString of its arguments. For example, a risk
     * level gives "onRiskLevelReceived[4]", and a byte array argument prints in nested brackets.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Test
    public void handsRepliesAndEventsToTheirCallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedGlasses glasses = new SimulatedGlasses(app, "00:11:22:33:44:55", "A1B2C3", "5.1.0");
        glasses.getDevice().createBond();
        EllcieManager manager = new EllcieManager(app);
        manager.setGattCallbacks((EllcieManagerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{EllcieManagerCallbacks.class}, (proxy, method, args) -> {
                    mCalls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args)));
                    // Boolean callbacks are answered true and all others get null, which suits
                    // void methods.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }));
        manager.connect(glasses.getDevice());
        // Connection work is queued on the main looper, so it must run before subscribing, and
        // subscribing must run before the readiness check.
        ShadowLooper.idleMainLooper();
        manager.subscribeToAllCharacteristics();
        ShadowLooper.idleMainLooper();
        assertTrue(manager.checkIfReadyForUser());
        assertTrue(mCalls.contains("onBatteryValueReceived[80]"));

        List<byte[]> replies = new ArrayList<>();
        // Four commands are queued and sent in a single idle. The raw command has no callback, so
        // replies holds three arrays: the start, the first stop, and the second stop, which finds
        // the ride already stopped.
        manager.startRide(replies::add);
        manager.setCommand(new byte[]{0x79, (byte) 0xB9}, null);
        manager.stopRide(replies::add);
        manager.stopRide(replies::add);
        ShadowLooper.idleMainLooper();
        // status, then trip id low and high bytes; 2 is "already stopped"
        assertArrayEquals(new byte[]{0x00, 0x01, 0x00}, replies.get(0));
        assertArrayEquals(new byte[]{0x00, 0x01, 0x00}, replies.get(1));
        assertArrayEquals(new byte[]{0x02}, replies.get(2));
        assertTrue(mCalls.contains("onTripStatusChanged[[1, 0, 1, 0]]"));
        assertTrue(mCalls.contains("onTripStatusReceived[[0, 0, 0, 0, 0, 1, 0]]"));
        assertTrue(mCalls.contains("onTripStatusChanged[[0, 0, 1, 0]]"));

        glasses.sendRiskLevel(4);
        glasses.sendSilentMode(true);
        glasses.sendFindMyPhone();
        glasses.sendShutdown(2);
        ShadowLooper.idleMainLooper();
        // sendShutdown(2) yields three calls, so the last six cover all four events. The address
        // is masked except for its last two bytes, and the error carries status 19.
        List<String> last = mCalls.subList(mCalls.size() - 6, mCalls.size());
        assertEquals(Arrays.asList("onRiskLevelReceived[4]", "onSilentModeReceived[true]", "onFindMyPhoneReceived",
                "onShutdownInitiated[2]", "onDeviceDisconnected[XX:XX:XX:XX:44:55]",
                "onError[XX:XX:XX:XX:44:55, Error on connection state change, 19]"), last);
    }
}
