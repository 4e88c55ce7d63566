package com.tallarix.ellcie_mobile_app_driver.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the phone has a network connection, and tells its subscribers each time the
 * connectivity changes. The receiver is registered with the first subscriber and unregistered
 * with the last.
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";

    // Copy on write, so a subscriber may remove itself while it is told.
    private static final CopyOnWriteArrayList<INetworkSubscriber> sSubscribers = new CopyOnWriteArrayList<>();

    private static Context sContext = null;

    private static final BroadcastReceiver sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isNetworkAvailable = networkIsAvailable(context);
            Logger.d(TAG, "onReceive: network available ? " + isNetworkAvailable);
            for (INetworkSubscriber subscriber : sSubscribers) {
                subscriber.onNetworkStateChanged(isNetworkAvailable);
            }
        }
    };

    private NetworkManager() {
    }

    /**
     * @return true when the active network is connected.
     */
    public static boolean networkIsAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Adds a subscriber once; adding it again changes nothing.
     */
    public static synchronized void addSubscriber(Context context, INetworkSubscriber subscriber) {
        sSubscribers.addIfAbsent(subscriber);
        if (sContext == null) {
            sContext = context.getApplicationContext();
            sContext.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeSubscriber(INetworkSubscriber subscriber) {
        sSubscribers.remove(subscriber);
        if (sSubscribers.isEmpty() && sContext != null) {
            sContext.unregisterReceiver(sReceiver);
            sContext = null;
        }
    }
}
