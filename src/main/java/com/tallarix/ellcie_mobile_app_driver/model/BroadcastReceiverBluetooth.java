/*
 * Keeps one shared receiver that passes Bluetooth adapter state changes on to a set of
 * subscribers. getInstance creates the instance on first use. Subscribers are kept in a HashSet,
 * so each one is called once per broadcast. onReceive acts only on
 * BluetoothAdapter.ACTION_STATE_CHANGED and hands the EXTRA_STATE value to each subscriber.
 * onDestroy drops the instance and clears its subscribers, so the next getInstance builds a fresh,
 * empty receiver; the other lifecycle callbacks do nothing.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.model.broadcast.IBluetoothSubscriver;

import java.util.HashSet;

public class BroadcastReceiverBluetooth extends BroadcastReceiver implements ILifeAppCycleListener {
    /**
     * Only setRegistered changes this; the receiver never updates it itself, so it holds whatever
     * the registering code last recorded.
     */
    private boolean registered = false;

    private static BroadcastReceiverBluetooth sInstance = null;
    private HashSet<IBluetoothSubscriver> mSubscrivers;

    private BroadcastReceiverBluetooth() {
        super();
        mSubscrivers = new HashSet<>();
    }

    /**
     * Not synchronized, so this lazy creation assumes every call comes from one thread.
     */
    public static BroadcastReceiverBluetooth getInstance() {
        if (sInstance == null)
            sInstance = new BroadcastReceiverBluetooth();
        return sInstance;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public void addSubscriver(IBluetoothSubscriver s) {
        // A subscriber that is already present is left alone; whether it counts as present depends
        // on its equals and hashCode.
        if (!mSubscrivers.contains(s))
            mSubscrivers.add(s);
    }

    private void notifySubscrivers(int state) {
        for (IBluetoothSubscriver s : mSubscrivers) {
            s.onBluetoothStateChanged(state);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if( intent.getAction().equals( BluetoothAdapter.ACTION_STATE_CHANGED ) ) {
            // Integer.MIN_VALUE is passed when the intent has no EXTRA_STATE, so subscribers can
            // tell a missing state from the BluetoothAdapter STATE_* values.
            notifySubscrivers(intent.getIntExtra( BluetoothAdapter.EXTRA_STATE,
                    Integer.MIN_VALUE ));
        }
    }

    public void removeSubscriver(IBluetoothSubscriver s) {
        if (mSubscrivers.contains(s))
            mSubscrivers.remove(s);
    }

    @Override
    public void onDestroy() {
        // Code that still holds the old reference keeps a receiver with no subscribers, while
        // getInstance hands out a new one.
        sInstance = null;
        mSubscrivers.clear();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }
}
