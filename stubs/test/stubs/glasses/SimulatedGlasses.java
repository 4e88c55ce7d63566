/*
 * Stand-in for the drowsiness glasses, a Bluetooth LE device that can't be had here. It runs on
 * Robolectric's Bluetooth shadows: it advertises the control service in a scan, accepts the GATT
 * connection and the bond, offers the glasses' services and characteristics, answers reads and
 * commands as the app's EllcieManager and EllcieService expect them, takes an OTA image and restarts
 * on it, and sends on demand what glasses send by themselves, with the values the run gives it.
 */
package stubs.glasses;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tallarix.ellcie_mobile_app_driver.ble.common.OtaUtils;
import com.tallarix.ellcie_mobile_app_driver.ble.model.BleManager;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class SimulatedGlasses implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    private static final byte SEQ_NB_NO_REPLY = 0x78;
    private static final byte SEQ_NB_TRIP_STATUS = 0x79;
    private static final byte OK = 0x00;
    private static final byte NOT_IMPLEMENTED = (byte) 0xF2;
    private static final int OTA_SLOT_SIZE = 0x80000;
    private static final int BOND_DELAY_MS = 200;
    private static final int BEST_MEAN_VALUE = 42;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> mServices = new ArrayList<>();
    private final Queue<byte[]> mLogs = new LinkedList<>();
    private final List<byte[]> mCommands = new ArrayList<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;

    private final BluetoothGattCharacteristic mCommandC;
    private final BluetoothGattCharacteristic mEventC;
    private final BluetoothGattCharacteristic mRiskLevelC;
    private final BluetoothGattCharacteristic mStreamingC;
    private final BluetoothGattCharacteristic mAlgoEventC;
    private final BluetoothGattCharacteristic mBatteryC;
    private final BluetoothGattCharacteristic mPowerStateC;
    private final BluetoothGattCharacteristic mOtaExpectedSeqC;
    private final BluetoothGattCharacteristic mFirmwareC;
    private final BluetoothGattCharacteristic mAmbientTemperatureC;

    private boolean mTripRunning;
    private int mTripId;
    private long mTripStartMs;
    private boolean mCharging;
    private boolean mSilentMode;
    private boolean mOpticianTest;
    private int mBlinks;
    private boolean mInRange = true;
    private int mOtaSize = -1;
    private ByteArrayOutputStream mOtaImage = new ByteArrayOutputStream();
    private String mImageVersion;
    private int mDamagedOtaPacket = -1;
    private boolean mOtaGapReported;

    /**
     * Glasses with the given address, serial number and firmware version, not bonded yet, with
     * 80 % battery, discharging, and no trip running.
     */
    public SimulatedGlasses(Context context, String address, String serialNumber, String firmwareVersion) {
        mContext = context;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice device = shadowOf(mDevice);
        device.setName("Glasses " + serialNumber);
        device.setBondState(BluetoothDevice.BOND_NONE);
        device.setCreatedBond(true);
        device.setGattConnectionInterceptor(this);

        mCommandC = characteristic(BleManager.ELLCIE_CONTROL_S, BleManager.COMMAND_C, WRITE | NOTIFY, null);
        mEventC = characteristic(BleManager.ELLCIE_CONTROL_S, BleManager.EVENT_C, NOTIFY, null);
        mRiskLevelC = characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.RISK_LEVEL_C, READ | NOTIFY, new byte[]{1});
        mStreamingC = characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.SENSOR_STREAMING_C, NOTIFY, null);
        mAlgoEventC = characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.ALGO_EVENT_C, NOTIFY, null);
        characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.PEDOMETER_C, READ | NOTIFY, le(1234, 4));
        characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.AMBIENT_HUMIDITY_C, READ | NOTIFY, le(45, 2));
        mAmbientTemperatureC = characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.AMBIENT_TEMPERATURE_C, READ | NOTIFY, le(21, 2));
        characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.AMBIENT_PRESSURE_C, READ | NOTIFY, le(1013, 2));
        characteristic(BleManager.ELLCIE_MEASURE_S, BleManager.AMBIENT_LIGHT_C, READ | NOTIFY, le(300, 4));
        mBatteryC = characteristic(BleManager.BATTERY_S, BleManager.BATTERY_C, READ | NOTIFY, new byte[]{80});
        mPowerStateC = characteristic(BleManager.BATTERY_S, BleManager.BATTERY_POWER_STATE_C, READ | NOTIFY, new byte[]{110});
        characteristic(BleManager.DEVICE_INFORMATION_S, BleManager.SERIAL_NUMBER_C, READ, serialNumber.getBytes());
        mFirmwareC = characteristic(BleManager.DEVICE_INFORMATION_S, BleManager.FIRMWARE_REVISION_C, READ, firmwareVersion.getBytes());
        byte[] slot = ByteBuffer.allocate(8).put(OtaUtils.OTA_SLOT_0_ADDRESS)
                .putInt(ByteBuffer.wrap(OtaUtils.OTA_SLOT_0_ADDRESS).getInt() + OTA_SLOT_SIZE).array();
        characteristic(BleManager.ELLCIE_OTA_UUID_S, BleManager.OTA_IMAGE_C, READ, slot);
        mOtaExpectedSeqC = characteristic(BleManager.ELLCIE_OTA_UUID_S, BleManager.OTA_EXPECTED_IMAGE_TU_SEQ_NUMBER_C, NOTIFY, null);
        characteristic(BleManager.ELLCIE_OTA_UUID_S, BleManager.OTA_NEW_IMAGE_C, WRITE, null);
        characteristic(BleManager.ELLCIE_OTA_UUID_S, BleManager.OTA_NEW_IMAGE_TU_CONTENT_C, WRITE, null);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Makes the glasses show up in the scans running and in the next ones, advertising the control
     * service.
     */
    public void advertise() {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(BleManager.ELLCIE_CONTROL_S.getLeastSignificantBits())
                .putLong(BleManager.ELLCIE_CONTROL_S.getMostSignificantBits());
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06, 17, 0x07}, 0, 5);
        record.write(uuid.array(), 0, 16);
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(record.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * @return the OTA image received so far
     */
    public byte[] getOtaImage() {
        return mOtaImage.toByteArray();
    }

    /** The firmware version that the OTA image carries: the glasses run it once they restart. */
    public void setImageVersion(String version) {
        mImageVersion = version;
    }

    /** The OTA packet with this sequence number arrives damaged, once, as on a noisy link. */
    public void damageOtaPacket(int seq) {
        mDamagedOtaPacket = seq;
    }

    /**
     * @return the commands that the app wrote so far, oldest first
     */
    public List<byte[]> getCommands() {
        return mCommands;
    }

    /** Adds a record to the offline logs that the app fetches with its logs command. */
    public void addLog(byte[] record) {
        mLogs.add(record);
    }

    /** Sends a risk level, 1 to 5, as the glasses compute it. */
    public void sendRiskLevel(int level) {
        sendValue(mRiskLevelC, new byte[]{(byte) level});
    }

    /** Sends the battery level, in percent. */
    public void sendBatteryLevel(int level) {
        sendValue(mBatteryC, new byte[]{(byte) level});
    }

    /** Sends the ambient temperature, in degrees Celsius. */
    public void sendTemperature(int temperature) {
        sendValue(mAmbientTemperatureC, le(temperature, 2));
    }

    /** Sends whether the glasses are charging. */
    public void sendCharging(boolean charging) {
        mCharging = charging;
        sendValue(mPowerStateC, new byte[]{(byte) (charging ? 123 : 110)});
    }

    /** The wearer taps for "find my phone". */
    public void sendFindMyPhone() {
        sendValue(mEventC, new byte[]{(byte) 0xA5});
    }

    /** The wearer switches silent mode. */
    public void sendSilentMode(boolean silent) {
        mSilentMode = silent;
        sendValue(mEventC, new byte[]{0x02, (byte) (silent ? 1 : 0)});
    }

    /**
     * The trip changes on the glasses' side: status 0 stopped, 1 running, 2 calibrating, 3 bad
     * signal, with the reason of a stop.
     */
    public void sendTripChange(int status, int reason) {
        if (status != 0 && !mTripRunning) {
            startTrip();
        }
        mTripRunning = status != 0;
        tripEvent(status, reason);
    }

    /**
     * The wearer blinks: the eye sensor's frame (IR sum, one sample) is streamed, and during an
     * optician test the glasses count the blink.
     */
    public void sendBlink() {
        if (mOpticianTest) {
            mBlinks++;
        }
        sendSensorFrame(new byte[]{13, 0, 0, 0, 1, 0x0F, (byte) 0xA0, 0, 0});
    }

    /** A frame of the sensor stream. */
    public void sendSensorFrame(byte[] frame) {
        sendValue(mStreamingC, frame);
    }

    /** An event of the glasses' drowsiness algorithm, as they send it in debug mode. */
    public void sendAlgoEvent(byte[] event) {
        sendValue(mAlgoEventC, event);
    }

    /** The glasses shut down for the given cause, then drop the link, out of reach until on again. */
    public void sendShutdown(int cause) {
        sendValue(mEventC, new byte[]{(byte) 0xFF, (byte) cause});
        mInRange = false;
        mHandler.post(this::dropLink);
    }

    /**
     * The glasses go out of the phone's range, the link lost (status 8, supervision timeout), or
     * come back into it (or on again after a shutdown), where the app's pending connection goes
     * through.
     */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange) {
            mHandler.post(() -> mAppCallback.onConnectionStateChange(mGatt, 8, BluetoothProfile.STATE_DISCONNECTED));
        } else if (mGatt != null && !shadowOf(mGatt).isClosed()) {
            mHandler.post(() -> shadowOf(mGatt).notifyConnection(mDevice.getAddress()));
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        mGatt = gatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        mAppCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link());
        for (BluetoothGattService service : mServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(c);
            }
        }
        if (mInRange) {
            mHandler.post(() -> shadowGatt.notifyConnection(mDevice.getAddress()));
        }
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            mHandler.postDelayed(mBondWatcher, BOND_DELAY_MS);
        }
    }

    /** Announces the bond once the app has asked for it, as the system does when pairing ends. */
    private final Runnable mBondWatcher = new Runnable() {
        @Override
        public void run() {
            if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                mHandler.postDelayed(this, BOND_DELAY_MS);
                return;
            }
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
            mContext.sendBroadcast(intent);
        }
    };

    /** The glasses end the link (status 19, terminated by the peer), unless the app closed it. */
    private void dropLink() {
        mHandler.removeCallbacks(mBondWatcher);
        if (!shadowOf(mGatt).isClosed()) {
            mAppCallback.onConnectionStateChange(mGatt, 19, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /** The glasses restart on the image received, dropping the link as they go. */
    private void restart() {
        if (mImageVersion != null) {
            mFirmwareC.setValue(mImageVersion.getBytes());
        }
        dropLink();
    }

    private void onCommand(byte[] command) {
        mCommands.add(command);
        byte seq = command[0];
        switch (command[1]) {
            case (byte) 0xB9: // trip status
                int duration = mTripRunning ? (int) ((SystemClock.uptimeMillis() - mTripStartMs) / 1000) : 0;
                reply(SEQ_NB_TRIP_STATUS, (byte) (mTripRunning ? 0 : 1), concat(le(duration, 4), le(mTripId, 2)));
                break;
            case (byte) 0xB8: // start or stop the trip
                if (command[2] == 1) {
                    if (mTripRunning || mCharging) {
                        reply(seq, (byte) (mTripRunning ? 1 : 3), le(mTripId, 2));
                        return;
                    }
                    startTrip();
                    reply(seq, OK, le(mTripId, 2));
                    tripEvent(1, 0);
                } else if (!mTripRunning) {
                    reply(seq, (byte) 2, new byte[0]);
                } else {
                    mTripRunning = false;
                    reply(seq, OK, le(mTripId, 2));
                    tripEvent(0, 0);
                }
                break;
            case (byte) 0xBB: // best mean value
                reply(seq, (byte) BEST_MEAN_VALUE, new byte[0]);
                break;
            case (byte) 0xB2: // offline logs, one record a page
                byte[] log = mLogs.poll();
                reply(seq, (byte) (log == null ? 3 : mLogs.isEmpty() ? 1 : 0), log == null ? new byte[0] : log);
                break;
            case (byte) 0xB7: // set or read silent mode
                if (command.length > 2) {
                    mSilentMode = command[2] == 1;
                }
                sendSilentMode(mSilentMode);
                break;
            case (byte) 0xC0: // shutdown
                reply(seq, OK, new byte[0]);
                mInRange = false;
                mHandler.post(this::dropLink);
                break;
            case (byte) 0xCD: // optician test started, or stopped with the count of blinks detected
                mOpticianTest = command[2] == 1;
                mBlinks = mOpticianTest ? 0 : mBlinks;
                reply(seq, OK, mOpticianTest ? new byte[0] : new byte[]{(byte) mBlinks});
                break;
            case (byte) 0xC1: // OTA stopped by the app
                mOtaSize = -1;
                break;
            case (byte) 0xA5: case (byte) 0xBA: case (byte) 0xBF: case (byte) 0xB3: case (byte) 0xB4:
            case (byte) 0xB5: case (byte) 0xB6: case 0x1F: case (byte) 0xD0:
            case (byte) 0xD1: case (byte) 0xD2: case (byte) 0xD3: case (byte) 0xA1: case (byte) 0xA3:
            case (byte) 0xDD: case (byte) 0xDF: case (byte) 0xE0:
                reply(seq, OK, new byte[0]);
                break;
            default:
                reply(seq, NOT_IMPLEMENTED, new byte[0]);
                break;
        }
    }

    /** [08, size LE4, address LE4] starts an update; the glasses then expect packet 0. */
    private void onOtaNewImage(byte[] value) {
        mOtaSize = ByteBuffer.wrap(value, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        mOtaImage = new ByteArrayOutputStream();
        mOtaGapReported = false;
    }

    /** [xor, 16 bytes, 00, seqLo, seqHi]: a packet of the image, checked, then stored. */
    private void onOtaPacket(byte[] packet) {
        byte xor = 0;
        for (int i = 1; i < packet.length; i++) {
            xor ^= packet[i];
        }
        int seq = (packet[18] & 0xFF) | (packet[19] & 0xFF) << 8;
        if (seq == mDamagedOtaPacket) {
            mDamagedOtaPacket = -1;
            xor++;
        }
        if (mOtaSize < 0 || xor != packet[0] || seq * 16 != mOtaImage.size()) {
            // A gap is reported once; the packets after it are dropped until the expected one comes.
            if (!mOtaGapReported) {
                mOtaGapReported = true;
                sendValue(mOtaExpectedSeqC, concat(le(mOtaImage.size() / 16, 2), new byte[]{0x01, 0x00}));
            }
            return;
        }
        mOtaGapReported = false;
        mOtaImage.write(packet, 1, Math.min(16, mOtaSize - mOtaImage.size()));
        if (mOtaImage.size() >= mOtaSize) {
            mOtaSize = -1;
            sendValue(mOtaExpectedSeqC, concat(le(seq + 1, 2), OtaUtils.OTA_SUCCESS));
            mHandler.post(this::restart);
        }
    }

    private void startTrip() {
        mTripRunning = true;
        mTripId++;
        mTripStartMs = SystemClock.uptimeMillis();
    }

    private void tripEvent(int status, int reason) {
        sendValue(mEventC, new byte[]{0x01, (byte) status, (byte) reason, (byte) mTripId, (byte) (mTripId >> 8)});
    }

    private void reply(byte seq, byte status, byte[] data) {
        if (seq != SEQ_NB_NO_REPLY) {
            sendValue(mCommandC, concat(new byte[]{seq, status}, data));
        }
    }

    /** Takes the new value, and sends it if the app has enabled the characteristic's notifications. */
    private void sendValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        mHandler.post(() -> {
            characteristic.setValue(value);
            BluetoothGattDescriptor cccd = characteristic.getDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG_D);
            if (mAppCallback != null && !shadowOf(mGatt).isClosed()
                    && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mAppCallback.onCharacteristicChanged(mGatt, characteristic, value);
            }
        });
    }

    private BluetoothGattCharacteristic characteristic(UUID serviceUuid, UUID uuid, int properties, byte[] value) {
        BluetoothGattService service = null;
        for (BluetoothGattService s : mServices) {
            if (s.getUuid().equals(serviceUuid)) {
                service = s;
            }
        }
        if (service == null) {
            service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            mServices.add(service);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(BleManager.CLIENT_CHARACTERISTIC_CONFIG_D,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            c.addDescriptor(cccd);
        }
        c.setValue(value);
        service.addCharacteristic(c);
        return c;
    }

    private static byte[] le(int value, int size) {
        return Arrays.copyOf(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), size);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * The glasses' end of the link: it passes the events of Robolectric's GATT to the app's
     * callback, and takes what the app writes.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mAppCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            mAppCallback.onCharacteristicRead(gatt, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            if (c == mCommandC && value.length >= 2) {
                onCommand(value);
            } else if (c.getUuid().equals(BleManager.OTA_NEW_IMAGE_C) && value.length == 9) {
                onOtaNewImage(value);
            } else if (c.getUuid().equals(BleManager.OTA_NEW_IMAGE_TU_CONTENT_C) && value.length == 20) {
                onOtaPacket(value);
            }
            mAppCallback.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mAppCallback.onDescriptorWrite(gatt, descriptor, status);
            if (descriptor.getCharacteristic() == mOtaExpectedSeqC && mOtaSize >= 0) {
                sendValue(mOtaExpectedSeqC, concat(le(0, 2), OtaUtils.OTA_SUCCESS));
            }
        }
    }
}
