/*
 * Runs as a foreground Android service that keeps a Bluetooth LE link to a pair of glasses. It
 * turns app requests into short byte commands, and turns the glasses' callbacks into local
 * broadcasts, voice messages and database writes. The inner binder exposes the command API: ride
 * start and stop, alarm and notification settings, OTA, streaming and the optician test. The
 * EllcieManagerCallbacks methods receive connection, trip, risk, sensor and OTA events from the
 * manager. Shared fields tie the two sides together: the trip id in mDataTrip, mSerialNumber,
 * mFirmwareVersion and the streaming flags, which a ride start records and later trip-status
 * events reuse to restart streaming after a reconnection. onStartCommand must run before the
 * callbacks, since it creates the helper features and mDataTrip that most of them use.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.SensorDataStreamManager;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieOtaFinishCallback;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieOtaProgressCallback;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.model.BleManager;
import com.tallarix.ellcie_mobile_app_driver.ble.model.BleProfileService;
import com.tallarix.ellcie_mobile_app_driver.ble.model.ServiceDataTrip;
import com.tallarix.ellcie_mobile_app_driver.ble.service.streaming.StreamingAlgoEventStrategy;
import com.tallarix.ellcie_mobile_app_driver.ble.service.streaming.StreamingFileManager;
import com.tallarix.ellcie_mobile_app_driver.ble.service.streaming.StreamingOpticianStrategy;
import com.tallarix.ellcie_mobile_app_driver.ble.service.streaming.StreamingTripStrategy;
import com.tallarix.ellcie_mobile_app_driver.features.IGpsSubscriber;
import com.tallarix.ellcie_mobile_app_driver.features.service.ServiceConnectionFeature;
import com.tallarix.ellcie_mobile_app_driver.features.service.ServiceFindMyPhoneFeature;
import com.tallarix.ellcie_mobile_app_driver.features.service.ServiceHandlerDeviceInformationsFeature;
import com.tallarix.ellcie_mobile_app_driver.features.service.ServiceListenGpsPositionFeature;
import com.tallarix.ellcie_mobile_app_driver.features.service.ServiceLoadGlassesLogsFeature;
import com.tallarix.ellcie_mobile_app_driver.features.service.ServicePhoneCallFeature;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.LevelRisk;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.notification.NotificationHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.SessionId;
import com.tallarix.ellcie_mobile_app_driver.vocale.VoiceMessageManager;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

public class EllcieService extends BleProfileService implements EllcieManagerCallbacks, IGpsSubscriber {

    private static final String TAG = "EllcieService";

    /**
     * Action names for the LocalBroadcastManager intents sent by this service; receivers must
     * register these exact strings, including BROADSCAST_RISK_LEVEL as spelled.
     */
    public static final String BROADCAST_DEVICE_READY = "BROADCAST_DEVICE_READY";
    public static final String BROADCAST_READY_FOR_USER = "BROADCAST_READY_FOR_USER";
    public static final String BROADCAST_SILENT_MODE = "BROADCAST_SILENT_MODE";
    public static final String BROADCAST_ERROR_CONNECTION = "BROADCAST_ERROR_CONNECTION";
    public static final String BROADSCAST_RISK_LEVEL = "BROADSCAST_RISK_LEVEL";
    public static final String BROADCAST_BATTERY_LEVEL = "BROADCAST_BATTERY_LEVEL";
    public static final String BROADCAST_BATTERY_POWER_STATE = "BROADCAST_BATTERY_POWER_STATE";
    public static final String BROADCAST_FIND_MY_PHONE = "BROADCAST_FIND_MY_PHONE";
    public static final String BROADCAST_FIRMWARE_VERSION = "BROADCAST_FIRMWARE_VERSION";
    public static final String BROADCAST_TRIP_STATUS_RECEIVED = "BROADCAST_TRIP_STATUS_RECEIVED";
    public static final String BROADCAST_TRIP_STATUS_CHANGED = "BROADCAST_TRIP_STATUS_CHANGED";
    public static final String BROADCAST_WARNING = "BROADCAST_WARNING";
    public static final String BROADCAST_SHUTDOWN_INITIATED = "BROADCAST_SHUTDOWN_INITIATED";
    public static final String BROADCAST_AMBIENT_TEMPERATURE = "BROADCAST_AMBIENT_TEMPERATURE";
    public static final String BROADCAST_AMBIENT_HUMIDITY = "BROADCAST_AMBIENT_HUMIDITY";
    public static final String BROADCAST_AMBIENT_PRESSURE = "BROADCAST_AMBIENT_PRESSURE";
    public static final String BROADCAST_BATTERY_TEMPERATURE = "BROADCAST_BATTERY_TEMPERATURE";
    public static final String BROADCAST_AMBIENT_LIGHT = "BROADCAST_AMBIENT_LIGHT";
    public static final String BROADCAST_PEDOMETER_VALUE = "BROADCAST_PEDOMETER_VALUE";
    public static final String BROADCAST_SERIAL_NUMBER = "BROADCAST_SERIAL_NUMBER";
    public static final String BROADCAST_KILL_ACTION = "BROADCAST_KILL_ACTION";

    /**
     * Extra keys for those intents. VALUE is shared by several actions, so its type depends on the
     * action: boolean for silent mode, byte[] for trip status, long for ambient light and int for
     * the other sensor readings.
     */
    public static final String RISK_VALUE = "RISK_VALUE";
    public static final String BATTERY_LEVEL = "BATTERY_LEVEL";
    public static final String BATTERY_POWER_STATE = "BATTERY_POWER_STATE";
    public static final String FIRMWARE_VERSION = "FIRMWARE_VERSION";
    public static final String VALUE = "VALUE";
    public static final String SENSOR_ID = "SENSOR_ID";
    public static final String SENSOR_DATA_VALUE = "SENSOR_DATA_VALUE";
    public static final String SENSORS_DATA_TIMESTAMP = "SENSORS_DATA_TIMESTAMP";
    public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    public static final String SHUTDOWN_CAUSE = "SHUTDOWN_CAUSE";
    public static final String WARNING_DATA = "WARNING_DATA";

    /**
     * Holds the current trip id and the last risk level; onStartCommand creates it with the trip
     * id set to the empty string.
     */
    private ServiceDataTrip mDataTrip;
    /**
     * True from a ride start or an in-trip status until a stop, a disconnect or a stopped status;
     * playCallNotif sends its command only while this is false.
     */
    private boolean mGlassesInTrip = false;
    /**
     * Set when either trip-status callback arrives; cleared on disconnect, on connection errors
     * and in onDestroy, and read through tripStatusReceived().
     */
    private boolean mTripStatusKnown = false;
    /**
     * Last BLE state written to the database by pushBleStatus; a new write happens only when the
     * requested state differs from this one.
     */
    private boolean mBleConnectionStatus = false;

    private EllcieManager mManager;
    private SensorDataStreamManager mSensorDataManager;

    /**
     * The eye sensor type, user id and streaming type from the last startRide are kept here, so
     * that a trip-status event after a reconnection can request the same streams again.
     */
    private EyeSensorTypeEnum mEyeSensorType;
    private String mUserId = "";
    private String mSerialNumber;
    private String mFirmwareVersion;
    private String mStreamingType;
    private StreamingFileManager mStreamingFileManager;
    private StreamingTripStrategy mStreamingTripStrategy;
    private StreamingAlgoEventStrategy mStreamingAlgoEventStrategy;
    private StreamingOpticianStrategy mStreamingOpticianStrategy;

    private EllcieOtaFinishCallback mCbOtaCompleted;
    private EllcieCallbackGetBoolean mCbOtaStarted;
    private EllcieOtaProgressCallback mCbOtaProgress;


    /**
     * Which files the current ride asked for: trip sensor data and algo events. stopStreamingTrip,
     * stopDebug and resetStreamingVar clear these flags, and the trip-status handlers restart
     * streaming only while one of them is set.
     */
    private boolean mStreamingTripRequired;
    private boolean mAlgoEventRequired;
    /**
     * Set in onDestroy and checked by reconnection, so a destroyed service does not reconnect;
     * onStartCommand replaces it with a fresh false flag.
     */
    private AtomicBoolean mIsDestroyed = new AtomicBoolean(false);
    /**
     * Set only by onError with error code 19; nothing in this class resets it. While it is true,
     * reconnection and the unbond-and-retry path in onErrorConnect are skipped.
     */
    private AtomicBoolean mGlassesShaked = new AtomicBoolean(false);

    /**
     * Delay in milliseconds between requesting high connection priority and reading the OTA image
     * characteristic in startOta.
     */
    private static final int TEMPO_REQUEST_PRIORITY = 300;

    private ServiceLoadGlassesLogsFeature mServiceLoadGlassesLogsFeature;
    private ServiceListenGpsPositionFeature mServiceListenGpsPositionFeature;
    private ServiceConnectionFeature mServiceConnectionFeature;
    private ServiceHandlerDeviceInformationsFeature mServiceHandlerDeviceInformationsFeature;
    private ServiceFindMyPhoneFeature mServiceFindMyPhoneFeature;
    private ServicePhoneCallFeature mServicePhoneCallFeature;
    private KillEllcieBroadcastReceiver mKillBroadcastReceiver;

    /**
     * Single binder instance returned by getBinder; onDeviceReady also uses it for its bonding
     * checks.
     */
    private final EllcieBinder mBinder = new EllcieBinder();

    /**
     * Calls the base reconnection first. It then connects only when a manager and a device exist,
     * onDestroy has not run and mGlassesShaked is false; otherwise it only logs why. The method is
     * synchronized on the service, so overlapping calls, such as those posted by the error
     * handlers, run one after another.
     */
    @Override
    public synchronized void reconnection() {
        Logger.d(TAG, "reconnection()");
        Logger.d(TAG, "reconnection: mManager: " + mManager);
        Logger.d(TAG, "reconnection: mBluetoothDevice: " + mBluetoothDevice);
        Logger.d(TAG, "reconnection: mIsDestroyed: " + mIsDestroyed);
        Logger.d(TAG, "reconnection: mGlassesShaked: " + mGlassesShaked);
        super.reconnection();
        if (mManager != null && mBluetoothDevice != null && !mIsDestroyed.get() && !mGlassesShaked.get()) {
            mManager.connect(mBluetoothDevice);
        } else {
            Logger.e(TAG, "reconnection: impossible to call connect(BleDevice)");
            Logger.e(TAG, "reconnection: impossible to call connect(BleDevice), manager: "
                    + mManager);
            Logger.e(TAG, "reconnection: impossible to call connect(BleDevice), bluetooth device: "
                    + mBluetoothDevice);
            Logger.e(TAG, "reconnection: impossible to call connect(BleDevice), onDestroy called ?: "
                    + mIsDestroyed);
            Logger.e(TAG, "reconnection: impossible to call connect(BleDevice), glasses shaked ?: "
                    + mGlassesShaked);
        }
    }

    /**
     * Passes the count and the callback straight to the manager; mManager is created in
     * initializeManager.
     */
    public void getLogs(final byte nbOfLogsToLoad, EllcieCommandResponse ellcieCommandResponse) {
        mManager.getLogs(nbOfLogsToLoad, ellcieCommandResponse);
    }

    /**
     * Null until onSerialNumberReceived stores the value read from the glasses.
     */
    @Nullable
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * Null until onFirmwareRevisionReceived stores it.
     */
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public boolean isDestroyed() {
        return mIsDestroyed.get();
    }

    /**
     * GPS subscriber callback, registered in onStartCommand. It stamps the position with the
     * current time in milliseconds and pushes it only once the serial number is known. The
     * coordinates are narrowed from double to float before pushGpsPosition turns them into text.
     */
    @Override
    public void done(double gpsLatitudePosition, double gpsLongitudePosition) {
        Logger.d(TAG, "done: gps position: lat: " + gpsLatitudePosition);
        Logger.d(TAG, "done: gps position: long: " + gpsLongitudePosition);
        String timestamp = String.valueOf(System.currentTimeMillis());
        if (mSerialNumber != null) {
            pushGpsPosition(timestamp, mSerialNumber, (float) gpsLatitudePosition,
                    (float) gpsLongitudePosition);
        }
    }

    /**
     * Push GPS position to the database
     *
     * @param timestamp    Timestamp for the current GPS position
     * @param serialNumber Serial number of the glasses
     * @param latitude     Latitude of the current GPS position
     * @param longitude    Longitude of the current GPS position
     */
    private void pushGpsPosition(String timestamp, String serialNumber, float latitude,
                                 float longitude) {
        Logger.d(TAG, "pushGpsPosition()");
        Logger.d(TAG, "pushGpsPosition: timestamp: " + timestamp);
        Logger.d(TAG, "pushGpsPosition: serialNumber: " + serialNumber);
        Logger.d(TAG, "pushGpsPosition: tripId: " + mDataTrip.getTripId());
        Logger.d(TAG, "pushGpsPosition: lat: " + String.valueOf(latitude));
        Logger.d(TAG, "pushGpsPosition: long: " + String.valueOf(longitude));
        // The write happens only when both the trip id and mSerialNumber are non-null. It uses the
        // serialNumber argument, which both callers here pass as mSerialNumber.
        if (mDataTrip.getTripId() != null && mSerialNumber != null) {
            FirebaseDataHelper.getInstance().writeGpsPosition(mDataTrip.getTripId(), serialNumber,
                    timestamp,
                    String.valueOf(latitude), String.valueOf(longitude));
        } else {
            Logger.e(TAG, "GPS position received, but trip id or serial number doesn't exists");
            Logger.e(TAG, "GPS position received, trip id: " + mDataTrip.getTripId());
            Logger.e(TAG, "GPS position received, serial number: " + mSerialNumber);
        }
    }

    /**
     * Check if the glasses answer when we try to get his trip status
     *
     * @return True if the glasses has responded to get trip status, false otherwise
     */
    public boolean tripStatusReceived() {
        return mTripStatusKnown;
    }

    /**
     * Read serial number on the glasses (call this method only after getting the services from the
     * glasses.
     */
    public void readSerialNumberIntern() {
        mManager.readSerialNumber();
    }

    /**
     * Read firmware version on the glasses (call this method only after getting the services from
     * the glasses.
     */
    public void readFirmwareVersionIntern() {
        mManager.readFirmwareVersion();
    }

    /**
     * Starts the device-information feature before the manager read is issued;
     * onDeviceDisconnected stops that feature again.
     */
    private void readGlassesInformationsIntern() {
        mServiceHandlerDeviceInformationsFeature.start();
        mManager.readGlassesInformations();
    }

    /** Get current Trip Status of the glasses */
    public void getTripStatusIntern() {
        Logger.d(TAG, "getTripStatusIntern()");
        // Sent with no response callback, so no sequence number is taken from
        // getSeqNbCommandAndIncrement; mTripStatusKnown only changes when a trip-status callback
        // arrives.
        mManager.setCommand(new byte[]{(byte) 0x79, (byte) 0xB9}, null);
    }

    /** Send the call notification command to the glasses when no trip is ongoing */
    public void playCallNotif() {
        Logger.d(TAG, "playCallNotif()");
        // Skipped during a trip, as tracked in mGlassesInTrip.
        if (!mGlassesInTrip) {
            Logger.d(TAG, "playCallNotif:  no trip ongoing");
            mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xA1}, null);
        }
    }

    /** Set the current time on the glasses */
    public void setTimeGlasses() {
        // Takes the seconds since the epoch, keeps the low 32 bits and writes them big-endian,
        // which is ByteBuffer's default order. For example, 0x12345678 seconds gives the bytes 12
        // 34 56 78, which are appended after 0x78 0xBA.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        final int value32 = (int) (0xFFFFFFFFL & currentTimestamp);
        final ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(value32);
        final byte[] timestamp = b.array();
        Logger.d(TAG, "Timestamp (long) " + currentTimestamp + "\n timestamp (bytes) : " +
                Converters.getHexValue(timestamp));
        mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xBA, timestamp[0], timestamp[1],
                timestamp[2], timestamp[3]}, null);
    }

    /**
     * Start streaming sensors data from glasses and activate debug mode (= save algo event from the glasses).
     * @param debug             True to activate debug
     * @param streamingRide     True to activate streaming (= save sensors data)
     * @param streamingType     Streaming type, value of a SensorEnum
     * @param eyeSensorType     IR Left/Right or IR_SUM for the eye sensor streaming
     * @param userId         Id of the user
     * @param afterDeviceReady  True when requested again after a connection loss
     */
    private void startStreamingAndDebug(boolean debug, boolean streamingRide, String streamingType,
                                        EyeSensorTypeEnum eyeSensorType, String userId,
                                        boolean afterDeviceReady) {
        Logger.d(TAG, "startStreamingAndDebug()");
        Logger.d(TAG, "startStreamingAndDebug: debug: " + debug);
        Logger.d(TAG, "startStreamingAndDebug: streaming: " + streamingRide);
        Logger.d(TAG, "startStreamingAndDebug: streamingType: " + streamingType);
        Logger.d(TAG, "startStreamingAndDebug: eyeSensorType: " + eyeSensorType);
        Logger.d(TAG, "startStreamingAndDebug: userId: " + userId);
        Logger.d(TAG, "startStreamingAndDebug: requestAfterConnectionLost: " + afterDeviceReady);
        // The requested settings are stored even when streamingRide and debug are both false, so a
        // later trip-status event restarts exactly what was last asked for.
        mUserId = userId;
        mStreamingTripRequired = streamingRide;
        mAlgoEventRequired = debug;
        mStreamingType = streamingType;
        mEyeSensorType = eyeSensorType;
        if (streamingRide) {
            // Drops previously collected sensor data before a new stream selection.
            mSensorDataManager.clear();
            Logger.i(TAG, "Data streaming is checked, sending command to enable data streaming");
            Logger.d(TAG, "Streaming type : " + streamingType);
            // The stream ids sent to the glasses here are the same message types that
            // onDataTransferReceived switches on: 11, 12, 13, 50 and 28.
            SensorEnum sensorSelected = SensorEnum.getSensorEnumByValue(streamingType);
            switch (sensorSelected) {
                case EYE_SENSOR:
                    // IR_SUM requests stream 13 only. Any other eye sensor type is stored as
                    // IR_LEFT_RIGHT and requests streams 12 and then 11.
                    switch (eyeSensorType) {
                        case IR_SUM:
                            mSensorDataManager.setGraphSelected(SensorEnum.EYE_SENSOR);
                            mSensorDataManager.setEyeSensorType(EyeSensorTypeEnum.IR_SUM);
                            mManager.startSensorsDataStreaming((byte) 13, afterDeviceReady);
                            break;
                        default:
                            mSensorDataManager.setGraphSelected(SensorEnum.EYE_SENSOR);
                            mSensorDataManager.setEyeSensorType(EyeSensorTypeEnum.IR_LEFT_RIGHT);
                            mManager.startSensorsDataStreaming((byte) 12, afterDeviceReady);
                            mManager.startSensorsDataStreaming((byte) 11, afterDeviceReady);
                            break;
                    }
                    break;
                // The IMU and pressure values share one graph selection, IMU_ACCELERO_NORM. Stream
                // 28 is also requested unless Converters.isLowerVersion reports the firmware below
                // 1.0.21. Because the graph stays IMU_ACCELERO_NORM, type-28 packets are only
                // graphed after switchSelectedGraph selects PRESSURE.
                case IMU_ACCELERO_NORM:
                case IMU_GYRO_NORM:
                case PRESSURE:
                    mSensorDataManager.setGraphSelected(SensorEnum.IMU_ACCELERO_NORM);
                    mManager.startSensorsDataStreaming((byte) 50, afterDeviceReady);
                    if (!Converters.isLowerVersion(mFirmwareVersion, "1.0.21")) {
                        mManager.startSensorsDataStreaming((byte) 28, afterDeviceReady);
                    }
                    break;
                // Any other sensor value falls back to the eye graph and stream 11.
                default:
                    mSensorDataManager.setGraphSelected(SensorEnum.EYE_SENSOR);
                    mManager.startSensorsDataStreaming((byte) 11, afterDeviceReady);
                    break;
            }
        }
        // Debug (algo event) mode is started independently of sensor streaming, with the same
        // afterDeviceReady flag.
        if (debug) {
            mManager.startDebug(afterDeviceReady);
        }

    }

    /**
     * Clears the trip-streaming flag before stopping, so later trip-status events treat trip
     * streaming as not requested. It then closes the trip file if a strategy exists.
     */
    private void stopStreamingTrip() {
        Logger.d(TAG, "stopRide: data streaming needed");
        mStreamingTripRequired = false;
        mManager.endSensorsDataStreaming();
        if (mStreamingTripStrategy != null) {
            mStreamingTripStrategy.onStreamingStopped();
        }
    }

    /**
     * Same pattern for algo events: clears mAlgoEventRequired, ends debug on the glasses and
     * closes the algo-event file if one exists.
     */
    private void stopDebug() {
        mAlgoEventRequired = false;
        mManager.endDebug();
        if (mStreamingAlgoEventStrategy != null) {
            mStreamingAlgoEventStrategy.onStreamingStopped();
        }
    }

    /** Init the streaming files for the current trip */
    private void initStreamingFiles() {
        Logger.d(TAG, "buffersStreamingChecking()");
        // A strategy whose file is already open is left alone. Otherwise the existing strategy is
        // reused through updateVariables with the current user, serial and trip id, or a new one
        // is built, and then its file is initialised. This method is called only from the two
        // trip-status handlers.
        boolean isTripStreamingOnGoing = mStreamingTripStrategy != null && mStreamingTripStrategy.isStreamingOnGoing();
        if (mStreamingTripRequired && !isTripStreamingOnGoing) {
            Logger.d(TAG, "buffersStreamingChecking: init streaming file");
            if (mStreamingTripStrategy != null) {
                mStreamingTripStrategy.updateVariables(mUserId, mSerialNumber,
                        mDataTrip.getTripId());
            } else {
                mStreamingTripStrategy = new StreamingTripStrategy(EllcieService.this, mUserId,
                        mSerialNumber, mDataTrip.getTripId());
            }
            mStreamingTripStrategy.initStreamingFile();
        }

        boolean isAlgoEventStreamingOnGoing = mStreamingAlgoEventStrategy != null && mStreamingAlgoEventStrategy.isStreamingOnGoing();

        if (mAlgoEventRequired && !isAlgoEventStreamingOnGoing) {
            Logger.d(TAG, "buffersStreamingChecking: init algo event file");
            if (mStreamingAlgoEventStrategy != null) {
                mStreamingAlgoEventStrategy.updateVariables(mUserId, mSerialNumber,
                        mDataTrip.getTripId());
            } else {
                mStreamingAlgoEventStrategy = new StreamingAlgoEventStrategy(EllcieService.this,
                        mUserId, mSerialNumber, mDataTrip.getTripId());
            }
            mStreamingAlgoEventStrategy.initStreamingFile();
        }

        // When either file was requested, the file manager is put in STREAMING_TRIP, which makes
        // onDataTransferReceived write raw packets to the trip strategy. The firmware-version
        // record uses the profile's user id rather than mUserId.
        if (mAlgoEventRequired || mStreamingTripRequired) {
            mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.STREAMING_TRIP);
            final String userId = ProfileManager.getInstance(getBaseContext()).getProfile().getIdUser();
            FirebaseDataHelper.getInstance().writeFirmwareVersionForStreaming(userId, mSerialNumber, mDataTrip.getTripId());
        }
    }

    /**
     * Guarded by isStarted, so repeated in-trip statuses do not start the feature twice.
     */
    private void startGps() {
        Logger.d(TAG, "startGps()");
        if (!mServiceListenGpsPositionFeature.isStarted()) {
            Logger.d(TAG, "startGps: start serviceListenGps");
            mServiceListenGpsPositionFeature.start();
        }
    }

    /**
     * Called from stops, disconnects and errors; the isStarted check makes extra calls do nothing.
     */
    private void stopGps() {
        Logger.d(TAG, "stopGps()");
        if (mServiceListenGpsPositionFeature.isStarted()) {
            Logger.d(TAG, "stopGps: stop serviceListenGps");
            mServiceListenGpsPositionFeature.stop();
        }
    }

    /**
     * Set command to the glasses to retrieve the best mean value.
     *
     * @param ellcieCommandResponse Command response to retrieve the best mean value
     */
    private void getBestMeanValue(EllcieCommandResponse ellcieCommandResponse) {
        mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xBB},
                ellcieCommandResponse);
    }

    /** Retrieve best mean value from the glasses and upload it to the database */
    private void retrieveAndPushBestMeanValue() {
        Logger.d(TAG, "retrieveAndPushBestMeanValue()");
        getBestMeanValue(new EllcieCommandResponse() {
            @Override
            public void onResponseReceived(byte[] responses) {
                Logger.d(TAG, "retrieveAndPushBestMeanValue: onResponseReceived: response: " +
                        responses[0]);
                Logger.d(TAG, "retrieveAndPushBestMeanValue: onResponseReceived: responses size: " +
                        responses.length);
                // Only the first response byte is used, converted with Converters.getDecimalValue.
                // It is written together with the firmware version, and only while a trip id and a
                // serial number are known.
                if (mDataTrip.getTripId() != null && mSerialNumber != null) {
                    FirebaseDataHelper.getInstance().writeBestMeanValue(mDataTrip.getTripId(),
                            mSerialNumber, mFirmwareVersion, Converters.getDecimalValue(responses[0]));
                }
            }
        });
    }

    /** Reset streaming variables */
    private void resetStreamingVar() {
        Logger.d(TAG, "resetStreamingVar()");
        mStreamingTripRequired = false;
        mAlgoEventRequired = false;
        mEyeSensorType = null;
        mStreamingType = null;
        mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.NO_STREAMING);
    }

    /**
     * Binder handed to bound clients. Most methods wrap one manager call or one command array.
     * Commands that carry a response callback take their first byte from
     * getSeqNbCommandAndIncrement, while most fire-and-forget ones use the fixed byte 0x78.
     */
    public class EllcieBinder extends LocalBinder implements EllcieInterface {

        private boolean mLEDState;
        private boolean mButtonState;

        /**
         * Does nothing without a device. BOND_NONE starts pairing with createBond. BOND_BONDED
         * subscribes to all characteristics if the device is already ready, then announces the
         * bonded state. BOND_BONDING takes no action.
         */
        @Override
        public void bondDevice() {
            if (mBluetoothDevice != null) {
                Logger.d(TAG, "bondDevice: Bond device called, stated : " +
                        mBluetoothDevice.getBondState());
                Logger.d(TAG, "bondDevice : device ready ? " + mDeviceReady);
                mBluetoothDevice.getBondState();
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    Logger.d(TAG, "Bond device not existing, going to create bond");
                    mBluetoothDevice.createBond();
                } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (mDeviceReady) {
                        mManager.subscribeToAllCharacteristics();
                    }
                    Logger.d(TAG, "Bond device : already BONDED, sending broadcast");
                    broadcastBondedState();
                }
            }
        }

        @Override
        public void notifyGlassesOtaError() {
            mManager.notifyGlassesOtaError();
        }

        /**
         * Sends a fixed bond-state action with the extra set to 12, the value of
         * BluetoothDevice.BOND_BONDED.
         */
        private void broadcastBondedState() {
            final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
            broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", 12);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
        }

        /**
         * Reports false at once if there is no GATT connection. Otherwise it stores the callbacks
         * for the onOta methods and pauses log loading, which onOtaCompleted or a failed
         * onOtaStarted restarts. It then requests high connection priority and posts the OTA image
         * read 300 ms later. new Handler() binds to the calling thread's Looper, so the caller's
         * thread must have one.
         */
        @Override
        public void startOta(EllcieCallbackGetBoolean cbStarted,
                                            EllcieOtaFinishCallback cbCompleted,
                                            EllcieOtaProgressCallback cbOtaProgress) {
            if (mManager.getBluetoothGatt() == null) {
                Logger.d(TAG, "BluetoothGatt unavailable, SKIP");
                cbStarted.done(false);
                return;
            }

            mCbOtaStarted = cbStarted;
            mCbOtaCompleted = cbCompleted;
            mCbOtaProgress = cbOtaProgress;
            mServiceLoadGlassesLogsFeature.stop();
            mManager.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            // Wait 0.3 second before reading the OTA image characteristic
            new Handler().postDelayed(() -> mManager.readOtaImageCharacteristic(), TEMPO_REQUEST_PRIORITY);
        }

        @Override
        public boolean hasRequiredCharacteristics() {
            return mManager.hasRequiredCharacteristics();
        }

        /**
         * Marks the trip as started and records the streaming choices before the start command
         * goes out; startStreamingAndDebug runs here with afterDeviceReady false. Streaming files
         * are not opened here, since initStreamingFiles runs only from the trip-status handlers.
         */
        @Override
        public void startRide(boolean debug, boolean streamingRide, String streamingType,
                              EyeSensorTypeEnum eyeSensorType, String userId,
                              @NonNull EllcieCommandResponse cbDone) {
            Logger.i(TAG, "startRide()");
            mGlassesInTrip = true;
            if (streamingRide) {
                mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.STREAMING_TRIP);
            }

            startStreamingAndDebug(debug, streamingRide, streamingType, eyeSensorType, userId, false);

            mManager.startRide(new EllcieCommandResponse() {
                @Override
                public void onResponseReceived(byte[] response) {
                    Logger.d(TAG, "startRide: response length is: " + response.length);
                    // The trip id is taken only from a response of at least three bytes whose
                    // first byte is 0x00. Bytes 2 and then 1 are hex-formatted, so {0x00, 0x34,
                    // 0x12} yields the text for 0x12 followed by that for 0x34. cbDone always
                    // receives the raw response, whether or not it succeeded.
                    if (response.length >= 3) {
                        if (response[0] == 0x00) {
                            mDataTrip.setTripId(Converters.getHexValue(response[2]) +
                                    Converters.getHexValue(response[1]));
                            Logger.d(TAG, "startRide: tripId is: " + mDataTrip.getTripId());
                        }
                    }
                    cbDone.onResponseReceived(response);
                }
            });
        }

        /**
         * Stops file routing and GPS and clears mGlassesInTrip at once, then spaces the glasses
         * commands out on the main looper. With streaming: stop streaming, wait 400 ms, stop debug
         * if requested, wait 400 ms, stop the ride. With only debug: stop debug, wait 300 ms, stop
         * the ride. With neither, the ride stops immediately. cbDone goes to the manager's
         * stopRide.
         */
        @Override
        public void stopRide(final boolean debug, final boolean streamingRide,
                             final EllcieCommandResponse cbDone) {
            mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.NO_STREAMING);
            Logger.d(TAG, "stopRide()");
            stopGps();
            Logger.d(TAG, "stopRide: mDataStreamingNeeded ?: " + streamingRide);
            mGlassesInTrip = false;

            if (streamingRide) {
                stopStreamingTrip();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (debug) {
                            stopDebug();
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mManager.stopRide(cbDone);
                            }
                        }, 400);
                    }
                }, 400);
            } else {
                if (debug) {
                    stopDebug();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mManager.stopRide(cbDone);
                        }
                    }, 300);
                } else {
                    mManager.stopRide(cbDone);
                }
            }
        }

        @Override
        public void disablePedometerNotifications() {
            Logger.d(TAG, "disablePedometerNotifications()");
            mManager.setPedometerNotifications(false);
        }

        @Override
        public void enablePedometerNotifications() {
            Logger.d(TAG, "enablePedometerNotifications()");
            mManager.setPedometerNotifications(true);
        }

        @Override
        public void localizeDevice() {
            final byte[] command = new byte[]{(byte) 0x78, (byte) 0xA3};
            mManager.setCommand(command, null);
        }

        @Override
        public void forceShutdown(EllcieCommandResponse cbDone) {
            mManager.forceShutdown(cbDone);
        }

        @Override
        public void readFirmwareVersion() {
            readFirmwareVersionIntern();
        }

        @Override
        public void readStepCounterValue() {
            mManager.readStepCounterValue();
        }

        @Override
        public void readAmbiantTemperature() {
            mManager.readAmbiantTemperature();
        }

        @Override
        public void readAmbiantHumidity() {
            mManager.readAmbiantHumidity();
        }

        @Override
        public void readAmbiantPressure() {
            mManager.readAmbiantPressure();
        }

        /**
         * Goes through readGlassesInformationsIntern, so the device-information feature is started
         * before the read.
         */
        @Override
        public void readGlassesInformations() {
            readGlassesInformationsIntern();
        }

        @Override
        public void readBatteryLevel() {
            mManager.readBatteryLevel();
        }

        @Override
        public void readBatteryPowerState() {
            mManager.readBatteryPowerState();
        }

        @Override
        public void readRiskLevel() {
            mManager.readRiskLevel();
        }

        @Override
        public void getTripStatus() {
            getTripStatusIntern();
        }

        /**
         * Only the low 8 bits of the value are sent, so 300 becomes 300 & 0xFF = 44. Without a
         * callback the leading byte is 0x78 and no sequence number is consumed; with a callback a
         * new sequence number is taken.
         */
        @Override
        public void setAlarmLuminosity(int luminosity, EllcieCommandResponse mCommandResponse) {
            if (mCommandResponse == null) {
                mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xB5, (byte) (luminosity & 0xFF)}, null);
            } else {
                mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xB5,
                        (byte) (luminosity & 0xFF)}, mCommandResponse);
            }
        }

        /**
         * Same layout as setAlarmLuminosity, with sub-command 0xB3 instead of 0xB5.
         */
        @Override
        public void setAlarmVolume(int volume, EllcieCommandResponse mCommandResponse) {
            if (mCommandResponse == null) {
                mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xB3, (byte) (volume & 0xFF)}, null);
            } else {
                mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(),
                        (byte) 0xB3, (byte) (volume & 0xFF)}, mCommandResponse);
            }
        }

        /**
         * Same layout with sub-command 0xB6; a present callback takes a sequence number, an absent
         * one uses 0x78.
         */
        @Override
        public void setNotifLuminosity(int luminosity, EllcieCommandResponse cmdDone) {
            Logger.d(TAG, "Set notif luminosity to " + luminosity);
            if (cmdDone != null) {
                mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xB6,
                        (byte) (luminosity & 0xFF)}, cmdDone);
            } else {
                mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xB6, (byte) (luminosity & 0xFF)}, null);
            }
        }

        /**
         * With a callback, the response is first logged as success when byte 0 is 0 and then
         * forwarded unchanged to cmdDone; the response must hold at least one byte.
         */
        @Override
        public void setNotifVolume(int volume, EllcieCommandResponse cmdDone) {
            Logger.d(TAG, "Set motherfucker notif volume to " + volume);
            if (cmdDone != null) {
                mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xB4,
                        (byte) (volume & 0xFF)}, new EllcieCommandResponse() {
                    @Override
                    public void onResponseReceived(byte[] response) {
                        if (response[0] == 0) {
                            Logger.d(TAG, "Luminosity volume was correctly setted to the glasses");
                        } else {
                            Logger.e(TAG, "Luminosity volume was not correctly setted to the glasses");
                        }
                        cmdDone.onResponseReceived(response);
                    }
                });
            } else {
                mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xB4, (byte) (volume & 0xFF)}, null);
            }
        }

        public void onBatteryValueInitiated() {
            mManager.onBatteryValueInitiated();
        }

        @Override
        public void readSerialNumber() {
            readSerialNumberIntern();
        }

        /**
         * Clears the collected graph data before switching, so the new graph starts empty. The
         * selection also decides which packet types onDataTransferReceived parses; for example,
         * PRESSURE is needed for type 28.
         */
        @Override
        public void switchSelectedGraph(SensorEnum sensor) {
            mSensorDataManager.clearGraphDatas();
            mSensorDataManager.setGraphSelected(sensor);
        }

        /**
         * Builds an 11-byte command: sequence number, 0xBF, subCommand, powerSource, the two
         * sensor masks, a 0x00 byte, and then the current time as four big-endian seconds bytes,
         * as in setTimeGlasses. Each int argument is cast to byte, which keeps its low 8 bits, so
         * 0x1FF is sent as 0xFF.
         */
        @Override
        public void setFullConfig(int subCommand, int powerSource, int sensorMask1,
                                  int sensorMask2, EllcieCommandResponse cbCmdDone) {
            Logger.d(TAG, "setFullConfig()");
            long currentTimestamp = System.currentTimeMillis() / 1000;
            final int value32 = (int) (0xFFFFFFFFL & currentTimestamp);
            final ByteBuffer b = ByteBuffer.allocate(4);
            b.putInt(value32);
            final byte[] timestamp = b.array();
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xBF,
                            (byte) subCommand, (byte) powerSource, (byte) sensorMask1,
                            (byte) sensorMask2, 0x00, timestamp[0], timestamp[1], timestamp[2],
                            timestamp[3]},
                    cbCmdDone);
        }

        /**
         * Stores userId so that startOpticianStreaming can hand it to the optician strategy; the
         * test is switched on with 0xCD 0x01.
         */
        @Override
        public void startOpticianTest(String userId, EllcieCommandResponse cbCmdDone) {
            mUserId = userId;
            Logger.d(TAG, "startOpticianTest()");
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xCD, 0x01}, cbCmdDone);
        }

        /**
         * Sends the stop command before switching to NO_STREAMING, then closes the optician file
         * if startOpticianStreaming created one.
         */
        @Override
        public void stopOpticianTest(EllcieCommandResponse cbCmdDone) {
            Logger.d(TAG, "stopOpticianTest()");
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xCD, 0x00}, cbCmdDone);
            mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.NO_STREAMING);
            if (mStreamingOpticianStrategy != null) {
                mStreamingOpticianStrategy.onStreamingStopped();
            }
        }

        /**
         * Uses the mUserId stored by startOpticianTest and the current mSerialNumber, and builds a
         * new strategy on each call. Switching to STREAMING_OPTICIAN makes onDataTransferReceived
         * route raw packets to this strategy.
         */
        @Override
        public void startOpticianStreaming(String testId) {
            Logger.d(TAG, "startOpticianStreaming()");
            mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.STREAMING_OPTICIAN);
            // The file is named after the test it belongs to.
            mStreamingOpticianStrategy = new StreamingOpticianStrategy(EllcieService.this, mUserId, mSerialNumber, testId);
            mStreamingOpticianStrategy.initStreamingFile();
        }

        /**
         * Tells the log-loading feature about the change only when mConnectionState is 1 and the
         * manager reports ready for user, as onSilentModeReceived also does. The command itself is
         * always sent, with 0x01 for silent and 0x00 otherwise.
         */
        @Override
        public void setSilentMode(boolean silentMode) {
            Logger.d(TAG, "setSilentMode()");
            Logger.d(TAG, "setSilentMode: connection state: " + mConnectionState);
            Logger.d(TAG, "setSilentMode: ready ?: " + mManager.checkIfReadyForUser());
            if (mConnectionState == 1) {
                if (mManager.checkIfReadyForUser()) {
                    mServiceLoadGlassesLogsFeature.onSilentModeReceived();
                }
            }
            mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xB7, (byte) (silentMode ? 0x01 : 0x00)}, null);
        }

        /**
         * Muting works by setting the notification luminosity and volume to 0 through
         * unmuteGlassesWorkAround.
         */
        @Override
        public void muteGlassesWorkAround() {
            Logger.v(TAG, "Mute glasses");
            unmuteGlassesWorkAround(0, 0);
        }

        /**
         * Sends both settings without callbacks, so they go out as 0x78-prefixed commands,
         * luminosity first and then volume.
         */
        @Override
        public void unmuteGlassesWorkAround(int luminosityValue, int volumeValue) {
            Logger.d(TAG, "set notif volume : " + volumeValue + " & luminosity to: " +
                    luminosityValue);
            setNotifLuminosity(luminosityValue, null);
            setNotifVolume(volumeValue, null);
        }

        /**
         * Same 0x78 0xB7 command as setSilentMode, but without the value byte.
         */
        @Override
        public void readSilentModeStatus() {
            mManager.setCommand(new byte[]{(byte) 0x78, (byte) 0xB7}, null);
        }

        @Override
        public void setAlwaysAlert(boolean alwaysAlert) {
            if (alwaysAlert) {
                final byte[] command = new byte[]{(byte) 0x78, (byte) 0xDD, (byte) 0x01};
                mManager.setCommand(command, null);
            } else {
                final byte[] command = new byte[]{(byte) 0x78, (byte) 0xDD, (byte) 0x00};
                mManager.setCommand(command, null);
            }
        }

        /**
         * Sent with a sequence number and a callback that only logs the response; nothing is
         * reported back to the caller. The two other alarm commands below follow the same pattern.
         */
        @Override
        public void streetlabGenerateAlarm() {
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xD2},
                    new EllcieCommandResponse() {
                        @Override
                        public void onResponseReceived(byte[] response) {
                            Logger.d(TAG, "streetlabGenerateAlarm: done ? " + response);
                        }
                    });
        }

        @Override
        public void streetlabUnmuteAlarm() {
            Logger.d(TAG, "streetlabUnmuteAlarm");
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xD1},
                    new EllcieCommandResponse() {
                        @Override
                        public void onResponseReceived(byte[] response) {
                            Logger.d(TAG, "streetlabUnmuteAlarm: done ? " + response);
                        }
                    });
        }

        /**
         * Lock and unlock differ only in the last byte, 0x01 or 0x00, after sub-command 0x1F; the
         * caller's callback receives the response.
         */
        @Override
        public void lockTaps(EllcieCommandResponse cmdLock) {
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), 0X1F, 0x01},
                    cmdLock);
        }

        @Override
        public void unlockTaps(EllcieCommandResponse cmdUnlock) {
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), 0X1F, 0x00},
                    cmdUnlock);
        }

        /**
         * Levels 1 to 5 are sent as the same byte value; anything else, such as 0 or 7, is sent as
         * 1. The response is only logged.
         */
        @Override
        public void makeBipByRiskLevel(int riskLevel) {
            byte newRiskLevel;
            switch (riskLevel) {
                case 1:
                    newRiskLevel = (byte) 0X01;
                    break;
                case 2:
                    newRiskLevel = (byte) 0X02;
                    break;
                case 3:
                    newRiskLevel = (byte) 0X03;
                    break;
                case 4:
                    newRiskLevel = (byte) 0X04;
                    break;
                case 5:
                    newRiskLevel = (byte) 0X05;
                    break;
                default:
                    newRiskLevel = (byte) 0X01;
                    break;
            }
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xD3,
                            newRiskLevel},
                    new EllcieCommandResponse() {
                        @Override
                        public void onResponseReceived(byte[] response) {
                            Logger.d(TAG, "makeBipByRiskLevel: done ? " +
                                    Converters.getHexValue(response));
                        }
                    });
        }

        /**
         * Passes the service as context to the phone-call feature; onDeviceDisconnected and
         * onDestroy also disable these notifications.
         */
        @Override
        public void enableIncomingCallSmsNotifications(boolean enabled) {
            Logger.d(TAG, "enableIncomingCallSmsNotifications()");
            if (enabled) {
                mServicePhoneCallFeature.enabledNotifications(EllcieService.this);
            } else {
                mServicePhoneCallFeature.disabledNotifications(EllcieService.this);
            }
        }

        @Override
        public void streetlabMuteAlarm() {
            Logger.d(TAG, "streetlabMuteAlarm");
            mManager.setCommand(new byte[]{mManager.getSeqNbCommandAndIncrement(), (byte) 0xD0},
                    new EllcieCommandResponse() {
                        @Override
                        public void onResponseReceived(byte[] response) {
                            Logger.d(TAG,
                                    "streetlabMuteAlarm: done ? " + Converters.getHexValue(response));
                        }
                    });
        }

        /** Run the ready-for-user sequence if the glasses are already ready for user. */
        @Override
        public void checkConnectionState() {
            Logger.d(TAG, "checkConnectionState()");
            Logger.d(TAG, "checkConnectionState: connection state: " + mConnectionState);
            // When the glasses are ready, every step of onGlassesReadyForUser runs again,
            // including the time and user-id commands and the start of log loading.
            if (mManager.checkIfReadyForUser()) {
                onGlassesReadyForUser();
            }
        }

        /**
         * Returns false without a device. When the device is bonded it also sends the bonded-state
         * broadcast, so the check in onDeviceReady announces the bond as well.
         */
        @Override
        public boolean isBonded() {
            if (mBluetoothDevice == null) {
                return false;
            }
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.d(TAG, "Ellcie service : BONDED");
                Logger.d(TAG, "glasses object bond state : BONDED");
                broadcastBondedState();
            } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                Logger.v(TAG, "Ellcie service : bonding");
            } else {
                Logger.v(TAG, "Ellcie service : not bonded");
            }
            return mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED;
        }

    }



    @Override
    protected BleProfileService.LocalBinder getBinder() {
        return mBinder;
    }

    /**
     * Creates the manager together with the sensor-data and streaming-file managers and returns
     * the manager to the base class; the binder and the callbacks assume all three exist.
     */
    @Override
    protected BleManager<EllcieManagerCallbacks> initializeManager() {
        mManager = new EllcieManager(this);
        mSensorDataManager = new SensorDataStreamManager();
        mStreamingFileManager = new StreamingFileManager(this);
        return mManager;
    }

    /**
     * Battery-level notifications are enabled for every device.
     */
    @Override
    public boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device) {
        return true;
    }

    /**
     * Subscribing needs both bonding and readiness; whichever of onBonded and onDeviceReady sees
     * the second condition does the subscribing.
     */
    @Override
    public void onBonded(BluetoothDevice device) {
        super.onBonded(device);
        Logger.d(TAG, "onBonded()");
        Logger.d(TAG, "onBonded: device ready ?: " + mDeviceReady);
        if (mDeviceReady) {
            Logger.d(TAG, "bonded and ready, going to subscribe");
            mManager.subscribeToAllCharacteristics();
        } else {
            Logger.d(TAG, "bonded but not ready, going to wait ready to start subscribing");
        }
    }


    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        super.onDeviceConnected(device);
        // pushBleStatus writes nothing here until the serial number is known;
        // onSerialNumberReceived pushes again once it is.
        pushBleStatus(System.currentTimeMillis(), true);
    }

    /**
     * Broadcasts readiness, then either subscribes, if isBonded reports bonded (which also sends
     * the bonded broadcast), or starts bonding through bondDevice.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {
        super.onDeviceReady(device);
        Logger.v(TAG, "onDeviceReady");
        final Intent broadcast = new Intent(BROADCAST_DEVICE_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        if (mBinder.isBonded()) {
            Logger.d(TAG, "onDeviceReady, already bonded : subscribing");
            mManager.subscribeToAllCharacteristics();
        } else {
            mBinder.bondDevice();
        }
    }

    /**
     * Resets per-connection state: trip status unknown, not in trip, GPS, log and
     * device-information features stopped, and streaming files closed. Retry is enabled only while
     * the adapter is on, which is not the case when onBluetoothDisabled calls this method. The
     * streaming request flags are kept, so a reconnection to the same trip can restart streaming.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice bluetoothDevice) {
        super.onDeviceDisconnected(bluetoothDevice);
        mServicePhoneCallFeature.disabledNotifications(this);
        mTripStatusKnown = false;

        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mServiceConnectionFeature.enableRetryConnection();
        }
        Logger.d(TAG, "onDeviceDisconnected()");
        pushBleStatus(System.currentTimeMillis(), false);
        updateNotifications(getString(R.string.service_notification_text_glasses_disconnected));
        Logger.d(TAG, "onDeviceDisconnected: stop serviceListenGps");
        stopGps();
        mGlassesInTrip = false;
        mServiceLoadGlassesLogsFeature.setTripState(mGlassesInTrip);
        mServiceLoadGlassesLogsFeature.stop();
        mServiceHandlerDeviceInformationsFeature.stop();
        if (mStreamingTripStrategy != null) {
            mStreamingTripStrategy.onStreamingStopped();
        }
        if (mStreamingAlgoEventStrategy != null) {
            mStreamingAlgoEventStrategy.onStreamingStopped();
        }
    }

    /**
     * Unless mGlassesShaked is set, it removes the bond and, 1 s later on the main looper, tells
     * the connection feature to skip its next reconnection call and then calls reconnection. Retry
     * is re-enabled when the adapter is on. The error broadcast is sent in every case.
     */
    @Override
    public void onErrorConnect() {
        Logger.d(TAG, "Ellcie Service : Failed to connect");
        mTripStatusKnown = false;
        Logger.d(TAG, "Ellcie Service : Failed to connect: stop serviceListenGps");
        stopGps();
        if (!mGlassesShaked.get()) {
            unbondGlasses();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mServiceConnectionFeature.skipNextReconnectionCall();
                    reconnection();
                }
            }, 1000);
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                mServiceConnectionFeature.enableRetryConnection();
            }
        }
        final Intent broadcast = new Intent(BROADCAST_ERROR_CONNECTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Logger.d(TAG, "onError()");
        mTripStatusKnown = false;
        Logger.d(TAG, "onError: message: " + message + " ,errorCode: " + errorCode);
        Logger.d(TAG, "onError: stop serviceListenGps");
        stopGps();
        // Error code 19 sets mGlassesShaked and stops the service without retrying. Any other code
        // schedules the same delayed reconnection as onErrorConnect, but without unbonding.
        if (errorCode == 19) {
            mGlassesShaked.set(true);
            stopService();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mServiceConnectionFeature.skipNextReconnectionCall();
                    reconnection();
                }
            }, 1000);
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                mServiceConnectionFeature.enableRetryConnection();
            }
        }
        // The error broadcast carries the message and the code in both branches.
        final Intent broadcast = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE", message);
        broadcast.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Remove the bond with the glasses and refresh the device */
    private void unbondGlasses() {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            Logger.d(TAG, "removeBond: device bonded ble: " + device.getAddress());
            if (device.getAddress().equals(mBluetoothDevice.getAddress())) {
                Logger.d(TAG, "removeBond: ble address found" + mBluetoothDevice.getAddress());
                try {
                    Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                    m = device.getClass().getMethod("refresh", (Class[]) null);
                    m.invoke(device, (Object[]) null);
                    Logger.d(TAG, "removeBond: unbond done");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Broadcasts the silent flag under VALUE, then informs log loading only when mConnectionState
     * is 1 and the glasses are ready, as setSilentMode does.
     */
    @Override
    public void onSilentModeReceived(boolean silent) {
        Logger.d(TAG, "onSilentModeReceived");
        Logger.d(TAG, "onSilentModeReceived: connection state: " + mConnectionState);
        Logger.d(TAG, "onSilentModeReceived: glasses ready ?: " + mManager.checkIfReadyForUser());
        final Intent broadcast = new Intent(BROADCAST_SILENT_MODE);
        broadcast.putExtra(VALUE, silent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        if (mConnectionState == 1) {
            if (mManager.checkIfReadyForUser()) {
                mServiceLoadGlassesLogsFeature.onSilentModeReceived();
            }
        }
    }

    /**
     * Retry is disabled once the glasses are ready. The commands then go out in order: current
     * time, hashed user id, trip-status request and device-information reads. After that the
     * notification text changes and log loading starts.
     */
    @Override
    public void onGlassesReadyForUser() {
        Logger.d(TAG, "onGlassesReadyForUser");
        mServiceConnectionFeature.disableRetryConnection();
        final Intent intent = new Intent(BROADCAST_READY_FOR_USER);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        setTimeGlasses();
        setUserId();
        getTripStatusIntern();
        readGlassesInformationsIntern();
        updateNotifications(getString(R.string.service_notification_text_glasses_connected));
        mServiceLoadGlassesLogsFeature.start();
        mServiceLoadGlassesLogsFeature.onGlassesReadyForUser();
    }

    /**
     * Reuses foreground id 1 from onStartCommand, so the existing notification is replaced rather
     * than a second one being added.
     */
    private void updateNotifications(String text){
        final Notification notification = NotificationHelper.createNotificationForForegroundService(
                this, getString(R.string.service_notif_title), text, HomeActivity.class);

        startForeground(1, notification);
    }

    /**
     * Broadcasts the level, notifies log loading and, if a GPS fix is known, pushes it with the
     * current time. The previous level is read before setRiskLevel overwrites it, because the
     * choice of voice message compares the two.
     */
    @Override
    public void onRiskLevelReceived(int riskLevel) {
        Logger.d(TAG, "onRiskLevelReceived: Risk level received, current risk level = " + riskLevel);
        final Intent broadcast = new Intent(BROADSCAST_RISK_LEVEL);
        broadcast.putExtra(RISK_VALUE, riskLevel);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        mServiceLoadGlassesLogsFeature.onRiskLevel();

        Location currentPosition = mServiceListenGpsPositionFeature.getLatestPosition();
        if (currentPosition != null) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            pushGpsPosition(timestamp, mSerialNumber, (float) currentPosition.getLatitude(),
                    (float) currentPosition.getLongitude());
        }

        int previousRiskLevel = mDataTrip.getLastRiskLevel();
        Logger.d(TAG, "onRiskLevelReceived: previous risk level: " + previousRiskLevel);
        // The HIGH or VERY_HIGH message is spoken only when the level is above MIDDLE, differs
        // from the previous one and is not HIGH right after VERY_HIGH. For example, MIDDLE then
        // VERY_HIGH speaks the VERY_HIGH message, while VERY_HIGH then HIGH, or HIGH twice,
        // reaches speechRiskLevel1to3 with that level.
        if (riskLevel > LevelRisk.MIDDLE.getValue() && (riskLevel != LevelRisk.HIGH.getValue() ||
                previousRiskLevel != LevelRisk.VERY_HIGH.getValue())
                && previousRiskLevel != riskLevel) {
            if (riskLevel == LevelRisk.VERY_HIGH.getValue()) {
                Logger.d(TAG, "onRiskLevelReceived: play sound : risk level 5: " + riskLevel);
                VoiceMessageManager.getInstance(this).speechDrowsinessDetectedLevel5(this);
            } else if (riskLevel == LevelRisk.HIGH.getValue()) {
                Logger.d(TAG, "onRiskLevelReceived: play sound : risk level 4: " + riskLevel);
                VoiceMessageManager.getInstance(this).speechDrowsinessDetectedLevel4(this);
            }
        } else {
            Logger.d(TAG, "onRiskLevelReceived: play sound : risk level 1-3: " + riskLevel);
            VoiceMessageManager.getInstance(this).speechRiskLevel1to3(this, riskLevel);
        }
        mDataTrip.setRiskLevel(riskLevel);
    }

    @Override
    public void onBatteryValueReceived(int level) {
        Logger.v(TAG, "onBatteryValueReceived() : " + level);
        final Intent broadcast = new Intent(BROADCAST_BATTERY_LEVEL);
        broadcast.putExtra(BATTERY_LEVEL, level);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The state is put as a byte extra, so receivers read it with getByteExtra.
     */
    @Override
    public void onBatteryPowerStateReceived(byte state) {
        Logger.v(TAG, "onBatteryPowerStateReceived() : " + Byte.toString(state));
        final Intent broadcast = new Intent(BROADCAST_BATTERY_POWER_STATE);
        broadcast.putExtra(BATTERY_POWER_STATE, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onFindMyPhoneReceived() {
        Logger.d(TAG, "onFindMyPhoneReceived()");
        // The find-my-phone sound starts before the broadcast goes out.
        mServiceFindMyPhoneFeature.playSound();
        final Intent broadcast = new Intent(BROADCAST_FIND_MY_PHONE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Handles a trip status that was read from the glasses. Byte 0 is 0x01 for stopped and 0x00,
     * 0x02 or 0x03 for in trip; any other value only updates the broadcast and the log feature.
     * The trip id comes from bytes 6 and 5 when the array has exactly 7 bytes, and is "0000"
     * otherwise.
     */
    @Override
    public void onTripStatusReceived(byte[] tripStatus) {
        Logger.d(TAG, "onTripStatusReceived()");
        mTripStatusKnown = true;
        final Intent broadcast = new Intent(BROADCAST_TRIP_STATUS_RECEIVED);
        broadcast.putExtra(VALUE, tripStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        String tripId = "0000";
        if (tripStatus.length == 7) {
            tripId = Converters.getHexValue(tripStatus[6]) +
                    Converters.getHexValue(tripStatus[5]);
        }
        switch (tripStatus[0]) {
            case (byte) 0x01:
                Logger.d(TAG, "onTripStatusReceived: TRIP STOPPED: status:" +
                        tripStatus[0]);
                // Stopped: ends file routing and GPS and resets the stored risk level to 1.
                mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.NO_STREAMING);
                mGlassesInTrip = false;
                stopGps();
                mDataTrip.setRiskLevel(1);
                // Streams are stopped only if they were requested, and stopStreamingTrip and
                // stopDebug clear the request flags, so the next in-trip status will not restart
                // them.
                if (mStreamingTripRequired) {
                    stopStreamingTrip();
                }
                if (mAlgoEventRequired) {
                    stopDebug();
                }
                break;
            case (byte) 0x00:
            case (byte) 0x02:
            case (byte) 0x03:
                Logger.d(TAG, "onTripStatusReceived: IN TRIP: status:" +
                        tripStatus[0]);
                mGlassesInTrip = true;
                // The trip id is replaced only when a non-null id is already stored;
                // onStartCommand stores the empty string.
                if (mDataTrip.getTripId() != null) {
                    Logger.d(TAG, "onTripStatusReceived: mFileForSensorStreamingRequired: " +
                            mStreamingTripRequired);
                    Logger.d(TAG, "onTripStatusReceived: mFileForAlgoEventRequired: " +
                            mAlgoEventRequired);
                    String previousTrip = mDataTrip.getTripId();
                    mDataTrip.setTripId(tripId);
                    Logger.d(TAG, "onTripStatusReceived: current trip id: " + tripId);
                    Logger.d(TAG, "onTripStatusReceived: previous trip id: " + previousTrip);
                    Logger.d(TAG, "onTripStatusReceived: previous trip id == current trip id: " +
                            previousTrip.equals(tripId));
                    boolean isTripStreamingInit = mStreamingTripStrategy != null && mStreamingTripStrategy.isStreamingOnGoing();
                    boolean isAlgoEventStreamingInit = mStreamingAlgoEventStrategy != null && mStreamingAlgoEventStrategy.isStreamingOnGoing();
                    boolean isOpticianStreamingInit = mStreamingOpticianStrategy != null && mStreamingOpticianStrategy.isStreamingOnGoing();
                    // Streaming is restarted with afterDeviceReady true only when the id is
                    // unchanged, neither the trip file nor the algo file is open, and a stream was
                    // requested; reconnecting mid-trip with the same id therefore resumes the
                    // streams. Otherwise, if no trip, algo or optician file is open, the stored
                    // choices are reset, as happens for a new id.
                    if (previousTrip.equals(tripId) && !isTripStreamingInit && !isAlgoEventStreamingInit && (mStreamingTripRequired || mAlgoEventRequired)) {
                        Logger.d(TAG, "onTripStatusReceived: start streaming");
                        startStreamingAndDebug(mAlgoEventRequired, mStreamingTripRequired,
                                mStreamingType, mEyeSensorType, mUserId, true);
                        initStreamingFiles();
                    } else if (!isTripStreamingInit && !isAlgoEventStreamingInit && !isOpticianStreamingInit) {
                        resetStreamingVar();
                    }
                }
                // In every in-trip case the best mean value is fetched and GPS is started, whether
                // or not an id was stored.
                retrieveAndPushBestMeanValue();
                startGps();
                break;
        }
        Logger.d(TAG, "onTripStatusReceived: tripId" + mDataTrip.getTripId());
        // The log feature receives the updated trip state before it is told that a status arrived.
        mServiceLoadGlassesLogsFeature.setTripState(mGlassesInTrip);
        mServiceLoadGlassesLogsFeature.onTripStatusReceived();
    }

    /**
     * Handles a pushed change of trip status, whose codes differ from onTripStatusReceived: byte 0
     * is 0x00 for stopped and 0x01 to 0x03 for in trip. A 4-byte array carries the trip id in
     * bytes 3 and 2, and "0000" is used otherwise.
     */
    @Override
    public void onTripStatusChanged(byte[] tripStatus) {
        Logger.d(TAG, "onTripStatusChanged()");
        mTripStatusKnown = true;
        final Intent broadcast = new Intent(BROADCAST_TRIP_STATUS_CHANGED);
        broadcast.putExtra(VALUE, tripStatus);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        String tripId = "0000";
        if (tripStatus.length == 4) {
            Logger.d(TAG, "onTripStatusChanged: FW >= 5.0");
            tripId = Converters.getHexValue(tripStatus[3]) +
                    Converters.getHexValue(tripStatus[2]);
            Logger.d(TAG, "onTripStatusChanged: current trip id: " + tripId);
            Logger.d(TAG, "onTripStatusChanged: previous trip id: " + mDataTrip.getTripId());
        }
        // A boxed Byte, so a missing reason byte is null rather than a real code; any array of two
        // or more bytes supplies byte 1.
        Byte stopTripError = null;
        if (tripStatus.length >= 2) {
            stopTripError = tripStatus[1];
        }
        switch (tripStatus[0]) {
            case (byte) 0x00:
                Logger.d(TAG, "onTripStatusChanged: TRIP STOPPED: status:" +
                        tripStatus[0]);
                mStreamingFileManager.setStreamingState(StreamingFileManager.StreamingState.NO_STREAMING);
                mGlassesInTrip = false;
                stopGps();
                mDataTrip.setRiskLevel(1);
                if (mStreamingTripRequired) {
                    stopStreamingTrip();
                }
                if (mAlgoEventRequired) {
                    stopDebug();
                }
                // For example, {0x00, 0xA3} stops the trip and speaks the sensor error message.
                if (stopTripError != null) {
                    checkStopReason(stopTripError.byteValue());
                }
                break;
            case (byte) 0x01:
            case (byte) 0x02:
            case (byte) 0x03:
                Logger.d(TAG, "onTripStatusChanged: IN TRIP: status:" +
                        tripStatus[0]);
                mGlassesInTrip = true;
                // Same restart-or-reset rule as in onTripStatusReceived, applied with the trip id
                // taken from bytes 3 and 2.
                if (mDataTrip.getTripId() != null) {
                    Logger.d(TAG, "onTripStatusChanged: previous trip is equals to the given " +
                            "trip id: " + mDataTrip.getTripId().equals(tripId));
                    Logger.d(TAG, "onTripStatusChanged: mFileForSensorStreamingRequired: " +
                            mStreamingTripRequired);
                    Logger.d(TAG, "onTripStatusChanged: mFileForAlgoEventRequired: " +
                            mAlgoEventRequired);
                    String previousTrip = mDataTrip.getTripId();
                    mDataTrip.setTripId(tripId);
                    Logger.d(TAG, "onTripStatusChanged: current trip id: " + tripId);
                    Logger.d(TAG, "onTripStatusChanged: previous trip id: " + previousTrip);
                    Logger.d(TAG, "onTripStatusChanged: previous trip id == current trip id: " +
                            previousTrip.equals(tripId));
                    boolean isTripStreamingInit = mStreamingTripStrategy != null && mStreamingTripStrategy.isStreamingOnGoing();
                    boolean isAlgoEventStreamingInit = mStreamingAlgoEventStrategy != null && mStreamingAlgoEventStrategy.isStreamingOnGoing();
                    boolean isOpticianStreamingInit = mStreamingOpticianStrategy != null && mStreamingOpticianStrategy.isStreamingOnGoing();
                    if (previousTrip.equals(tripId) && !isTripStreamingInit && !isAlgoEventStreamingInit && (mStreamingTripRequired || mAlgoEventRequired)) {
                        Logger.d(TAG, "onTripStatusChanged: start streaming");
                        startStreamingAndDebug(mAlgoEventRequired, mStreamingTripRequired,
                                mStreamingType, mEyeSensorType, mUserId, true);
                        initStreamingFiles();
                    } else if (!isTripStreamingInit && !isAlgoEventStreamingInit && !isOpticianStreamingInit) {
                        resetStreamingVar();
                    }
                }
                retrieveAndPushBestMeanValue();
                startGps();
                break;
            default:
                break;
        }
        Logger.d(TAG, "onTripStatusChanged: tripId" + mDataTrip.getTripId());
        mServiceLoadGlassesLogsFeature.setTripState(mGlassesInTrip);
        mServiceLoadGlassesLogsFeature.onTripStatusChanged();
    }

    /**
     * 0xA3 gets the sensor error message; 0x00, 0x01 and 0x02 are silent; 0xA0 to 0xA2 and every
     * other value get the generic stop-trip message.
     */
    private void checkStopReason(byte stopTripError) {
        switch (stopTripError) {
            case (byte) 0xA0:
                VoiceMessageManager.getInstance(this).speechGenericStopTripError(this);
                break;
            case (byte) 0xA1:
                VoiceMessageManager.getInstance(this).speechGenericStopTripError(this);
                break;
            case (byte) 0xA2:
                VoiceMessageManager.getInstance(this).speechGenericStopTripError(this);
                break;
            case (byte) 0xA3:
                VoiceMessageManager.getInstance(this).speechSensorError(this);
                break;
            case (byte) 0x00:
            case (byte) 0x01:
            case (byte) 0x02:
                break;
            default:
                VoiceMessageManager.getInstance(this).speechGenericStopTripError(this);
        }
    }

    @Override
    public void onCommandReceived(byte status, byte cmd) {
    }

    /**
     * The raw warning bytes are broadcast unparsed under WARNING_DATA.
     */
    @Override
    public void onWarningReceived(byte[] data) {
        final Intent broadcast = new Intent(BROADCAST_WARNING);
        broadcast.putExtra(WARNING_DATA, data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onSoftwareErrorReceived(byte error, byte[] data) {
    }

    @Override
    public void onHardwareFaultReceived(byte error, byte[] data) {
    }

    @Override
    public void onRebootInitated(byte cause) {
    }

    /**
     * Only forwards the cause byte; nothing is stopped here.
     */
    @Override
    public void onShutdownInitiated(byte cause) {
        final Intent broadcast = new Intent(BROADCAST_SHUTDOWN_INITIATED);
        broadcast.putExtra(SHUTDOWN_CAUSE, cause);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onAmbientTemperatureReceived(int temperature) {
        final Intent broadcast = new Intent(BROADCAST_AMBIENT_TEMPERATURE);
        broadcast.putExtra(VALUE, temperature);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onAmbientHumidityReceived(int humidity) {
        final Intent broadcast = new Intent(BROADCAST_AMBIENT_HUMIDITY);
        broadcast.putExtra(VALUE, humidity);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onAmbientPressureReceived(int pressure) {
        final Intent broadcast = new Intent(BROADCAST_AMBIENT_PRESSURE);
        broadcast.putExtra(VALUE, pressure);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Luminosity is a long, so receivers read it with getLongExtra, unlike the int extras of the
     * other sensor broadcasts.
     */
    @Override
    public void onAmbientLightReceived(long luminosity) {
        Logger.d(TAG, "onAmbientLightReceived()");
        final Intent broadcast = new Intent(BROADCAST_AMBIENT_LIGHT);
        broadcast.putExtra(VALUE, luminosity);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onBatteryTemperatureReceived(int temperature) {
        Logger.d(TAG, "onBatteryTemperatureReceived()");
        final Intent broadcast = new Intent(BROADCAST_BATTERY_TEMPERATURE);
        broadcast.putExtra(VALUE, temperature);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onPedometerValueReceived(int pedometer) {
        final Intent broadcast = new Intent(BROADCAST_PEDOMETER_VALUE);
        broadcast.putExtra(VALUE, pedometer);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Log loading, which startOta paused, restarts whether or not the update succeeded.
     */
    @Override
    public void onOtaCompleted(boolean succeeded, int errorCode) {
        if (mCbOtaCompleted != null) {
            mCbOtaCompleted.finish(succeeded, errorCode);
        }
        mServiceLoadGlassesLogsFeature.start();
    }

    /**
     * A successful start leaves log loading paused until onOtaCompleted.
     */
    @Override
    public void onOtaStarted(boolean started) {
        if (mCbOtaStarted != null) {
            mCbOtaStarted.done(started);
        }
        if (!started) {
            mServiceLoadGlassesLogsFeature.start();
        }
    }

    @Override
    public void onOtaPercentageChanged(int percentage) {
        if (mCbOtaProgress != null) {
            mCbOtaProgress.onOtaPercentageChanged(percentage);
        }
    }

    /**
     * The serial number is stored before pushBleStatus, which writes only when one is known. A
     * CONNECTED status skipped in onDeviceConnected is therefore written now, and nothing changes
     * if it was already written.
     */
    @Override
    public void onSerialNumberReceived(String serialNumber) {
        Logger.d(TAG, "onSerialNumberReceived()");
        Logger.d(TAG, "onSerialNumberReceived: mSerialNumber: " + mSerialNumber);
        mSerialNumber = serialNumber;
        pushBleStatus(System.currentTimeMillis(), true);
        final Intent broadcast = new Intent(BROADCAST_SERIAL_NUMBER);
        broadcast.putExtra(SERIAL_NUMBER, serialNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The stored version drives the version checks in startStreamingAndDebug and
     * onDataTransferReceived.
     */
    @Override
    public void onFirmwareRevisionReceived(String fw) {
        Logger.d(TAG, "onFirmwareRevisionReceived()");
        mFirmwareVersion = fw;
        // Initialise firmware version for ServiceLoadGlassesLogs
        mServiceLoadGlassesLogsFeature.setFirmwareVersion(mFirmwareVersion);
        final Intent broadcast = new Intent(BROADCAST_FIRMWARE_VERSION);
        broadcast.putExtra(FIRMWARE_VERSION, fw);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Parses each sensor packet for the live graph, then writes the raw bytes to whichever file
     * the streaming state selects. For firmware 1.0.18 or newer, packets of 8 bytes or more are
     * routed by byte 0 to the matching parser, but only when the selected graph matches; a packet
     * not on screen is still saved to file but not graphed.
     */
    @Override
    public void onDataTransferReceived(byte[] sensorData) {
        int messageType;

        Logger.d(TAG, "Size of sensor data : " + sensorData.length);
        String firmwarePushed = mFirmwareVersion;
        Logger.v(TAG, "Firmware version : " + firmwarePushed);

        if (Converters.isUpperVersion(firmwarePushed, "1.0.18")
                || firmwarePushed.equals("1.0.18")) {
            if (sensorData.length >= 8) {
                messageType = sensorData[0];
                switch (messageType) {
                    case 11:
                        if (mSensorDataManager.getGraphSelected().equals(SensorEnum.EYE_SENSOR)) {
                            mSensorDataManager.parseEyeSensor((byte) 11, sensorData);
                        }
                        break;
                    case 12:
                        if (mSensorDataManager.getGraphSelected().equals(SensorEnum.EYE_SENSOR)) {
                            mSensorDataManager.parseEyeSensor((byte) 12, sensorData);
                        }
                        break;
                    case 13:
                        if (mSensorDataManager.getGraphSelected().equals(SensorEnum.EYE_SENSOR)) {
                            mSensorDataManager.parseEyeSensor((byte) 13, sensorData);
                        }
                        break;
                    case 50:
                        if (mSensorDataManager.getGraphSelected().equals(SensorEnum.IMU_ACCELERO_NORM)
                                || mSensorDataManager.getGraphSelected().equals(SensorEnum.IMU_GYRO_NORM)) {
                            mSensorDataManager.parseImuAg(sensorData);
                        }
                        break;
                    case 28:
                        if (mSensorDataManager.getGraphSelected().equals(SensorEnum.PRESSURE)) {
                            mSensorDataManager.parsePressureSensor(sensorData);
                        }
                        break;
                    default:
                        Logger.w(TAG, "Unknown Streaming message type: " +
                                messageType);
                }
            }
        } else {
            // Older firmware: an even-length packet of at least 6 bytes is read as eye-sensor
            // pairs starting at index 4, so an 8-byte packet gives the pairs at 4-5 and 6-7. The
            // even length keeps i + 1 inside the array.
            if (sensorData.length >= 6 && (sensorData.length % 2) == 0) {
                for (int i = 4; i < sensorData.length; i += 2) {
                    mSensorDataManager.addEyeSensorData((byte) 11,
                            new byte[]{sensorData[i], sensorData[i + 1]});
                }
            }
        }
        // NO_STREAMING writes nothing, and a null strategy is skipped.
        switch (mStreamingFileManager.getStreamingState()) {
            case STREAMING_TRIP:
                if (mStreamingTripStrategy != null) {
                    mStreamingTripStrategy.writeStreamingData(sensorData);
                }
                break;
            case STREAMING_OPTICIAN:
                if (mStreamingOpticianStrategy != null) {
                    mStreamingOpticianStrategy.writeStreamingData(sensorData);
                }
                break;
        }

    }

    /**
     * Algo events are written only while an algo-event strategy exists; initStreamingFiles creates
     * it.
     */
    @Override
    public void onAlgoEventReceived(byte[] algoEvent) {
        Logger.d(TAG, "algo event : " + Converters.getHexValue(algoEvent));
        if (mStreamingAlgoEventStrategy != null) {
            mStreamingAlgoEventStrategy.writeStreamingData(algoEvent);
        }

    }

    /**
     * Sets up everything the callbacks rely on after the base class has handled the intent: a
     * foreground notification with id 1, the log, GPS, connection, device-information,
     * find-my-phone and phone-call features, mDataTrip with an empty trip id, and the kill
     * receiver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int result = super.onStartCommand(intent, flags, startId);
        Logger.serviceCreated();
        // A fresh false flag, so a restarted service may reconnect again.
        mIsDestroyed = new AtomicBoolean(false);
        Logger.d(TAG, "onStartCommand()");

        Notification notification = NotificationHelper.createNotificationForForegroundService(
                this,
                getString(R.string.service_notif_title),
                getString(R.string.service_is_running_tap_to_open_notif_message),
                HomeActivity.class);

        startForeground(1, notification);
        FirebaseDataHelper.getInstance().serviceCreated();
        SessionId.getInstance().usedByService();

        mServiceLoadGlassesLogsFeature = new ServiceLoadGlassesLogsFeature(this);
        mServiceLoadGlassesLogsFeature.start();
        mServiceListenGpsPositionFeature = new ServiceListenGpsPositionFeature(this);
        mServiceListenGpsPositionFeature.addSubscriber(this);
        mServiceConnectionFeature = new ServiceConnectionFeature();
        mServiceConnectionFeature.setService(this);
        // Retry is enabled from the start; onGlassesReadyForUser disables it once the glasses are
        // ready.
        mServiceConnectionFeature.enableRetryConnection();
        mServiceHandlerDeviceInformationsFeature = new ServiceHandlerDeviceInformationsFeature(this);
        mServiceFindMyPhoneFeature = new ServiceFindMyPhoneFeature(this);
        mServiceFindMyPhoneFeature.start();
        mServicePhoneCallFeature = new ServicePhoneCallFeature();
        mServicePhoneCallFeature.start();
        mDataTrip = new ServiceDataTrip();
        mDataTrip.setTripId("");
        mKillBroadcastReceiver = new EllcieService.KillEllcieBroadcastReceiver();
        // Registered with registerReceiver rather than LocalBroadcastManager, so it listens to
        // system-wide broadcasts of this action; onDestroy unregisters it.
        registerReceiver(mKillBroadcastReceiver,
                new IntentFilter(KillEllcieBroadcastReceiver.INTENT_FILTER_VALUE));

        // Check if streaming files are present for the trip, algo event & optician streaming strategies
        StreamingTripStrategy streamingTripStrategy = new StreamingTripStrategy(this);
        streamingTripStrategy.checkFilesPresence();
        StreamingAlgoEventStrategy streamingAlgoEventStrategy = new StreamingAlgoEventStrategy(this);
        streamingAlgoEventStrategy.checkFilesPresence();
        StreamingOpticianStrategy streamingOpticianStrategy = new StreamingOpticianStrategy(this);
        streamingOpticianStrategy.checkFilesPresence();

        return result;
    }

    /**
     * Update glasses status in the database.
     *
     * @param updateTs  Update status timestamp
     * @param isEnabled True if the glasses is connected, false otherwise
     */
    public void pushBleStatus(final Long updateTs, boolean isEnabled) {
        Logger.d(TAG, "pushBleStatus()");
        Dictionary<String, Object> deviceConfiguration = new Hashtable<>();
        if (mSerialNumber != null && mBleConnectionStatus != isEnabled) {
            Logger.d(TAG, "pushBleStatus: write new state");
            if (isEnabled) {
                deviceConfiguration.put("status", "CONNECTED");
            } else {
                deviceConfiguration.put("status", "DISCONNECTED");
            }
            deviceConfiguration.put("updateTs", updateTs);

            mBleConnectionStatus = isEnabled;
            FirebaseDataHelper.getInstance().pushSpecificDeviceConfig(
                    DeviceConfiguration.Field.BLE_KEY,
                    mSerialNumber, deviceConfiguration);
        } else {
            Logger.d(TAG, "pushBleStatus: state unchanged or serial number not available");
        }

    }

    /**
     * mIsDestroyed is set first, so a reconnection still scheduled by an error handler refuses to
     * connect. Open trip and algo files are closed on separate threads, and the helper features
     * are torn down before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        mIsDestroyed.set(true);
        Logger.serviceDestroyed();
        pushBleStatus(System.currentTimeMillis(), false);

        unregisterReceiver(mKillBroadcastReceiver);
        mTripStatusKnown = false;

        if (mManager != null) {
            mManager.stopOtaTimeout();
        }

        mServiceConnectionFeature.stop();
        Logger.v(TAG, "Ellcie Service : On Destroy");

        if (mStreamingTripStrategy != null && mStreamingTripStrategy.isStreamingOnGoing()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mStreamingTripStrategy.onStreamingStopped();
                }
            }).start();
        }
        if (mStreamingAlgoEventStrategy != null && mStreamingAlgoEventStrategy.isStreamingOnGoing()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mStreamingAlgoEventStrategy.onStreamingStopped();
                }
            }).start();
        }
        mServicePhoneCallFeature.disabledNotifications(this);
        FirebaseDataHelper.getInstance().serviceDestroyed();
        SessionId.getInstance().serviceDestroyed();
        mServiceListenGpsPositionFeature.onDestroy();
        mServiceHandlerDeviceInformationsFeature.onDestroy();
        mServiceConnectionFeature.onDestroy();
        mServiceFindMyPhoneFeature.onDestroy();
        mServicePhoneCallFeature.onDestroy();
        super.onDestroy();
    }

    /**
     * Retry is disabled before the manager is closed, and onDeviceDisconnected is called directly
     * to reset per-connection state. Clearing mBluetoothDevice afterwards lets onBluetoothEnabled
     * rebuild it from mDeviceAddress. The default user configuration fetched here is only logged.
     */
    @Override
    protected void onBluetoothDisabled() {
        Logger.d(TAG, "onBluetoothDisabled()");
        // Disable retry connection
        mServiceConnectionFeature.disableRetryConnection();

        mManager.close();
        FirebaseDataHelper.getInstance().getDefaultUserConfig(new EllcieCallbackGetGeneric<Configuration>() {
            @Override
            public void done(Configuration configuration) {
                Logger.d(TAG, "onBluetoothDisabled: configuration: " + configuration);
            }
        });
        onDeviceDisconnected(mBluetoothDevice);
        mBluetoothDevice = null;
    }

    /**
     * Reconnects only when the device was cleared, as onBluetoothDisabled does, and an address is
     * still known; the retry feature is re-enabled when it exists.
     */
    @Override
    protected void onBluetoothEnabled() {
        Logger.d(TAG, "onBluetoothEnabled()");
        Logger.d(TAG, "onBluetoothEnabled: mBluetoothDevice: " + mBluetoothDevice);
        if (mServiceConnectionFeature != null) {
            mServiceConnectionFeature.enableRetryConnection();
        }
        if (mBluetoothDevice == null && mDeviceAddress != null) {
            Logger.d(TAG, "onBluetoothEnabled: bluetooth enabled.");
            final BluetoothManager manager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothDevice = manager.getAdapter().getRemoteDevice(mDeviceAddress);
            mManager.connect(mBluetoothDevice);
        }
    }

    /**
     * On the kill action it notifies local listeners through BROADCAST_KILL_ACTION and calls
     * stopSelf 1 s later on the main looper.
     */
    public class KillEllcieBroadcastReceiver extends BroadcastReceiver {

        public static final String INTENT_FILTER_VALUE = "EH_KILL_ALL";

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.e(LogEnum.IA005, TAG, "APP KILLED BY USER");
            final Intent broadcast = new Intent(BROADCAST_KILL_ACTION);
            LocalBroadcastManager.getInstance(EllcieService.this).sendBroadcast(broadcast);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 1000);
        }
    }

    /**
     * Needs a signed-in user; otherwise it logs and sends nothing. The uid's UTF-8 bytes are
     * hashed with SHA-1 (20 bytes), and only four of them are sent after the sequence number and
     * 0xA5: the first two and the last two, id[0], id[1], id[18] and id[19]. A response whose byte
     * 0 is 0 is logged as success.
     */
    private void setUserId() {

        Logger.d(TAG, "setUserId()");

        FirebaseAuthHelper authHelper = FirebaseAuthHelper.getInstance();
        if (authHelper == null || authHelper.getCurrentUser() == null) {
            Logger.e(TAG, "setUserId: not authenticated !");
            Logger.e(LogEnum.ES002, TAG);
            return;
        }

        Logger.d(TAG, "setUserId: length: " + authHelper.getCurrentUser().getUid().length());
        String uid = authHelper.getCurrentUser().getUid();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            messageDigest.update(
                    uid.getBytes(StandardCharsets.UTF_8));
            byte[] id = messageDigest.digest();
            byte[] commandId = new byte[6];
            commandId[0] = mManager.getSeqNbCommandAndIncrement();
            commandId[1] = (byte) 0xA5;
            commandId[2] = id[0];
            commandId[3] = id[1];
            commandId[4] = id[id.length - 2];
            commandId[5] = id[id.length - 1];

            mManager.setCommand(commandId, new EllcieCommandResponse() {
                @Override
                public void onResponseReceived(byte[] response) {
                    if (response[0] == 0) {
                        Logger.i(TAG, "setUserId: user id pushed");
                        Logger.i(LogEnum.IS010, TAG);
                    } else {
                        Logger.e(TAG, "setUserId: impossible to push user id, code: " +
                                Converters.getHexValue(response[0]));
                        Logger.e(LogEnum.ES003, TAG);
                    }
                }
            });
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, "setUserId: SHA-1 algorithm doesn't exists");
            e.printStackTrace();
        }
    }
}
