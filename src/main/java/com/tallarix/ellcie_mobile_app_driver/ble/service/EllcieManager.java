package com.tallarix.ellcie_mobile_app_driver.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.common.OtaUtils;
import com.tallarix.ellcie_mobile_app_driver.ble.common.ParserUtils;
import com.tallarix.ellcie_mobile_app_driver.ble.model.BleManager;
import com.tallarix.ellcie_mobile_app_driver.ble.model.CharacteristicState;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import no.nordicsemi.android.error.GattError;

import org.apache.commons.lang3.ArrayUtils;

public class EllcieManager extends BleManager<EllcieManagerCallbacks> {
    private static final String TAG = "EllcieManager";

    /**
     * Watchdog used only by the older OTA protocol: started when the glasses report sequence 0 and
     * restarted on each sequence-number notification, so 5 s without one ends the upload as
     * failed.
     */
    private static final long TIMEOUT_OTA = 5000;
    /**
     * Time allowed between starting an OTA and the glasses reporting sequence 0 with success;
     * after it, mRunnableOtaInitTimeout reports the start as failed.
     */
    private static final long TIMEOUT_INIT_OTA = 10000; //10s
    /**
     * How long subscribeToAllCharacteristics waits for the required notifications before
     * mRunnableReadyForUser disconnects.
     */
    private static final long TIMEOUT_READY_FOR_USER = 8000; //8s
    /**
     * With the newer protocol, when no notification is pending, the callback thread sleeps
     * DELAY_BETWEEN_X_PACKETS_OTA_MS before writing each packet whose sequence number is a
     * multiple of this, e.g. before packets 10, 20 and 30.
     */
    private static final int NB_PACKETS_PAUSE = 10;
    private static final int DELAY_BETWEEN_X_PACKETS_OTA_MS = 30;
    /**
     * Error limit checked by checkMaxError for the older protocol only; the upload fails once the
     * count exceeds it, that is on the sixth error.
     */
    private static final int MAX_ERROR = 5;
    /**
     * Firmware version threshold: glasses whose version Converters.isLowerVersion reports as lower
     * than this use the older OTA flow (mOldOta).
     */
    private static final String NEW_OTA = "1.0.20";

    /**
     * Connection phase: CONNECTING until subscribeToAllCharacteristics, SUBSCRIBING while
     * notifications are being enabled, READY_FOR_USER once the required ones are on; a disconnect,
     * an error restart or close sets it back to CONNECTING.
     */
    private BleState mBleState = BleState.CONNECTING;

    public enum OtaState {
        OTA_RUNNING,
        OTA_STOPPED
    }

    /**
     * Notification state per characteristic UUID, seeded with NOTIFICATION_DISABLED for each
     * present characteristic when subscription starts and updated by the enable and disable
     * callbacks; a UUID with no entry counts as not enabled.
     */
    private HashMap<UUID, CharacteristicState> mCharacteristicsState;
    /**
     * Characteristics still waiting for notifications to be enabled; one enable request is sent at
     * a time, and the next is polled in onNotificationEnabled.
     */
    private Queue<BluetoothGattCharacteristic> mQueueEnableNotifications;

    // OTA const
    private String mOtaSlot0Path = "/OTA/slot_0_red.bin";
    private String mOtaSlot1Path = "/OTA/slot_1_blue.bin";
    /**
     * Firmware image loaded by readFirmwareFile; sequence number n covers bytes n*16 to n*16+15.
     */
    private byte[] mOtaFile;
    private static final byte OTA_RESERVED_BYTE = 0x0;
    /**
     * Payload bytes per OTA transfer unit; sequence number n maps to file offset n*16, e.g.
     * sequence 5 starts at byte 80.
     */
    private static final int OTA_CHUNK_SIZE = 16;
    /**
     * Transfer unit of 20 bytes: one checksum byte, 16 data bytes, one reserved byte and a
     * two-byte sequence number.
     */
    private static final int OTA_NEW_IMAGE_TU_CONTENT_SIZE = OTA_CHUNK_SIZE + 4;
    /**
     * With the older protocol, packets are sent in batches that end at each multiple of 8 in the
     * sequence number; the next batch waits for a notification from the glasses.
     */
    private static final int NOTIFICATION_RANGE = 8;
    /**
     * Sequence number of the next chunk to write; writeOta advances it after each write, and each
     * sequence-number notification overwrites it with the value the glasses expect.
     */
    private AtomicInteger mOtaSeqNb = new AtomicInteger(1);
    /**
     * Set once the chunk containing the end of the file has been written; the next successful
     * sequence-number notification then finishes the upload.
     */
    private AtomicBoolean isOtaCompleted = new AtomicBoolean(false);
    /**
     * Counts error codes received in sequence-number notifications; reset on each success.
     */
    private AtomicInteger mErrorCounter = new AtomicInteger(0);
    /**
     * Holds at most one pending sequence-number notification, under EXPECTED_IMAGE_TU_SEQ_NB_KEY,
     * that arrived while packets were being written; onCharacteristicWrite picks it up after the
     * current write completes.
     */
    private final ConcurrentHashMap<String, Object> mExpectedImageTuSeqNbMap = new ConcurrentHashMap<>();
    /**
     * True while writeOta is being chained from write completions; while it is set, incoming
     * sequence-number notifications are stored instead of handled at once.
     */
    private AtomicBoolean mSendingOtaPackets = new AtomicBoolean(false);
    private static final String
            EXPECTED_IMAGE_TU_SEQ_NB_KEY = "ExpectedImageTuSeqNbKey";
    /**
     * Chosen in readOtaImageCharacteristic from the firmware version; selects batched writes, the
     * 5 s watchdog and the error limit instead of continuous writes with pauses.
     */
    private boolean mOldOta = false;
    /**
     * Highest upload percentage already reported, so onOtaPercentageChanged fires only when the
     * whole-number percentage rises.
     */
    private int mPercentageUploadCompleted = 0;
    private OtaState mOtaState = OtaState.OTA_STOPPED;
    /**
     * Besides holding the older protocol's watchdog, its non-null value marks an upload in
     * progress: treatOtaExpectedImageTuSequenceNumber writes nothing once stopOtaTimeout has
     * cleared it.
     */
    private Handler mHandlerOtaTimeout;
    /**
     * Posts mRunnableOtaInitTimeout; created by startOtaInitTimeout and dropped by
     * stopOtaInitTimeout.
     */
    private Handler mHandlerOtaInit;
    /**
     * Posts mRunnableReadyForUser on the main looper during subscription; its callbacks are
     * removed once ready, on an error before ready, and on close.
     */
    private Handler mHandlerReadyForUser;

    public EllcieManager(final Context context) {
        super(context);
        // mErrorDetected is inherited; while it is true, the next successful connection refreshes
        // the GATT cache before the base class handles it.
        mErrorDetected = false;
    }

    /**
     * Passes one of the BluetoothGatt CONNECTION_PRIORITY_* values straight to the current GATT
     * connection.
     */
    public void setConnectionPriority(int priority) {
        getBluetoothGatt().requestConnectionPriority(priority);
    }

    /**
     * This will force the device to clear its GATT cache when connected.
     * Yeah this method is not in the BluetoothGatt class
     *
     * @return true if successful
     */
    public boolean refreshDevice() {
        // Without a GATT object there is nothing to refresh, and false is returned.
        if (getBluetoothGatt() != null) {
            try {
                Logger.d(TAG, "RefreshDevice()");
                // refresh is not public API on BluetoothGatt, so it is looked up and invoked by
                // reflection; any exception is logged and turns into false.
                Method refresh = getBluetoothGatt().getClass().getMethod("refresh");
                if (refresh != null) {
                    boolean success = (Boolean) refresh.invoke(getBluetoothGatt());
                    return success;
                }
            } catch (Exception e) {
                Logger.e(TAG, "An exception occured while refreshing device");
            }
        }

        return false;
    }

    /**
     * Subscribe and add to a queue all characteristics in order to enable notifications
     */
    public void subscribeToAllCharacteristics() {
        Logger.d(TAG, "subscribeToAllCharacteristics()");

        // SUBSCRIBING must be set first: onNotificationEnabled and internCheckIfReadyForUser
        // ignore callbacks in other states.
        mBleState = BleState.SUBSCRIBING;

        // If the required notifications are not all enabled within 8 s, mRunnableReadyForUser
        // disconnects so the connection starts over.
        mHandlerReadyForUser = new Handler(Looper.getMainLooper());
        mHandlerReadyForUser.postDelayed(mRunnableReadyForUser, TIMEOUT_READY_FOR_USER);

        // The map and queue are reused across connections; stale entries and pending enables from
        // an earlier attempt are dropped here.
        if(mCharacteristicsState != null) {
            mCharacteristicsState.clear();
        } else {
            mCharacteristicsState = new HashMap<>();
        }


        if(mQueueEnableNotifications != null) {
            mQueueEnableNotifications.clear();
        } else {
            mQueueEnableNotifications = new LinkedList<>();
        }

        // Each characteristic found during discovery is marked disabled and queued in this fixed
        // order, and absent ones are skipped. If a required one is absent, the ready check can't
        // pass and the timeout disconnects.
        if(mCommandC != null) {
            mCharacteristicsState.put(mCommandC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mCommandC);
        }

        if (mEventC != null) {
            mCharacteristicsState.put(mEventC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mEventC);
        }
        if (mSensorStreamingC != null) {
            mCharacteristicsState.put(mSensorStreamingC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mSensorStreamingC);
        }

        if (mRiskLevelC != null) {
            mCharacteristicsState.put(mRiskLevelC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mRiskLevelC);
        }
        if (mBatteryC != null) {
            mCharacteristicsState.put(mBatteryC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mBatteryC);
        }
        if (mBatteryPowerStateC != null) {
            mCharacteristicsState.put(mBatteryPowerStateC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mBatteryPowerStateC);
        }
        if (mAmbientTemperatureC != null) {
            mCharacteristicsState.put(mAmbientTemperatureC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mAmbientTemperatureC);
        }
        if (mAmbientHumidityC != null) {
            mCharacteristicsState.put(mAmbientHumidityC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mAmbientHumidityC);
        }
        if (mAmbientPressureC != null) {
            mCharacteristicsState.put(mAmbientPressureC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mAmbientPressureC);
        }
        if (mAmbientLightC != null) {
            mCharacteristicsState.put(mAmbientLightC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mAmbientLightC);
        }
        if (mAlgoEventC != null) {
            mCharacteristicsState.put(mAlgoEventC.getUuid(), CharacteristicState.NOTIFICATION_DISABLED);
            mQueueEnableNotifications.offer(mAlgoEventC);
        }

        // Only the first enable is sent here; the rest follow one by one from
        // onNotificationEnabled, so each is sent only after the previous one is confirmed.
        if(mQueueEnableNotifications.size() > 0) {
            enableNotifications(mQueueEnableNotifications.poll());
        }
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * GATT callback handed to BleManager; it holds the discovery results, notification
     * bookkeeping, value dispatch and the OTA write/notify loop.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            Logger.v(TAG, "Ellcie Manager : INIT Gat callback");
            return new LinkedList<>();
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Logger.d(TAG, "onConnectionStateChange");

            // On a successful connection, the GATT cache is refreshed only when an earlier error
            // left mErrorDetected set; the base class handles the state change in every case.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (mErrorDetected) {
                    Logger.d(TAG, "onConnectionStateChange, refreshing device");
                    refreshDevice();
                }
            }

            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        protected void onNotificationEnabled(final UUID uuid) {

            Logger.d(TAG, "onNotificationEnabled: uuid: " + uuid.toString());

            // Callbacks that arrive before subscription starts, or after a disconnect has reset
            // the state, are ignored, which also stops the queue from advancing.
            if(mCharacteristicsState == null || mBleState == BleState.CONNECTING) {
                Logger.d(TAG, "onNotificationEnabled: abort, mblestate is: " + mBleState);
                return;
            }

            mCharacteristicsState.put(uuid,CharacteristicState.NOTIFICATION_ENABLED);

            // Right after battery notifications are on, the current values are read so the app has
            // them before any change is notified.
            if (uuid.equals(BATTERY_C)) {
                Logger.d(TAG, "onNotificationEnabled: onNotificationEnabled battery, going to read battery level");
                readCharacteristic(mBatteryC);
            } else if (uuid.equals(BATTERY_POWER_STATE_C)) {
                Logger.d(TAG, "onNotificationEnabled: onNotificationEnabled battery power state, going to read state");
                readCharacteristic(mBatteryPowerStateC);
            }

            // Checked after every enable, so the last required characteristic to be enabled
            // triggers the hand-over.
            internCheckIfReadyForUser();


            // Advances the serial subscription queue; an enable outside the queue, such as the OTA
            // one, finds it empty and sends nothing.
            if(mQueueEnableNotifications != null && mQueueEnableNotifications.size() > 0) {
                enableNotifications(mQueueEnableNotifications.poll());
            }
        }

        @Override
        protected void onNotificationDisabled(UUID uuid) {
            if(mCharacteristicsState != null) {
                mCharacteristicsState.put(uuid, CharacteristicState.NOTIFICATION_DISABLED);
            }
        }

        @Override
        protected void onBondingFailed() {
            super.onBondingFailed();
            Logger.d(TAG, "ON BONDING FAILED");
        }

        @Override
        protected void onErrorConnect() {
            Logger.v(TAG, "Ellcie Manager : Failed to connect");

            super.onErrorConnect();
            mCallbacks.onErrorConnect();
        }

        @Override
        public void onError(final BluetoothDevice device, final String message, final int errorCode) {

            Logger.v(TAG, "onError() : Error (0x" + Integer.toHexString(errorCode) + "): " + GattError.parse(errorCode));

            // Error code 3 gets an extra log entry. Any error before READY_FOR_USER cancels the
            // ready timer and disconnects so the connection starts over, while later errors are
            // only forwarded.
            if (errorCode == 3) {
                Logger.e(LogEnum.EB008, TAG, message + ", " + errorCode);
            }

            if(mBleState != BleState.READY_FOR_USER) {
                if(mHandlerReadyForUser != null) {
                    mHandlerReadyForUser.removeCallbacksAndMessages(null);
                }

                refreshCacheUnboundAndReconnect();
            }

            mCallbacks.onError(device, message, errorCode);
        }

        @Override
        public boolean initBluetoothCharacteristicsObjects(final BluetoothGatt gatt) {
            // Looks up each known service and then its characteristics. A missing service is
            // logged and its fields keep their previous values (null after a disconnect), and
            // getCharacteristic gives null for a missing characteristic. Returns true whatever was
            // found; hasRequiredCharacteristics tells whether all are present.
            Logger.v(TAG, "initBluetoothCharacteristicsObjects()");

            long startTime = System.currentTimeMillis();

            BluetoothGattService service;

            // Logs every discovered service and characteristic UUID and does nothing else with
            // them.
            for (BluetoothGattService s : gatt.getServices()) {
                Logger.v("", "Ellcie Manager : Service uuid : " + s.getUuid().toString());

                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    Logger.v("", "Ellcie Manager : Charact uuid : " + c.getUuid().toString());

                }
            }

            //Ellcie Measure Service
            service = gatt.getService(ELLCIE_MEASURE_S);
            if (service != null) {
                mPedometerC = service.getCharacteristic(PEDOMETER_C);
                mAmbientTemperatureC = service.getCharacteristic(AMBIENT_TEMPERATURE_C);
                mAmbientHumidityC = service.getCharacteristic(AMBIENT_HUMIDITY_C);
                mAmbientPressureC = service.getCharacteristic(AMBIENT_PRESSURE_C);
                mAmbientLightC = service.getCharacteristic(AMBIENT_LIGHT_C);
                mSensorStreamingC = service.getCharacteristic(SENSOR_STREAMING_C);
                mAlgoEventC = service.getCharacteristic(ALGO_EVENT_C);
                mRiskLevelC = service.getCharacteristic(RISK_LEVEL_C);
            } else {
                Logger.e(LogEnum.EB001, TAG);
            }

            //Battery Service
            service = gatt.getService(BATTERY_S);
            if (service != null) {
                mBatteryC = service.getCharacteristic(BATTERY_C);
                mBatteryPowerStateC = service.getCharacteristic(BATTERY_POWER_STATE_C);
            } else {
                Logger.e(LogEnum.EB002, TAG);
            }
            //OTA Service
            service = gatt.getService(ELLCIE_OTA_UUID_S);
            if (service != null) {
                Logger.v(TAG, "ELLCIE OTA SERVICE");
                mOtaImageC = service.getCharacteristic(OTA_IMAGE_C);
                mOtaNewImageC = service.getCharacteristic(OTA_NEW_IMAGE_C);
                mOtaNewImageTuContentC = service.getCharacteristic(OTA_NEW_IMAGE_TU_CONTENT_C);
                mOtaExpectedImageTuSeqNumberC = service.getCharacteristic(OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER_C);
            } else {
                Logger.e(LogEnum.EB003, TAG);
            }

            //Control Service
            service = gatt.getService(ELLCIE_CONTROL_S);
            if (service != null) {
                mCommandC = service.getCharacteristic(COMMAND_C);
                Logger.d(TAG, "mCommandC is: " + mCommandC);
                mEventC = service.getCharacteristic(EVENT_C);
            } else {
                Logger.e(LogEnum.EB005, TAG);
            }

            //Device Information Service
            service = gatt.getService(DEVICE_INFORMATION_S);
            if (service != null) {
                mSerialNumberC = service.getCharacteristic(SERIAL_NUMBER_C);
                mFirmwareRevisionC = service.getCharacteristic(FIRMWARE_REVISION_C);
            } else {
                Logger.e(LogEnum.EB006, TAG);
            }

            Logger.d(TAG, "isRequiredServiceSupported: time: " + (System.currentTimeMillis() - startTime));

            return true;
        }

        @Override
        protected void onDeviceDisconnected() {
            Logger.v(TAG, "ELLCIE manager : DEVICE DISCONNECTED");

            // Stops any running upload, since writeOta and the sequence-number handlers return
            // early once the state is OTA_STOPPED.
            mOtaState = OtaState.OTA_STOPPED;
            mBleState = BleState.CONNECTING;

            // Dropping the references makes setCommand return early until the next discovery binds
            // them again.
            mBatteryC = null;
            mBatteryPowerStateC = null;
            mRiskLevelC = null;
            mPedometerC = null;
            mAmbientTemperatureC = null;
            mAmbientHumidityC = null;
            mAmbientPressureC = null;
            mAmbientLightC = null;
            mSensorStreamingC = null;
            mAlgoEventC = null;
            mCommandC = null;
            mEventC = null;
            mSerialNumberC = null;
            mFirmwareRevisionC = null;
            mOtaImageC = null;
            mOtaNewImageC = null;
            mOtaNewImageTuContentC = null;
            mOtaExpectedImageTuSeqNumberC = null;
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.v(TAG, "OnCharacteristicWrite : " + Converters.getHexValue(characteristic.getValue())
                    + " written in " + characteristic.getUuid());

            Logger.v(TAG, "onCharacteristicWrite: ota state: " + mOtaState);

            // Completing one transfer-unit write drives the next step. mOtaSeqNb was already
            // advanced by writeOta, so this offset is where the next chunk starts: for a 100-byte
            // file, after sequence 2 is written the offset is 48 and 48% is reported.
            if (characteristic.getUuid().equals(OTA_NEW_IMAGE_TU_CONTENT_C) && mOtaState.equals(OtaState.OTA_RUNNING)) {
                int otaFileOffset = mOtaSeqNb.get() * OTA_CHUNK_SIZE;
                Logger.d(TAG, "otFileOffset : " + otaFileOffset);
                Logger.d(TAG, "" + mOtaFile.length);
                Logger.d(TAG, "Percentage of upload : " + (((float) otaFileOffset / (float) mOtaFile.length) * 100F));

                int newPercentage = (int) (((float) otaFileOffset / (float) mOtaFile.length) * 100F);
                if (newPercentage > mPercentageUploadCompleted) {
                    mPercentageUploadCompleted = newPercentage;
                    mCallbacks.onOtaPercentageChanged(newPercentage);
                }

                // More data remains. The older protocol keeps writing until the sequence number
                // reaches a multiple of 8, then waits. In the newer protocol a stored notification
                // takes priority and may move the sequence number back for a resend; otherwise the
                // next chunk is written, with a 30 ms pause before every tenth.
                if (otaFileOffset < mOtaFile.length) {
                    byte[] expectedImageTuSeqNb = getExpectedImageTuSeqNb(EXPECTED_IMAGE_TU_SEQ_NB_KEY); // We try to get the seq number sended by glasses
                    if (mOldOta && (mOtaSeqNb.get() % NOTIFICATION_RANGE != 0)) {
                        writeOta();
                    } else if (!mOldOta) {
                        if (expectedImageTuSeqNb != null) { // A notification was stored while sending, treat it
                            mSendingOtaPackets.set(false);
                            Logger.d(TAG, "expectedImageTuSeqNb != null, treat error");
                            treatOtaExpectedImageTuSequenceNumber(expectedImageTuSeqNb);
                        } else { // We do not get the notification from glasses, delay write
                            if (mOtaSeqNb.get() % NB_PACKETS_PAUSE == 0) {
                                try {
                                    Thread.sleep(DELAY_BETWEEN_X_PACKETS_OTA_MS);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            writeOta();
                        }
                    } else {
                        // End of an 8-packet batch: clearing mSendingOtaPackets lets the next
                        // notification be handled directly instead of stored, and one stored
                        // meanwhile is handled now.
                        mSendingOtaPackets.set(false);

                        if (expectedImageTuSeqNb != null) {
                            Logger.d(TAG, "expectedImageTuSeqNb != null, treat error");
                            treatOtaExpectedImageTuSequenceNumber(expectedImageTuSeqNb);
                        }

                    }
                } else if (otaFileOffset >= mOtaFile.length) {
                    Logger.d(TAG, "Last packet sended, otaFileOffset = " + otaFileOffset + ", FileLength = " + mOtaFile.length);
                    isOtaCompleted.set(true);
                    mSendingOtaPackets.set(false);
                }
            } else if (characteristic.getUuid().equals(OTA_NEW_IMAGE_C) && mOtaState.equals(OtaState.OTA_RUNNING)) { // We write ota=new_image, go to enable in_expected_image_seq_number
                Logger.d(TAG, "write ota new image, going to enable notification for ExpectedImageTuSeqNumber characteristic ");
                enableNotifications(mOtaExpectedImageTuSeqNumberC);
            }

        }

        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.v(TAG, "OnCharacteristicNotified : " + Converters.getHexValue(characteristic.getValue())
                    + " from " + characteristic.getUuid());

            // Notifications and indications pass true and reads pass false; two cases below act
            // only on notifications.
            onValueReceived(characteristic, true);
        }

        @Override
        public void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.v(TAG, "onCharacteristicIndicated : " + characteristic.getUuid().toString());

            onValueReceived(characteristic, true);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Logger.v(TAG, "OnCharacteristicRead : " + Converters.getHexValue(characteristic.getValue()) + " from " + characteristic.getUuid());

            onValueReceived(characteristic, false);

        }

        private void onValueReceived(final BluetoothGattCharacteristic characteristic, boolean isNotification) {
            // Dispatch keys on the lower-case string that UUID.toString produces, so these
            // literals must match the characteristic UUIDs exactly; unmatched UUIDs are only
            // logged.
            switch (characteristic.getUuid().toString()) {
                case "00002a05-0000-1000-8000-00805f9b34fb":
                    Logger.d(TAG, "SERVICE CHANGED RECEIVED, notif ? " + isNotification);
                    break;
                case "f4ef55c5-e17b-4853-a6e3-77b99cd2b134":
                    // Risk level is the first byte read as unsigned, e.g. 0xC8 gives 200 rather
                    // than -56.
                    int value = characteristic.getValue()[0] & 0xFF;
                    Logger.d(TAG, "onValueReceived: riskLevel byte: " + characteristic.getValue()[0]);
                    Logger.d(TAG, "onValueReceived: riskLevel: " + value);
                    mCallbacks.onRiskLevelReceived(value);
                    break;
                case "00002a19-0000-1000-8000-00805f9b34fb":
                    Logger.d(TAG, "BATTERY VALUE RECEIVED, notif ? " + isNotification);
                    // getIntValue decodes at offset 0 in the given format, little-endian; the UINT
                    // formats give unsigned values, SINT16 a signed one, as in the cases below.
                    int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    mCallbacks.onBatteryValueReceived(batteryLevel);
                    break;
                case "f189c777-f887-463e-87dd-c425645a36d4":
                    Logger.d(TAG, "onValueReceived: pedometer");
                    mCallbacks.onPedometerValueReceived(characteristic
                            .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                    break;
                case "cc8f9df0-1cc7-4b7a-93d6-618eb30d264a":
                    mCallbacks.onAmbientHumidityReceived(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
                    break;
                case "04208641-bbc4-48da-a513-3f81465d1dea":
                    mCallbacks.onAmbientTemperatureReceived(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 0));
                    break;
                case "349861c9-b9bb-4d48-8e3f-0734ce400e93":
                    mCallbacks.onAmbientPressureReceived(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
                    break;
                case "d31a32cc-af12-4c09-85fa-37d7477fa40d":
                    mCallbacks.onAmbientLightReceived(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
                    break;
                case "00002a1a-0000-1000-8000-00805f9b34fb":
                    Logger.d(TAG, "BATTERY POWER STATE RECEIVED, notif ? " + isNotification);
                    // The unsigned 8-bit value is narrowed back to a byte for the callback, so
                    // values above 127 become negative bytes.
                    byte batteryState = (byte) (int) characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    mCallbacks.onBatteryPowerStateReceived(batteryState);
                    break;
                case "00002a25-0000-1000-8000-00805f9b34fb":
                    // Text values are built from the raw bytes with the platform default charset.
                    Logger.v(TAG, "Ellcie manager : Serial number : " + new String(characteristic.getValue()));
                    mCallbacks.onSerialNumberReceived(new String(characteristic.getValue()));
                    break;
                case "00002a26-0000-1000-8000-00805f9b34fb":
                    mCallbacks.onFirmwareRevisionReceived(new String(characteristic.getValue()));
                    break;
                case "122e8cc0-8508-11e3-baa7-0800200c9a66":
                    onOtaImageCharacteristicReceived(characteristic);
                    break;
                case "2bdc5760-8508-11e3-baa7-0800200c9a66":
                    // Sequence-number values drive the OTA loop only when notified; a read of that
                    // characteristic is ignored.
                    if (isNotification) {
                        onOtaExpectedImageTuSequenceNumberReceived(characteristic);
                    }
                    break;
                case "ffc2f57c-978c-44bb-a9cd-660e0b842f90":
                    Logger.d(TAG, "onValueReceived: ALGO_EVENT_C");
                    mCallbacks.onAlgoEventReceived(characteristic.getValue());
                    break;
                case "a864bb58-1b21-4b89-8f5a-6947341abbf0":
                    mCallbacks.onDataTransferReceived(characteristic.getValue());
                    break;
                case "c11644eb-530a-44cd-91cc-547137221946":
                    onEventNotificationReceived(characteristic);
                    break;
                case "00ff0001-fd7a-4c87-6373-712060e11c1e":
                    // Command replies are handled only as notifications; a read of the command
                    // characteristic is ignored.
                    if (isNotification) {
                        onCommandNotificationReceived(characteristic);
                    }
                    break;
                default:
                    Logger.v(TAG, "Ellcie Manager : UNKNOWN CHARAC");

            }
        }


        /**
         * To get char in complementary code and make it unsigned
         * @param value byte to convert
         * @return an unsigned integer
         */
        private int unsignedByteToInt(byte value) {
            return value & 0xFF;
        }

        // Little-endian pair with b0 as the low byte, e.g. 0x2C and 0x01 give 44 + 256 = 300.
        private int unsignedBytesToInt(byte b0, byte b1) {
            return unsignedByteToInt(b0) + (unsignedByteToInt(b1) << 8);
        }

        private void onEventNotificationReceived(BluetoothGattCharacteristic characteristic) {
            byte[] payload = characteristic.getValue();
            Logger.v(TAG, "Notification from event characteristic : " + Converters.getHexValue(payload));
            // An empty payload is ignored; otherwise the first byte selects the event type.
            if (payload.length >= 1) {
                switch (payload[0]) { //Event type
                    case (byte) 0xF0: // warning
                        mCallbacks.onWarningReceived(payload);
                        break;
                    case 0x01: // trip status changed
                        // Trip status is passed on without its type byte.
                        byte[] data = Arrays.copyOfRange(payload, 1, payload.length);
                        mCallbacks.onTripStatusChanged(data);
                        break;
                    case (byte) 0xA5: // find my phone
                        Logger.d(TAG, "Find my phone");
                        mCallbacks.onFindMyPhoneReceived();
                        break;
                    case (byte) 0xFF: // shutdown initiated
                        // The shutdown reason and the silent-mode flag come from the second byte;
                        // silent mode is on only when that byte is exactly 1.
                        byte shutdownReason = payload[1];
                        mCallbacks.onShutdownInitiated(shutdownReason);
                        break;
                    case 0x02: // silent mode
                        Logger.d(TAG, "Silent mode");
                        if (payload[1] == 1) {
                            mCallbacks.onSilentModeReceived(true);
                        } else {
                            mCallbacks.onSilentModeReceived(false);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Treat value sent by in_expected_image_tu_sequence_number characteristic: update the sequence number,
         * check the error code and if OTA is completed, then write the next packet
         *
         * @param value received from the expected image tu sequence number characteristic
         */
        private void treatOtaExpectedImageTuSequenceNumber(final byte[] value) {
            // Notifications that arrive after a stop or failure are dropped.
            if (mOtaState.equals(OtaState.OTA_STOPPED)) {
                return;
            }

            Logger.d(TAG, "treatOtaExpectedImageTuSequenceNumber : " + Converters.getHexValue(value));

            // The newer protocol waits 200 ms on this thread before each notification is handled.
            if (!mOldOta) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Stops here if the older protocol's error limit is already exceeded, e.g. after the
            // watchdog set the counter to MAX_ERROR + 1.
            if (checkMaxError()) {
                return;
            }

            // Expected layout: bytes 0-1 hold the next sequence number the glasses want,
            // little-endian, and bytes 2-3 an error code compared with OtaUtils.OTA_SUCCESS.
            if (value.length != 4) {
                Logger.e(TAG, "Value received from OtaExpectedImageTuSequenceNumber does not match spec");
                return;
            }

            // The glasses' value replaces the local counter, so after an error the upload resumes
            // from the chunk they ask for, e.g. bytes 05 00 restart at offset 80.
            mOtaSeqNb.set(unsignedBytesToInt(value[0], value[1]));
            Logger.d(TAG, "Seq number received : " + unsignedBytesToInt(value[0], value[1]));

            final byte[] errorCode = {value[2], value[3]};
            if (Arrays.equals(errorCode, OtaUtils.OTA_SUCCESS)) {
                mErrorCounter.set(0);
                Logger.d(TAG, "OtaExpectedImageTuSequenceNumber success");
                // Sequence 0 with success is the first notification after the descriptor write:
                // the init timer stops, onOtaStarted(true) fires, and the older protocol starts
                // its watchdog.
                if (mOtaSeqNb.get() == 0) { //means ota initialization procedure was successful, glasses ready for the transfer procedure
                    stopOtaInitTimeout();
                    mCallbacks.onOtaStarted(true);
                    if (mOldOta) {
                        startOtaTimeout();
                    }
                }

                // Success after the last chunk was written: the watchdog stops, OTA_STOPPED blocks
                // further writes, success is reported and notifyDeviceDisconnected is called.
                if (isOtaCompleted.get()) {
                    Logger.d(TAG, "OTA COMPLETED");
                    stopOtaTimeout();
                    mOtaState = OtaState.OTA_STOPPED;
                    mCallbacks.onOtaCompleted(true, 0);
                    notifyDeviceDisconnected();
                    return;
                }

            } else {
                Logger.e(LogEnum.EO016, TAG, Converters.getHexValue(errorCode));
                Logger.e(TAG, "OtaExpectedImageTuSequenceNumber error : " + Converters.getHexValue(errorCode));
                // A failure code still falls through to a rewrite from the requested sequence
                // number; only with the older protocol does the growing count end the upload once
                // it passes MAX_ERROR.
                mErrorCounter.set(mErrorCounter.get() + 1);
                if (checkMaxError()) {
                    return;
                }
            }

            Logger.d(TAG, "");

            // Null once stopOtaTimeout has run, e.g. after notifyGlassesOtaError or a timeout, so
            // no further chunk is written.
            if (mHandlerOtaTimeout == null) {
                Logger.d(TAG, "onOtaExpectedImageTuSequenceNumberReceived: not started");
                return;
            }

            if (mOldOta) {
                restartOtaTimeout();
            }

            // This notification is handled now, so any stored one is discarded; setting the
            // sending flag makes notifications that arrive during the next writes wait in the map.
            setExpectedImageTuSeqNb(EXPECTED_IMAGE_TU_SEQ_NB_KEY, null);
            mSendingOtaPackets.set(true);
            Logger.d(TAG, "GOING TO WRITE OTA");
            writeOta();
        }

        /**
         * Handle a notification from in_expected_image_tu_sequence_number characteristic. Store it while packets are
         * being sent, otherwise treat it right away
         */
        private void onOtaExpectedImageTuSequenceNumberReceived(BluetoothGattCharacteristic characteristic) {
            if (mOtaState.equals(OtaState.OTA_STOPPED)) {
                return;
            }

            byte[] value = characteristic.getValue();

            Logger.d(TAG, "onOtaExpectedImageTuSequenceNumberReceived : " + Converters.getHexValue(value));

            // Only the latest notification is kept: the map is cleared before storing, so a newer
            // value replaces an older unhandled one.
            setExpectedImageTuSeqNb(EXPECTED_IMAGE_TU_SEQ_NB_KEY, null);
            Logger.d(TAG, "mSendingOtaPackets : " + mSendingOtaPackets.get());

            if (mSendingOtaPackets.get()) {
                Logger.d(TAG, "Sending packets, store notification on Ota Expected Image");
                setExpectedImageTuSeqNb(EXPECTED_IMAGE_TU_SEQ_NB_KEY, value);
            } else {
                treatOtaExpectedImageTuSequenceNumber(value);
            }

        }

        // The limit applies only to the older protocol; with the newer one this returns false.
        private boolean checkMaxError() {
            if (mOldOta) {
                if (mErrorCounter.get() > MAX_ERROR) {
                    stopOtaTimeout();
                    Logger.e(LogEnum.EO014, TAG);
                    mOtaState = OtaState.OTA_STOPPED;
                    mCallbacks.onOtaCompleted(false, 888);
                    return true;
                }
            }
            return false;
        }

        private void onCommandNotificationReceived(BluetoothGattCharacteristic characteristic) {
            byte[] notification = characteristic.getValue();
            Logger.v(TAG, "onCommandNotificationReceived: Notification from command characteristic : " + Converters.getHexValue(notification));
            //We check if the notification is relative to post command
            if (notification.length >= 2) {
                Logger.d(TAG, "onCommandNotificationReceived: ACK from a command : " + Converters.getHexValue(notification));

                Logger.d(TAG, "onCommandNotificationReceived: SeqNumber received : " + Converters.getHexValue(notification[0]));

                // The first byte is taken as the command sequence number; as a signed byte, values
                // of 0x80 and up become negative and match no case.
                int seqNumber = notification[0];

                Logger.v(TAG, "onCommandNotificationReceived: Response code : " + Converters.getHexValue(notification));

                // Every notification of two bytes or more goes first to the inherited
                // onCommandAckReceived, with all its bytes, whatever its sequence number.
                onCommandAckReceived(notification);

                switch (seqNumber) {
                    // A trip status reply is then also forwarded without its first byte.
                    case 0x79: // trip status request
                        byte[] data = Arrays.copyOfRange(notification, 1, notification.length);
                        mCallbacks.onTripStatusReceived(data);
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * Runs on the main looper TIMEOUT_READY_FOR_USER after subscription starts, unless the ready
     * check, an error before ready, or close removed it first.
     */
    private Runnable mRunnableReadyForUser = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "mRunnableReadyForUser: TIMEOUT -> refresh cache...");
            refreshCacheUnboundAndReconnect();
        }
    };

    /**
     * Lets outside code re-run the ready check, which acts only while SUBSCRIBING.
     */
    public void onBatteryValueInitiated() {
        Logger.d(TAG, "onBatteryValueInitiated()");
        internCheckIfReadyForUser();
    }

    /**
     * Check if the glasses are ready for the user
     *
     * @return boolean value true if the glasses are ready for the user
     */
    public boolean checkIfReadyForUser() {
        // True only after internCheckIfReadyForUser has handed over, and until a disconnect, an
        // error restart or close resets the state.
        return mBleState.equals(BleState.READY_FOR_USER);
    }

    private void internCheckIfReadyForUser() {

        // Outside SUBSCRIBING there is nothing to check; this also limits the hand-over to once
        // per subscription.
        if (mBleState != BleState.SUBSCRIBING) {
            return;
        }

        Logger.d(TAG, "internCheckIfReadyForUser() + \n");
        Logger.d(TAG, "Battery : " + Glasses.getInstance().getBatteryLevel());


        // Ready requires notifications on command, event, risk level, battery and battery power
        // state; the other subscribed characteristics are not waited for. A missing map entry,
        // from a characteristic not found during discovery, counts as not enabled.
        List<CharacteristicState> characteristicStateList = new ArrayList<>();

        characteristicStateList.add(mCharacteristicsState.get(COMMAND_C));
        characteristicStateList.add(mCharacteristicsState.get(EVENT_C));
        characteristicStateList.add(mCharacteristicsState.get(RISK_LEVEL_C));
        characteristicStateList.add(mCharacteristicsState.get(BATTERY_C));
        characteristicStateList.add(mCharacteristicsState.get(BATTERY_POWER_STATE_C));


        boolean characteristicsNeededEnabled = true;

        for (CharacteristicState state : characteristicStateList) {
            if (state == null || state != CharacteristicState.NOTIFICATION_ENABLED) {
                characteristicsNeededEnabled = false;
                break;
            }
        }

        Logger.d(TAG, "characteristicsNeededEnabled : " + characteristicsNeededEnabled);

        // Hand-over clears mErrorDetected, so later connections skip the cache refresh, then fires
        // the callback, switches to READY_FOR_USER and cancels the timer.
        if (characteristicsNeededEnabled) {
            Logger.d(TAG, "HAND OVER TO THE USER");
            mErrorDetected = false;
            mCallbacks.onGlassesReadyForUser();
            mBleState = BleState.READY_FOR_USER;

            if(mHandlerReadyForUser != null) {
                mHandlerReadyForUser.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Unbound from service, clear cache then start a new connection
     */
    private void refreshCacheUnboundAndReconnect() {
        // Clearing the states and going back to CONNECTING makes onNotificationEnabled ignore late
        // callbacks from this attempt before the disconnect.
        if(mCharacteristicsState != null) {
            mCharacteristicsState.clear();
        }

        Logger.d(TAG, "refreshCacheUnboundAndReconnect()");

        mBleState = BleState.CONNECTING;
        disconnect();
    }

    /**
     * Read from ambiant temperature characteristic
     */
    public void readAmbiantTemperature() {
        // Each read reaches onValueReceived through onCharacteristicRead, which passes the decoded
        // value to the matching callback.
        readCharacteristic(mAmbientTemperatureC);
    }

    /**
     * Read from ambiant humidity characteristic
     */
    public void readAmbiantHumidity() {
        readCharacteristic(mAmbientHumidityC);
    }

    /**
     * Read from ambiant pressure characteristic
     */
    public void readAmbiantPressure() {
        readCharacteristic(mAmbientPressureC);
    }

    /**
     * Read from firmware characteristic
     */
    public void readFirmwareVersion() {
        readCharacteristic(mFirmwareRevisionC);
    }

    /**
     * Read from step counter characteristic
     */
    public void readStepCounterValue() {
        readCharacteristic(mPedometerC);
    }

    /**
     * Read from battery state characteristic
     */
    public void readBatteryPowerState() {
        readCharacteristic(mBatteryPowerStateC);
    }

    /**
     * Ask event/logs. Write the logs command on the command characteristic
     */
    public void getLogs(Byte requestType, EllcieCommandResponse callback) {
        Logger.d(TAG, "getLogs()");
        // Command layout here: the caller's request type first, then a fixed command byte; a
        // non-null callback takes the status-reporting write path in setCommand.
        byte[] cmd = {requestType, (byte) 0xB2};
        setCommand(cmd, callback);
    }

    /**
     * Read risk level characteristic
     */
    public void readRiskLevel() {
        Logger.d(TAG, "readRiskLevel()");
        readCharacteristic(mRiskLevelC);
    }

    /**
     * Read serial number, firmware version, battery level and ambient values. The read callback will set the values.
     */
    public void readGlassesInformations() {
        // All six reads are queued only when both device-information characteristics were found;
        // otherwise the battery and ambient reads are skipped as well.
        if (mFirmwareRevisionC != null && mSerialNumberC != null) {
            Logger.v(TAG, "Ellcie manager : reading firmware version and serial number");
            readSerialNumber();
            readFirmwareVersion();
            readBatteryLevel();
            readAmbiantHumidity();
            readAmbiantTemperature();
            readAmbiantPressure();
        }
    }

    /**
     * Read serial number. Read callback will set the value
     */
    public void readSerialNumber() {
        Logger.d(TAG, "readSerialNumber()");
        readCharacteristic(mSerialNumberC);
    }

    public void notifyGlassesOtaError() {
        Logger.d(TAG, "notifyGlassesOtaError()");

        // Aborts an upload: OTA_STOPPED comes first so callbacks still in flight stop, then a
        // fixed command goes to the glasses, both timers are cancelled and every OTA field returns
        // to its idle value.
        mOtaState = OtaState.OTA_STOPPED;

        setCommand(new byte[] {(byte) 0x78, (byte) 0xC1}, null);
        stopOtaInitTimeout();
        stopOtaTimeout();
        mExpectedImageTuSeqNbMap.clear();
        mOldOta = false;
        mPercentageUploadCompleted = 0;
        mErrorCounter.set(0);
        mSendingOtaPackets.set(false);
        isOtaCompleted.set(false);
        // mOtaFile becomes a one-byte array and the counter 1, the same idle values close uses; a
        // balanced connection priority is then requested.
        mOtaFile = new byte[1];
        mOtaSeqNb.set(1);

        //Set Connection priority balanced
        getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
    }

    /**
     * Launches OTA. Reset the OTA state and read the OTA image characteristic
     */
    public void readOtaImageCharacteristic() {

        // The handler is created here, not only when the watchdog is posted, so its presence tells
        // treatOtaExpectedImageTuSequenceNumber an upload is active, including with the newer
        // protocol, which never posts on it.
        mHandlerOtaTimeout = new Handler(Looper.getMainLooper());
        mOtaState = OtaState.OTA_RUNNING;
        mPercentageUploadCompleted = 0;
        isOtaCompleted.set(false);
        mErrorCounter.set(0);
        mSendingOtaPackets.set(false);
        // Starts from 0; the glasses' first notification sets the real value.
        mOtaSeqNb.set(0);
        mExpectedImageTuSeqNbMap.clear();
        mOldOta = Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), NEW_OTA);

        // The 10 s init timer runs even if the OTA image characteristic is missing; nothing is
        // read then, and the timer reports the start as failed.
        startOtaInitTimeout();

        if (mOtaImageC != null) {
            readCharacteristic(mOtaImageC);
        }
    }

    /**
     * Descriptor layout: type byte, 4-byte little-endian file size, 4-byte little-endian start
     * address, 9 bytes in all; nothing is written if the characteristic is missing.
     */
    private void setOtaNewImageCharacteristic(byte type, byte[] fSize, byte[] wpAddress) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        outputStream.write(type);
        outputStream.write(fSize);
        outputStream.write(wpAddress);

        if (mOtaNewImageC != null) {
            writeCharacteristic(mOtaNewImageC, outputStream.toByteArray());
        }
    }


    /**
     * Treat the OTA image characteristic value and launches OTA procedure, if available space is sufficient to store the new file into the requested
     * slot.
     *
     * @param characteristic the OTA image characteristic
     */
    private void onOtaImageCharacteristicReceived(final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        Logger.d(TAG, "onOtaImageCharacteristicReceived : " + Converters.getHexValue(value));
        // Expected value: bytes 0-3 are the slot start address and bytes 4-7 the slot end address,
        // both big-endian.
        if (value.length != 8) {
            Logger.e(TAG, "OTA image value does not match specifications");
            return;
        }

        final byte[] wAddress = Arrays.copyOfRange(value, 0, 4);
        Logger.d(TAG, "Address (big endian) : " + Converters.getHexValue(wAddress));

        //Check if file exists, load it
        int size;

        // The start address picks the image file: OTA_SLOT_0_ADDRESS loads slot_0.bin from the app
        // files directory, and any other address loads slot_1.bin.
        if (Arrays.equals(wAddress, OtaUtils.OTA_SLOT_0_ADDRESS)) {
            Logger.d(TAG, "Adress corresponds to slot 0");
            size = readFirmwareFile(getContext().getFilesDir() + "/slot_0.bin");
        } else {
            Logger.d(TAG, "Adress corresponds to slot 1");
            size = readFirmwareFile(getContext().getFilesDir() + "/slot_1.bin");
        }
        // A missing or unreadable file ends the start here, leaving the init timeout to report the
        // failure.
        if (size == 0) {
            return;
        }

        //Available space = wPointer end - wPointer start
        final byte[] pointerEnd = Arrays.copyOfRange(value, 4, 8);
        // Space is end minus start as big-endian ints, e.g. start 0x00010000 and end 0x00030000
        // give 131072 bytes; a larger file also ends the start, again left to the init timeout.
        final int availableSpace = ByteBuffer.wrap(pointerEnd).getInt() - ByteBuffer.wrap(wAddress).getInt();

        Logger.d(TAG, "Available space : " + availableSpace);
        if (size > availableSpace) {
            Logger.e(TAG, "There is not enough available space to flash the firmware");
            return;
        }

        //We write in the in_ota_new_image characteristic of the device where to continue the transfer
        final byte type = 8;
        // The file size goes out little-endian, e.g. 100 becomes 64 00 00 00, and the address is
        // reversed in place from big- to little-endian for the same descriptor.
        byte[] fileSize = convertIntToBytes(size);
        final byte[] fSize = Arrays.copyOfRange(value, 0, 4);
        ArrayUtils.reverse(wAddress);

        Logger.d(TAG, "Address (little endian) : " + Converters.getHexValue(wAddress));

        try {
            setOtaNewImageCharacteristic(type, fileSize, wAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires 10 s after startOtaInitTimeout unless sequence 0 arrived first; reports
     * onOtaStarted(false) only if the upload was not already stopped, then stops it.
     */
    private Runnable mRunnableOtaInitTimeout = () -> {
        Logger.e(LogEnum.EO017, "EllcieManager");
        stopOtaInitTimeout();
        if (!mOtaState.equals(OtaState.OTA_STOPPED)) {
            mCallbacks.onOtaStarted(false);
        }
        mOtaState = OtaState.OTA_STOPPED;
    };

    private void startOtaInitTimeout() {
        // A new handler for each start; stopOtaInitTimeout removes everything posted on it and
        // drops it.
        mHandlerOtaInit = new Handler(Looper.getMainLooper());
        mHandlerOtaInit.postDelayed(mRunnableOtaInitTimeout, TIMEOUT_INIT_OTA);
    }

    private void stopOtaInitTimeout() {
        if (mHandlerOtaInit != null) {
            mHandlerOtaInit.removeCallbacksAndMessages(null);
            mHandlerOtaInit = null;
        }
    }

    private Runnable mRunnableOtaTimeout = new Runnable() {
        @Override
        public void run() {
            // Older-protocol watchdog: pushes the counter past MAX_ERROR so checkMaxError rejects
            // any late notification, then reports failure with 888 unless already stopped.
            Logger.w(LogEnum.WO001, TAG);
            int seqNb = mOtaSeqNb.get();
            mErrorCounter.set(MAX_ERROR + 1);
            stopOtaTimeout();
            Logger.e(LogEnum.EO015, TAG);
            if (!mOtaState.equals(OtaState.OTA_STOPPED)) {
                mCallbacks.onOtaCompleted(false, 888);
            }
            mOtaState = OtaState.OTA_STOPPED;
        }
    };

    private void startOtaTimeout() {
        // A fresh handler each time; restartOtaTimeout stops the old one first, so only one
        // watchdog is pending.
        mHandlerOtaTimeout = new Handler(Looper.getMainLooper());
        mHandlerOtaTimeout.postDelayed(mRunnableOtaTimeout, TIMEOUT_OTA);
    }

    /**
     * Removes anything posted and nulls the handler, which also stops
     * treatOtaExpectedImageTuSequenceNumber from writing further chunks.
     */
    public void stopOtaTimeout() {
        if(mHandlerOtaTimeout != null) {
            mHandlerOtaTimeout.removeCallbacksAndMessages(null);
            mHandlerOtaTimeout = null;
        }
    }

    private void restartOtaTimeout() {
        stopOtaTimeout();
        startOtaTimeout();
    }

    /**
     * Write the next chunk of the OTA file with its checksum and sequence number
     */
    private void writeOta() {
        Logger.d(TAG, "writeOta()");

        // Calls from write completions or notifications after a stop write nothing.
        if(mOtaState.equals(OtaState.OTA_STOPPED)) {
            Logger.d(TAG, "writeOta: ota stopped.");
            return;
        }


        /*
         * OTA Chunk :
         *      - byte 0 : reserved
         *      - bytes 1 to OTA_CHUNK_SIZE : Bytes extract from mOtaFile
         * New image tu content field :
         *      - byte 0 : CRC
         *      - bytes 1 to OTA_NEW_IMAGE_TU_CONTENT_SIZE - 3 (17)  : OTA Chunk (not the reserved byte), size of OTA Chunk
         *                                                             minus one, as the reserved 0x00 byte is not included.
         *      - byte 18 : TU sequence number, LSB
         *      - byte 19 : TU sequence number, MSB
         */

        byte[] newImgTuContent = new byte[OTA_NEW_IMAGE_TU_CONTENT_SIZE];

        // The chunk comes from the current sequence number, e.g. sequence 3 reads file bytes 48 to
        // 63.
        int otaFileOffset = mOtaSeqNb.get() * OTA_CHUNK_SIZE;
        Logger.d(TAG, "Write Ota, seq number : "+mOtaSeqNb.get()+", otaFileOffset = " + otaFileOffset + " , FileLength = " + mOtaFile.length);

        // Strictly less, so a chunk ending exactly at the end of the file counts as the last one.
        // For a 96-byte file, sequence 5 at offset 80 is last; for 100 bytes, sequence 6 copies
        // bytes 96-99 into indices 1-4 and pads indices 5-16 with zeros.
        if ((otaFileOffset + OTA_CHUNK_SIZE) < mOtaFile.length) { //We fill the ota file content, since it is not the end of file, we fill the chunk
            int index = 1;
            for (int i = otaFileOffset; i < otaFileOffset + OTA_CHUNK_SIZE; i++) {
                newImgTuContent[index] = mOtaFile[i];
                index++;
            }
        } else { //end of file, fill the chunk with the last bytes available
            Logger.d(TAG, "Ota, last packet, set isOtaCompleted to true");
            Logger.d(TAG, "Next sequence number received with an error code = 0 will mean the end of the OTA procedure");
            int index = 1;
            for (int i = otaFileOffset; i < mOtaFile.length; i++) {
                newImgTuContent[index] = mOtaFile[i];
                index++;
            }

            for (; index < OTA_NEW_IMAGE_TU_CONTENT_SIZE - 3; index++) {
                newImgTuContent[index] = 0;
            }
            // Completion is marked here, before the write is confirmed, so the next successful
            // notification finishes the upload.
            isOtaCompleted.set(true);
        }

        //Reserved byte at position 17
        newImgTuContent[OTA_NEW_IMAGE_TU_CONTENT_SIZE - 3] = OTA_RESERVED_BYTE;
        // Sequence number little-endian in the last two bytes, e.g. 300 gives 2C then 01.
        int seqNb = mOtaSeqNb.get();
        newImgTuContent[OTA_NEW_IMAGE_TU_CONTENT_SIZE - 2] = (byte) (seqNb & 0xFF);
        newImgTuContent[OTA_NEW_IMAGE_TU_CONTENT_SIZE - 1] = (byte) ((seqNb >> 8) & 0xFF);

        // The checksum covers bytes 1-19, so it is computed only after every other byte is in
        // place.
        newImgTuContent[0] = computeChecksum(newImgTuContent);
        writeCharacteristic(mOtaNewImageTuContentC, newImgTuContent);
        // compareAndSet advances only if no notification replaced the counter meanwhile; if one
        // did, the glasses' value stands.
        mOtaSeqNb.compareAndSet(seqNb, seqNb + 1);
    }

    /**
     * Return a one byte crc from a byte array This crc is the result of the operation of a xor on each character.
     *
     * @param array one dimension array of bytes
     * @return resulting crc byte
     */
    private byte computeChecksum(final byte[] array) {
        byte checksum = 0;

        final int length = array.length;
        // XOR of bytes 1 to 19, leaving byte 0 for the result; an array of any other length yields
        // 0. E.g. bytes 01, 02 and 04 with the rest zero give 07.
        if (length == OTA_NEW_IMAGE_TU_CONTENT_SIZE) {

            for (int i = 1; i < OTA_NEW_IMAGE_TU_CONTENT_SIZE; i++) {
                checksum = (byte) (checksum ^ array[i]);
            }
        }
        return checksum;
    }

    private byte[] convertIntToBytes(final int value) {
        // e.g. 0x01020304 gives 04 03 02 01.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Read ota file from filesystem before processing it. Load OTA file into application memory
     *
     * @param path path to ota file
     * @return size of the loaded file, 0 if it could not be loaded
     */
    private int readFirmwareFile(String path) {

        // Cleared first, so a failed load leaves no earlier image behind.
        mOtaFile = null;

        File file = new File(path);

        if (!file.exists()) {
            Logger.d(TAG, "OTA File does not exist with the folowing path : " + path);
            return 0;
        }

        Logger.d(TAG, "OTA File path : " + path);

        try {
            FileInputStream inputStream = new FileInputStream(file);
            // The whole file is read in one call into a buffer sized by available(); the buffer
            // becomes the new image and its length the return value.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            mOtaFile = buffer;

            Logger.d(TAG, "Size of OTA file : " + mOtaFile.length);

            // Hex dump of the image, 16 bytes per line, used for the log only.
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < mOtaFile.length; i++) {
                if (i % 16 == 0) {
                    str.append("\n");
                }
                str.append(Converters.getHexValue(mOtaFile[i]) + "-");
            }

            Logger.d(TAG, "Content of OTA file : " + str.toString());
            return mOtaFile.length;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException returns 0 like a missing file, with mOtaFile left null.
        return 0;
    }

    /**
     * Write a command on the command characteristic
     *
     * @param command  byte array command to be send to the glasses
     * @param callback response provided by caller (null if none)
     */
    public void setCommand(byte[] command, @Nullable EllcieCommandResponse callback) {


        Logger.v(TAG, "setCommand: command received : " + ParserUtils.parse(command));

        // Without a bound command characteristic, e.g. before discovery or after a disconnect, the
        // command is dropped silently and any callback is never invoked.
        if(mCommandC == null) {
            Logger.v(TAG, "setCommand: commandCharacteristic is null");
            return;
        }

        // A callback selects the inherited status-reporting write; without one, a plain write is
        // used.
        if(callback == null) {
            Logger.v(TAG, "setCommand: writeCharacteristic");
            writeCharacteristic(mCommandC, command);
        } else {
            Logger.v(TAG, "setCommand: writeCharacteristicWithStatus");
            writeCharacteristicWithStatus(mCommandC, command, callback);
        }
    }

    /**
     * Enable Start Debug mode
     */
    public void startDebug(boolean isFactory) {
        // Factory mode skips the command entirely.
        if (isFactory) {
            return;
        }

        Logger.v(TAG, "Ellcie Manager : startDebug");
        if (mCommandC == null) {
            Logger.v(TAG, "Ellcie Manager : commandCharacteristic is null");
            return;
        }

        // Both debug commands share a fixed prefix and differ only in the last byte: 01 starts and
        // 00 ends.
        setCommand(new byte[]{(byte) 0x78, (byte) 0xE0, (byte) 0x01}, null);
    }

    /**
     * Enable End Debug mode
     */
    public void endDebug() {
        Logger.v(TAG, "Ellcie Manager : endDebug");
        if (mCommandC == null) {
            Logger.v(TAG, "Ellcie Manager : commandCharacteristic is null");
            return;
        }
        setCommand(new byte[]{(byte) 0x78, (byte) 0xE0, (byte) 0x00}, null);
    }


    public void startSensorsDataStreaming(byte frequency, boolean isFactory) {
        if (isFactory) {
            return;
        }

        Logger.v(TAG, "Ellcie Manager : start SensorsDataStreaming");
        if (mCommandC == null) {
            Logger.v(TAG, "Ellcie Manager : commandCharacteristic is null");
            return;
        }

        // The caller's frequency byte is the third byte; endSensorsDataStreaming sends the same
        // command with 00 in its place.
        byte[] command = {(byte) 0x78, (byte) 0xDF, frequency};
        setCommand(command, null);
    }

    public void endSensorsDataStreaming() {
        Logger.v(TAG, "Ellcie Manager : stop SensorsDataStreaming");
        if (mCommandC == null) {
            Logger.v(TAG, "Ellcie Manager : commandCharacteristic is null");
            return;
        }
        setCommand(new byte[]{(byte) 0x78, (byte) 0xDF, (byte) 0x00}, null);
    }

    /**
     * Enable force shutdown mode
     */
    public void forceShutdown(@Nullable EllcieCommandResponse callback) {
        Logger.v(TAG, "Ellcie Manager : force shutdown");
        // These commands start with a sequence number from the inherited counter, which advances
        // on each call.
        byte[] command = {getSeqNbCommandAndIncrement(), (byte) 0xC0};
        setCommand(command, callback);
    }

    public void startRide(@Nullable EllcieCommandResponse callback) {
        Logger.v(TAG, "Ellcie Manager : start ride");
        byte[] command = {getSeqNbCommandAndIncrement(), (byte) 0xB8, (byte) 0x01};
        setCommand(command, callback);
    }

    public void stopRide(EllcieCommandResponse callback) {
        Logger.v(TAG, "Ellcie Manager : stop ride");
        byte[] command = {getSeqNbCommandAndIncrement(), (byte) 0xB8, (byte) 0x00};
        setCommand(command, callback);
    }

    private void writeToFile(String data, Context context, String filename) {
        try {
            // Writes the string to a private app file, replacing any existing content; failures
            // are only logged.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Logger.e(LogEnum.E7001, "Exception", "fail reason: " + e.toString());
        }
    }

    private String readFromFile(Context context, String filename) {

        // Lines are joined without their separators; a missing file or read error gives an empty
        // string.
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder builder = new StringBuilder();
                String receiveString;

                while ((receiveString = bufferedReader.readLine()) != null) {
                    builder.append(receiveString);
                }

                inputStream.close();
                ret = builder.toString();
            }
        } catch (FileNotFoundException e) {
            Logger.e(LogEnum.E7002, "File not found: " + e.toString());
        } catch (IOException e) {
            Logger.e(LogEnum.E7002, "IOException: " + e.toString());
        }

        return ret;
    }

    /**
     * On close, cleanup
     */
    @Override
    public void close() {
        super.close();

        // After the base close, connection, subscription and OTA state return to their idle
        // values; pending ready and OTA timers are removed, though the handler objects are kept.
        mBleState = BleState.CONNECTING;

        if(mCharacteristicsState != null) {
            mCharacteristicsState.clear();
        }

        if(mQueueEnableNotifications != null) {
            mQueueEnableNotifications.clear();
        }

        mOtaFile = new byte[1];
        mOtaSeqNb.set(1);
        isOtaCompleted.set(false);

        if(mHandlerOtaTimeout != null) {
            mHandlerOtaTimeout.removeCallbacks(mRunnableOtaTimeout);
        }

        if(mHandlerReadyForUser != null) {
            mHandlerReadyForUser.removeCallbacks(mRunnableReadyForUser);
        }

        mErrorCounter.set(0);
        mExpectedImageTuSeqNbMap.clear();
        mSendingOtaPackets.set(false);
        mOldOta = false;
        mPercentageUploadCompleted = 0;

        if(mHandlerOtaInit != null) {
            mHandlerOtaInit.removeCallbacks(mRunnableOtaInitTimeout);
        }

        mOtaState = OtaState.OTA_STOPPED;
    }

    public boolean hasRequiredCharacteristics() {
        // True only when all 17 listed characteristic fields are bound; the algo event
        // characteristic is not part of the check.
        return mBatteryC != null && mBatteryPowerStateC != null && mPedometerC != null && mAmbientTemperatureC != null && mRiskLevelC != null
                && mAmbientHumidityC != null && mAmbientPressureC != null && mAmbientLightC != null && mSensorStreamingC != null && mCommandC != null
                && mEventC != null && mSerialNumberC != null && mFirmwareRevisionC != null && mOtaImageC != null && mOtaNewImageC != null
                && mOtaNewImageTuContentC != null && mOtaExpectedImageTuSeqNumberC != null;
    }

    void setExpectedImageTuSeqNb(final String key, final byte[] value) {
        // A null value clears the whole map, not just this key; otherwise a copy is stored, so
        // later changes to the characteristic's buffer can't alter it.
        if (value == null) {
            mExpectedImageTuSeqNbMap.clear();
        } else {
            final byte[] clone = value.clone();
            mExpectedImageTuSeqNbMap.put(key, clone);
        }
    }

    byte[] getExpectedImageTuSeqNb(final String key) {
        Logger.d(TAG, "getExpectedImageTuSeqNb()");
        // Returns a copy of the stored value without removing it, or null when nothing is stored;
        // removal happens only through setExpectedImageTuSeqNb with null.
        final Object object = mExpectedImageTuSeqNbMap.get(key);
        if (object == null) {
            Logger.d(TAG, "mExpectedImageTuSeqNbMap is null");

            return null;
        } else {
            Logger.d(TAG, "mExpectedImageTuSeqNbMap is not null");
            final byte[] clone = ((byte[]) object).clone();
            return clone;
        }
    }
}
