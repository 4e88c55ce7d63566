/*
 * Runs the Bluetooth LE link with one device as an Android service. onCreate builds the subclass's
 * manager and routes its callbacks back here, and onStartCommand connects to the address carried
 * by the start intent. The manager's callbacks become local broadcasts of connection and bond
 * state, while mConnectionState and mDeviceReady hold the state that the binder and subclasses
 * read. An adapter receiver forwards power changes to the subclass hooks. onCreate must run before
 * onStartCommand, because the latter uses the manager it sets, and onDestroy undoes each
 * registration.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.model;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Base of the service that keeps the link with the glasses. It creates the manager, connects to
 * the device whose address comes with the start intent, and tells the app of the connection and
 * bond states through local broadcasts. It follows the Bluetooth adapter's state. It does not stop
 * itself when the link is down: the subclass decides when to reconnect.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
    private static final String TAG = "BleProfileService";

    /**
     * Receivers match on these exact action and extra strings, so changing one stops any receiver
     * filtering on the old value from getting the broadcast.
     */
    public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
    public static final String BROADCAST_BOND_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE";
    public static final String EXTRA_BOND_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE";
    public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";

    /**
     * Codes sent in EXTRA_CONNECTION_STATE and kept in mConnectionState; listeners compare against
     * these numbers.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    @SuppressWarnings("rawtypes")
    private BleManager mBleManager;

    protected BluetoothDevice mBluetoothDevice;
    protected String mDeviceAddress;
    /**
     * Written by broadcastConnectionState and reset in onDestroy, so while the service lives it
     * equals the last connection state broadcast.
     */
    protected int mConnectionState = STATE_DISCONNECTED;
    /**
     * Set by onDeviceReady and cleared on disconnect, link loss and destroy; it can be false while
     * mConnectionState is CONNECTED, in the gap between connection and readiness.
     */
    protected boolean mDeviceReady;

    /**
     * Binder handed to the app's components bound to the service.
     */
    public class LocalBinder extends Binder {
        /**
         * @return true while the link with the glasses is up
         */
        public boolean isConnected() {
            return mConnectionState == STATE_CONNECTED;
        }
    }

    /**
     * @return the binder handed to bound components
     */
    protected abstract LocalBinder getBinder();

    /**
     * @return the manager of the glasses' link
     */
    @SuppressWarnings("rawtypes")
    protected abstract BleManager initializeManager();

    /**
     * Called whenever the adapter reaches STATE_ON, whatever state it came from.
     */
    protected abstract void onBluetoothEnabled();

    /**
     * Called when the adapter goes from STATE_ON to STATE_TURNING_OFF, so once per switch-off.
     */
    protected abstract void onBluetoothDisabled();

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate()");
        // The manager must exist before onStartCommand runs, and registering this service as its
        // callbacks is what routes connection events into the broadcast methods below.
        mBleManager = initializeManager();
        mBleManager.setGattCallbacks(this);
        // Paired with the unregisterReceiver in onDestroy; without that pairing Android reports a
        // leaked receiver when the service is destroyed.
        registerReceiver(mBluetoothStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Connects to the device whose address the intent carries.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or a start without the address extra leaves the current link, device and
        // address as they are.
        if (intent != null && intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
            Logger.d(TAG, "onStartCommand: device " + mDeviceAddress);
            // getRemoteDevice throws IllegalArgumentException on a malformed address, before any
            // connect is attempted.
            mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress);
            mBleManager.connect(mBluetoothDevice);
        }
        // If the process is killed, the system restarts the service and delivers this intent
        // again, so the connection is retried with the same address.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return getBinder();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when a client binds again
        // after all clients had unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        unregisterReceiver(mBluetoothStateBroadcastReceiver);
        // The receiver is gone before the manager closes, so no adapter event reaches the subclass
        // hooks during teardown.
        mBleManager.close();
        mBluetoothDevice = null;
        mDeviceAddress = null;
        // After this reset, LocalBinder.isConnected returns false for any binder still held.
        mConnectionState = STATE_DISCONNECTED;
        mDeviceReady = false;
        super.onDestroy();
    }

    /**
     * Finds the device again from its address when the link was dropped with the adapter; the
     * subclass then connects.
     */
    public void reconnection() {
        // A device already held is kept as it is, and with no saved address there is nothing to
        // look up.
        if (mBluetoothDevice == null && mDeviceAddress != null) {
            mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress);
        }
    }

    /**
     * Stops the service and leaves the foreground.
     */
    protected void stopService() {
        Logger.d(TAG, "stopService()");
        // Passing true also removes the foreground notification before the service stops.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDeviceConnecting(final BluetoothDevice device) {
        broadcastConnectionState(STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected(final BluetoothDevice device) {
        broadcastConnectionState(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting(final BluetoothDevice device) {
        broadcastConnectionState(STATE_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected(final BluetoothDevice device) {
        mDeviceReady = false;
        broadcastConnectionState(STATE_DISCONNECTED);
    }

    @Override
    public void onLinklossOccur(final BluetoothDevice device) {
        Logger.w(TAG, "onLinklossOccur()");
        // Link loss goes through onDeviceDisconnected, so readiness is cleared and DISCONNECTED is
        // broadcast exactly as for a normal disconnect.
        onDeviceDisconnected(device);
    }

    @Override
    public void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound) {
        Logger.d(TAG, "onServicesDiscovered()");
    }

    @Override
    public void onDeviceReady(final BluetoothDevice device) {
        mDeviceReady = true;
    }

    @Override
    public void onBondingRequired(final BluetoothDevice device) {
        // Bond values are the platform's BluetoothDevice.BOND_* codes, not the STATE_* constants
        // above.
        broadcastBondState(BluetoothDevice.BOND_BONDING);
    }

    @Override
    public void onBonded(final BluetoothDevice device) {
        broadcastBondState(BluetoothDevice.BOND_BONDED);
    }

    @Override
    public void onDeviceNotSupported(final BluetoothDevice device) {
        Logger.e(TAG, "onDeviceNotSupported(): the glasses' services are missing");
    }

    private void broadcastConnectionState(final int state) {
        // The state is stored before sending, so a component that receives the broadcast and then
        // asks the binder sees the same state.
        mConnectionState = state;
        final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
        broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastBondState(final int state) {
        final Intent broadcast = new Intent(BROADCAST_BOND_STATE);
        broadcast.putExtra(EXTRA_BOND_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private final BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Missing extras default to STATE_OFF, which matches neither branch, so such an intent
            // does nothing.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF && previousState == BluetoothAdapter.STATE_ON) {
                onBluetoothDisabled();
            }
        }
    };
}
