/*
 * Registers one subscriber twice, then uses Robolectric's shadow ConnectivityManager to set the
 * active network before each connectivity broadcast, and idles the main looper so that the
 * broadcast is handled before the next step. The subscriber records every value it is given in
 * order. The final list proves that each change reached it once despite the duplicate
 * registration, and that nothing reached it after removal.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The network check and the subscribers told when connectivity changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Test
    public void tellsEachSubscriberOnceOfEachConnectivityChangeUntilRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<Boolean> told = new ArrayList<>();
        // Each value the subscriber is told is appended to told, in order.
        INetworkSubscriber subscriber = told::add;

        NetworkManager.addSubscriber(context, subscriber);
        // Registering the same subscriber a second time must not double what it is told: the
        // expected list holds one value per change.
        NetworkManager.addSubscriber(context, subscriber);

        // A connected Wi-Fi network is active, so the broadcast should carry true and
        // networkIsAvailable should report it.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper; without idling it, told would still be
        // empty when the next step runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, NetworkManager.networkIsAvailable(context));

        // With no active network the reading becomes false.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, NetworkManager.networkIsAvailable(context));

        NetworkManager.removeSubscriber(subscriber);
        // This third broadcast comes after removal, so it must add nothing to told.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // One true then one false: one entry for each change, none for the duplicate registration
        // or the broadcast after removal.
        List<Boolean> expected = new ArrayList<>();
        expected.add(true);
        expected.add(false);
        assertEquals(expected, told);
    }
}
