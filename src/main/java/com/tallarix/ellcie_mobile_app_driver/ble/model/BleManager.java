/*
 * Runs every GATT operation of one device through a queue that any thread may fill and that the
 * main looper drains one operation at a time. nextRequest polls a request and sets the in-progress
 * flag, and each GATT callback clears the flag and posts the next request. A connection goes
 * connect, onConnectionStateChange, discoverServices, then onServicesDiscovered, where the
 * subclass's initial requests are queued ahead of a DEVICE_READY marker. Command replies are
 * matched to their first byte through RequestHelper, whose timeout drops the link. Only closeGatt
 * empties the queue and releases the GATT object.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Base of the glasses' BLE manager. It holds the GATT link of one device and runs every GATT
 * operation (read, write, notification switch) from one queue, one at a time: the next one starts
 * when the previous one has called back. It connects, discovers the services, lets the subclass
 * fill its characteristics, runs the subclass' initial operations and then reports the device
 * ready. It follows the bond state, reports disconnections and errors, and keeps the commands that
 * await a reply from the glasses.
 *
 * @param <E> callbacks told about the link's life
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";

    // Services
    public static final UUID ELLCIE_CONTROL_S = UUID.fromString("00ff0000-fd7a-4c87-6373-712060e11c1e");
    public static final UUID ELLCIE_MEASURE_S = UUID.fromString("28285cf0-52b2-48ef-8ec1-a76844447ac3");
    public static final UUID ELLCIE_OTA_UUID_S = UUID.fromString("5111c9e1-8508-11e3-baa7-0800200c9a66");
    /**
     * Standard Bluetooth services, given as 16-bit values on the Bluetooth base UUID. The control,
     * measure and OTA services are vendor UUIDs.
     */
    public static final UUID BATTERY_S = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFORMATION_S = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    // Characteristics of the control service
    public static final UUID COMMAND_C = UUID.fromString("00ff0001-fd7a-4c87-6373-712060e11c1e");
    public static final UUID EVENT_C = UUID.fromString("c11644eb-530a-44cd-91cc-547137221946");
    // Characteristics of the measure service
    public static final UUID RISK_LEVEL_C = UUID.fromString("f4ef55c5-e17b-4853-a6e3-77b99cd2b134");
    public static final UUID SENSOR_STREAMING_C = UUID.fromString("a864bb58-1b21-4b89-8f5a-6947341abbf0");
    public static final UUID ALGO_EVENT_C = UUID.fromString("ffc2f57c-978c-44bb-a9cd-660e0b842f90");
    public static final UUID PEDOMETER_C = UUID.fromString("f189c777-f887-463e-87dd-c425645a36d4");
    public static final UUID AMBIENT_HUMIDITY_C = UUID.fromString("cc8f9df0-1cc7-4b7a-93d6-618eb30d264a");
    public static final UUID AMBIENT_TEMPERATURE_C = UUID.fromString("04208641-bbc4-48da-a513-3f81465d1dea");
    public static final UUID AMBIENT_PRESSURE_C = UUID.fromString("349861c9-b9bb-4d48-8e3f-0734ce400e93");
    public static final UUID AMBIENT_LIGHT_C = UUID.fromString("d31a32cc-af12-4c09-85fa-37d7477fa40d");
    // Characteristics of the battery service
    public static final UUID BATTERY_C = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_POWER_STATE_C = UUID.fromString("00002a1a-0000-1000-8000-00805f9b34fb");
    // Characteristics of the device information service
    public static final UUID SERIAL_NUMBER_C = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_C = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    // Characteristics of the OTA service
    public static final UUID OTA_IMAGE_C = UUID.fromString("122e8cc0-8508-11e3-baa7-0800200c9a66");
    public static final UUID OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER_C = UUID.fromString("2bdc5760-8508-11e3-baa7-0800200c9a66");
    public static final UUID OTA_NEW_IMAGE_C = UUID.fromString("2dd249aa-8508-11e3-baa7-0800200c9a66");
    public static final UUID OTA_NEW_IMAGE_TU_CONTENT_C = UUID.fromString("cb83013f-8508-11e3-baa7-0800200c9a66");
    // Descriptor that switches a characteristic's notifications
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_D = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Command sequence numbers run from 0x01 to 0x77: 0x78, 0x79 and 0x82-0x92 have fixed meanings. */
    private static final byte SEQ_NB_FIRST = 0x01;
    private static final byte SEQ_NB_LAST = 0x77;

    /**
     * Must be set through setGattCallbacks before connect, which calls onDeviceConnecting on it
     * without a null check.
     */
    protected E mCallbacks;
    /** Set on a link error; the subclass may then refresh the device on the next connection. */
    protected boolean mErrorDetected;

    /**
     * These fields are filled by the subclass in initBluetoothCharacteristicsObjects. For any
     * field left null, the enqueue methods return false and queue nothing.
     */
    protected BluetoothGattCharacteristic mPedometerC;
    protected BluetoothGattCharacteristic mAmbientTemperatureC;
    protected BluetoothGattCharacteristic mAmbientHumidityC;
    protected BluetoothGattCharacteristic mAmbientPressureC;
    protected BluetoothGattCharacteristic mAmbientLightC;
    protected BluetoothGattCharacteristic mSensorStreamingC;
    protected BluetoothGattCharacteristic mAlgoEventC;
    protected BluetoothGattCharacteristic mRiskLevelC;
    protected BluetoothGattCharacteristic mBatteryC;
    protected BluetoothGattCharacteristic mBatteryPowerStateC;
    protected BluetoothGattCharacteristic mOtaImageC;
    protected BluetoothGattCharacteristic mOtaNewImageC;
    protected BluetoothGattCharacteristic mOtaNewImageTuContentC;
    protected BluetoothGattCharacteristic mOtaExpectedImageTuSeqNumberC;
    protected BluetoothGattCharacteristic mCommandC;
    protected BluetoothGattCharacteristic mEventC;
    protected BluetoothGattCharacteristic mSerialNumberC;
    protected BluetoothGattCharacteristic mFirmwareRevisionC;

    private final Context mContext;
    /**
     * Queue processing always runs on the main looper, whatever thread the callers or the GATT
     * callbacks use.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by synchronizing on itself, together with mOperationInProgress. Requests arrive from
     * callers' threads and from GATT callback threads.
     */
    private final Queue<Request> mQueue = new LinkedList<>();
    /**
     * True from the moment a request is polled until its GATT callback, or a failed start, calls
     * onRequestCompleted. While it is true, nextRequest returns without starting anything.
     */
    private boolean mOperationInProgress;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Set only by a successful change to STATE_CONNECTED, and cleared by onLinkDown or close.
     * While it is false, nextRequest makes no GATT call and completes each request at once.
     */
    private boolean mConnected;
    /**
     * Keeps connect from registering the bond receiver twice across reconnections.
     */
    private boolean mBondReceiverRegistered;
    /**
     * Starts at SEQ_NB_FIRST and wraps back to it after SEQ_NB_LAST.
     */
    private byte mSeqNbCommand = SEQ_NB_FIRST;
    /**
     * Created on the first connect and kept across reconnections until close. While it is null,
     * awaited commands and their replies are not tracked.
     */
    private RequestHelper mRequestHelper;

    public BleManager(final Context context) {
        // Only the application context is kept, so an activity passed in is not retained.
        mContext = context.getApplicationContext();
    }

    /**
     * @return the callback given to the GATT link; it fills the characteristics and gets their values
     */
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(final E callbacks) {
        mCallbacks = callbacks;
    }

    @Nullable
    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Connects to the device, unless it is connected already. A previous link that did not connect
     * is closed first.
     */
    public void connect(final BluetoothDevice device) {
        Logger.d(TAG, "connect(): " + device.getAddress() + ", connected: " + mConnected);
        // A connect while connected is ignored, even one for a different device.
        if (mConnected) {
            return;
        }
        // Registered once and released only in close, so reconnecting does not register it again.
        if (!mBondReceiverRegistered) {
            mContext.registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
            mBondReceiverRegistered = true;
        }
        if (mRequestHelper == null) {
            mRequestHelper = new RequestHelper();
            // Any awaited reply that times out drops the whole link rather than failing the single
            // command.
            mRequestHelper.setTimeoutListener(timeout -> {
                Logger.w(TAG, "A command got no reply, disconnecting");
                disconnect();
            });
        }
        // Empties the queue and releases any earlier GATT object, so a link that never connected
        // does not linger alongside the new one.
        closeGatt();
        mBluetoothDevice = device;
        mCallbacks.onDeviceConnecting(device);
        // autoConnect false asks for a direct connection, and the outcome arrives in
        // onConnectionStateChange. The returned object is stored at once, so disconnect or close
        // can release it before it connects.
        mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
    }

    /**
     * Disconnects from the device; the callbacks hear of it when the link is down.
     */
    public void disconnect() {
        Logger.d(TAG, "disconnect(), connected: " + mConnected);
        // Without a live link there is no graceful disconnection. The GATT object is closed at
        // once, and the callbacks are not told.
        if (mConnected && mBluetoothGatt != null) {
            mCallbacks.onDeviceDisconnecting(mBluetoothDevice);
            mBluetoothGatt.disconnect();
        } else {
            closeGatt();
        }
    }

    /**
     * Takes the link as down without waiting for the device, as after a firmware update, where the
     * glasses restart.
     */
    protected void notifyDeviceDisconnected() {
        Logger.d(TAG, "notifyDeviceDisconnected()");
        // Closing first stops platform callbacks for this link. The mConnected check then reports
        // the loss once, and a link that was already down is not reported again.
        closeGatt();
        if (mConnected) {
            onLinkDown();
        }
    }

    /**
     * Releases the link, the pending operations and requests, and the bond receiver.
     */
    public void close() {
        Logger.d(TAG, "close()");
        if (mBondReceiverRegistered) {
            mContext.unregisterReceiver(mBondingBroadcastReceiver);
            mBondReceiverRegistered = false;
        }
        if (mRequestHelper != null) {
            // The helper is dropped, so the next connect creates a fresh one with its own timeout
            // listener.
            mRequestHelper.stopProcess();
            mRequestHelper = null;
        }
        closeGatt();
        mConnected = false;
    }

    /**
     * Like the other enqueue wrappers, it returns false only for a null characteristic. True means
     * the operation was queued, not that it has run.
     */
    public boolean readCharacteristic(@Nullable final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.Type.READ, characteristic, null);
    }

    /**
     * The value array is held by reference until the request runs, so changing it before then
     * changes what is written.
     */
    public boolean writeCharacteristic(@Nullable final BluetoothGattCharacteristic characteristic, final byte[] value) {
        return enqueue(Request.Type.WRITE, characteristic, value);
    }

    /**
     * Writes a command whose first byte is its sequence number; the glasses' reply with the same
     * number goes to the callback, or {-1} if none comes in time.
     */
    public boolean writeCharacteristicWithStatus(@Nullable final BluetoothGattCharacteristic characteristic, final byte[] value,
                                                 final EllcieCommandResponse callback) {
        // value[0] is read unchecked, so the value must hold at least the sequence number. The
        // reply is registered before the write is queued, so a quick reply finds it waiting.
        // Without a helper, before the first connect or after close, nothing is registered.
        if (mRequestHelper != null) {
            mRequestHelper.addRequest(value[0], callback);
        }
        return writeCharacteristic(characteristic, value);
    }

    public boolean enableNotifications(@Nullable final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.Type.ENABLE_NOTIFICATIONS, characteristic, null);
    }

    public boolean disableNotifications(@Nullable final BluetoothGattCharacteristic characteristic) {
        return enqueue(Request.Type.DISABLE_NOTIFICATIONS, characteristic, null);
    }

    public void readBatteryLevel() {
        // Queued like any other read. The value reaches the subclass through onCharacteristicRead
        // once the read completes.
        readCharacteristic(mBatteryC);
    }

    public void setPedometerNotifications(final boolean enable) {
        if (enable) {
            enableNotifications(mPedometerC);
        } else {
            disableNotifications(mPedometerC);
        }
    }

    /**
     * Hands a notification of the command characteristic, [seq, status, data...], to the request
     * that waits for this sequence number, without the sequence number.
     */
    protected void onCommandAckReceived(final byte[] notification) {
        // An empty notification is dropped. For example, [5, 0, 7] gives the helper sequence 5
        // with the data [0, 7].
        if (mRequestHelper != null && notification.length >= 1) {
            mRequestHelper.onResponseReceived(notification[0], Arrays.copyOfRange(notification, 1, notification.length));
        }
    }

    /**
     * @return the sequence number of the next command that expects a reply
     */
    public synchronized byte getSeqNbCommandAndIncrement() {
        // For example, 0x76 returns 0x76 and stores 0x77, and 0x77 returns 0x77 and stores 0x01,
        // so the reserved values are never handed out. synchronized keeps two callers from getting
        // the same number.
        byte seqNb = mSeqNbCommand;
        mSeqNbCommand = seqNb >= SEQ_NB_LAST ? SEQ_NB_FIRST : (byte) (seqNb + 1);
        return seqNb;
    }

    private boolean enqueue(final Request.Type type, @Nullable final BluetoothGattCharacteristic characteristic, @Nullable final byte[] value) {
        // A null characteristic means the subclass did not find it. Nothing is queued and the
        // caller gets false.
        if (characteristic == null) {
            Logger.w(TAG, "enqueue: no characteristic for " + type);
            return false;
        }
        synchronized (mQueue) {
            mQueue.add(new Request(type, characteristic, value));
        }
        // Posting moves the start onto the main looper. Extra posts while an operation runs return
        // at once, so several enqueues share one start.
        mHandler.post(this::nextRequest);
        return true;
    }

    /**
     * Starts the first queued operation, unless one is running. An operation that cannot start is
     * skipped.
     */
    private void nextRequest() {
        final Request request;
        synchronized (mQueue) {
            if (mOperationInProgress || mQueue.isEmpty()) {
                return;
            }
            // Taking the request off the queue and setting the flag happen in one locked step, so
            // two posted runs cannot start two operations.
            request = mQueue.poll();
            mOperationInProgress = true;
        }
        // The marker completes first and only then reports the device ready. The queue is
        // therefore free again when onDeviceReady runs, and the callbacks may queue requests of
        // their own.
        if (request.mType == Request.Type.DEVICE_READY) {
            onRequestCompleted();
            mCallbacks.onDeviceReady(mBluetoothDevice);
            return;
        }
        final BluetoothGatt gatt = mBluetoothGatt;
        boolean started = false;
        // If the link went down after the request was queued, the request is dropped without
        // calling the platform.
        if (gatt != null && mConnected) {
            started = execute(gatt, request);
        }
        // A GATT call that returns false gets no callback. Completing here keeps the queue moving
        // instead of stalling with the flag set.
        if (!started) {
            Logger.w(TAG, "nextRequest: " + request.mType + " not started");
            onRequestCompleted();
        }
    }

    private boolean execute(final BluetoothGatt gatt, final Request request) {
        final BluetoothGattCharacteristic characteristic = request.mCharacteristic;
        switch (request.mType) {
            case READ:
                return gatt.readCharacteristic(characteristic);
            case WRITE:
                // The value is set on the shared characteristic object just before its write. Each
                // queued write to the same characteristic therefore sends its own value.
                characteristic.setValue(request.mValue);
                return gatt.writeCharacteristic(characteristic);
            case ENABLE_NOTIFICATIONS:
            case DISABLE_NOTIFICATIONS:
                final boolean enable = request.mType == Request.Type.ENABLE_NOTIFICATIONS;
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_D);
                // Without the configuration descriptor nothing can be written to the device, so
                // the request counts as not started.
                if (descriptor == null) {
                    return false;
                }
                // setCharacteristicNotification only switches delivery on the phone. Writing the
                // descriptor is what tells the device.
                gatt.setCharacteristicNotification(characteristic, enable);
                // Indications are used only when the characteristic offers them and does not offer
                // notifications. For example, a characteristic with both flags gets notifications.
                final boolean indicate = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                        && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The outcome arrives in onDescriptorWrite, which completes the request.
                return gatt.writeDescriptor(descriptor);
            // DEVICE_READY is handled in nextRequest and never reaches this switch.
            default:
                return false;
        }
    }

    private void onRequestCompleted() {
        // The flag is cleared under the lock and the next step is posted, not run here. A GATT
        // callback thread therefore never starts an operation itself.
        synchronized (mQueue) {
            mOperationInProgress = false;
        }
        mHandler.post(this::nextRequest);
    }

    private void closeGatt() {
        synchronized (mQueue) {
            // Queued requests are discarded without any callback. Replies awaited through
            // RequestHelper are left to its own timeout.
            mQueue.clear();
            mOperationInProgress = false;
        }
        if (mBluetoothGatt != null) {
            // After close, the platform delivers no further callbacks for this GATT object.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /** The link is down: the subclass and the callbacks are told. */
    private void onLinkDown() {
        // mConnected is cleared before anyone is told, so a connect made from inside the callbacks
        // starts a new link instead of being ignored. The subclass drops its characteristics
        // before the callbacks hear of the loss.
        mConnected = false;
        closeGatt();
        getGattCallback().onDeviceDisconnected();
        mCallbacks.onDeviceDisconnected(mBluetoothDevice);
    }

    private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bond changes of other devices, or any that arrive before a device was chosen, are
            // ignored.
            if (device == null || mBluetoothDevice == null || !device.getAddress().equals(mBluetoothDevice.getAddress())) {
                return;
            }
            // ERROR as the default sends a missing extra to the default branch and never matches
            // BOND_BONDING.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            Logger.d(TAG, "Bond state changed: " + previousBondState + " -> " + bondState);
            switch (bondState) {
                case BluetoothDevice.BOND_BONDING:
                    mCallbacks.onBondingRequired(device);
                    break;
                case BluetoothDevice.BOND_BONDED:
                    mCallbacks.onBonded(device);
                    break;
                case BluetoothDevice.BOND_NONE:
                    // Only a drop from bonding straight to none counts as a failed bond. A bond
                    // removed after it was bonded is not reported.
                    if (previousBondState == BluetoothDevice.BOND_BONDING) {
                        getGattCallback().onBondingFailed();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One GATT operation of the queue.
     */
    public static final class Request {
        enum Type {
            READ,
            WRITE,
            ENABLE_NOTIFICATIONS,
            DISABLE_NOTIFICATIONS,
            /** Not a GATT operation: reports the device ready once the operations before it are done. */
            DEVICE_READY
        }

        private final Type mType;
        private final BluetoothGattCharacteristic mCharacteristic;
        /**
         * Null for every type except WRITE.
         */
        private final byte[] mValue;

        /**
         * Private, so requests are built only inside this class.
         */
        private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            mType = type;
            mCharacteristic = characteristic;
            mValue = value;
        }
    }

    /**
     * Callback of the GATT link. It turns the link's events into the manager's steps and hands the
     * characteristics' values to the subclass.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * @return the operations to run once the characteristics are filled, before the device is
         * reported ready
         */
        protected abstract Deque<Request> initGatt(final BluetoothGatt gatt);

        /**
         * Fills the characteristics from the discovered services.
         *
         * @return false if the device is not supported
         */
        public abstract boolean initBluetoothCharacteristicsObjects(final BluetoothGatt gatt);

        /** The link is down: the characteristics are gone. */
        protected abstract void onDeviceDisconnected();

        /**
         * Called with the characteristic's UUID after a successful descriptor write.
         */
        protected abstract void onNotificationEnabled(final UUID uuid);

        protected abstract void onNotificationDisabled(final UUID uuid);

        /**
         * Called only for reads that succeeded. Failed reads go to onError instead.
         */
        public abstract void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

        /**
         * Called only for writes that succeeded. For a command sent with
         * writeCharacteristicWithStatus, the reply still comes later as a notification.
         */
        public abstract void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

        /**
         * onCharacteristicChanged chooses between this method and the next one.
         */
        public abstract void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

        public abstract void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic);

        /** The bond was refused: the link is dropped, so that a new connection tries again. */
        protected void onBondingFailed() {
            Logger.w(TAG, "onBondingFailed()");
            mErrorDetected = true;
            disconnect();
        }

        /** The connection could not be made: the link is released. */
        protected void onErrorConnect() {
            Logger.w(TAG, "onErrorConnect()");
            mErrorDetected = true;
            // Nothing had connected, so only the GATT object is released and no disconnection is
            // reported.
            closeGatt();
        }

        public void onError(final BluetoothDevice device, final String message, final int errorCode) {
            mCallbacks.onError(device, message, errorCode);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Logger.d(TAG, "onConnectionStateChange: status " + status + ", state " + newState);
            // mConnected must be set before discovery, because nextRequest only runs operations
            // while it is true.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt = gatt;
                mConnected = true;
                mCallbacks.onDeviceConnected(gatt.getDevice());
                // When discoverServices returns false, no onServicesDiscovered will follow, so the
                // error is reported and the link dropped at once.
                if (!gatt.discoverServices()) {
                    Logger.e(TAG, "discoverServices failed");
                    mErrorDetected = true;
                    onError(gatt.getDevice(), "Error on discovering services", BluetoothGatt.GATT_FAILURE);
                    disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before the link was ever up is a failed attempt. With a success status
                // there was nothing to release, so it is ignored.
                if (!mConnected) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        onErrorConnect();
                    }
                    return;
                }
                // The link-down report comes before the error report.
                onLinkDown();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mErrorDetected = true;
                    onError(gatt.getDevice(), "Error on connection state change", status);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                mErrorDetected = true;
                onError(gatt.getDevice(), "Error on connection state change", status);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // A failed discovery is reported, but the link stays up with no requests queued and no
            // ready report.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mErrorDetected = true;
                onError(gatt.getDevice(), "Error on discovering services", status);
                return;
            }
            if (!initBluetoothCharacteristicsObjects(gatt)) {
                // The callbacks hear of the unsupported device before the link is dropped.
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                disconnect();
                return;
            }
            mCallbacks.onServicesDiscovered(gatt.getDevice(), false);
            final Deque<Request> requests = initGatt(gatt);
            // The initial requests and the marker are queued under one lock, so no request from
            // another thread lands between them.
            synchronized (mQueue) {
                if (requests != null) {
                    mQueue.addAll(requests);
                }
                mQueue.add(new Request(Request.Type.DEVICE_READY, null, null));
            }
            mHandler.post(BleManager.this::nextRequest);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            } else {
                onError(gatt.getDevice(), "Error on reading characteristic " + characteristic.getUuid(), status);
            }
            // The request completes whether the read succeeded or not, so a failed read does not
            // stall the queue.
            onRequestCompleted();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicWrite(gatt, characteristic);
            } else {
                onError(gatt.getDevice(), "Error on writing characteristic " + characteristic.getUuid(), status);
            }
            onRequestCompleted();
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onError(gatt.getDevice(), "Error on writing descriptor " + descriptor.getUuid(), status);
            } else if (CLIENT_CHARACTERISTIC_CONFIG_D.equals(descriptor.getUuid())) {
                final UUID uuid = descriptor.getCharacteristic().getUuid();
                // The value written decides which hook runs. The disable value calls
                // onNotificationDisabled, and any other value, notify or indicate, calls
                // onNotificationEnabled.
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    onNotificationDisabled(uuid);
                } else {
                    onNotificationEnabled(uuid);
                }
            }
            // Completes the request for any descriptor and any status.
            onRequestCompleted();
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications and indications arrive the same way, and the descriptor's locally
            // stored value tells them apart. A characteristic without the descriptor counts as
            // notified.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_D);
            if (descriptor != null && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }
    }
}
