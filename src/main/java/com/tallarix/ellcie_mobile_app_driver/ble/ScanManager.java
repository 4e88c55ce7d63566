package com.tallarix.ellcie_mobile_app_driver.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGenericList;
import com.tallarix.ellcie_mobile_app_driver.ble.event.GlassesDetectedEvent;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.greenrobot.eventbus.EventBus;

/**
 * Scan for Ellcie devices in order to connect to.
 * <p>
 * This class scan for a specific device or for multiple devices
 */
public class ScanManager
{
    private static final String TAG = "ScanManager";
    // Singleton instance
    private static ScanManager sInstance;
    // Reference to the activity
    private Activity mActivity;
    // Scan attributes
    private BluetoothLeScannerCompat mScanner;
    private ArrayList<ScanFilter> mScanFilterList;
    private HashMap<String, BluetoothDevice> mBluetoothDevices;
    private boolean mIsScanning = false;
    private EllcieCallbackGetGenericList<BluetoothDevice> mCbDevicesDetected;
    private EllcieCallbackGetGeneric<BluetoothDevice> mCbDeviceFound;
    private String mBleAddressTarget;

    // ------------------------------------------------ Constructor ------------------------------------------------

    /**
     * Private constructor in order to make a Singleton.
     *
     * @param activity The current running activity
     */
    private ScanManager(Activity activity)
    {
        this.mActivity = activity;
    }

    /**
     * Get an instance of the class.
     *
     * @param activity The current running activity
     * @return ScanManager instance
     */
    public static ScanManager getInstance(Activity activity)
    {
        // Only the first activity given is kept. Later calls ignore their argument until onDestroy
        // clears sInstance.
        if (sInstance == null)
            sInstance = new ScanManager(activity);
        return sInstance;
    }

    // ------------------------------------------------ getters & setters ------------------------------------------------

    /**
     * Check if Bluetooth Low Energy is supported by the mobile.
     *
     * @return boolean if Bluetooth Low Energy supported
     */
    private boolean bleSupported()
    {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Get the scanning status.
     *
     * @return boolean scanning status
     */
    public boolean isScanning()
    {
        return mIsScanning;
    }

    // ------------------------------------------------ Life Cycle ------------------------------------------------

    /**
     * On destroy method, clean all the elements before exiting the current scope.
     */
    public void onDestroy()
    {
        // stopScan does not use mActivity, so clearing it first is harmless. stopScan still
        // delivers the device list before the callbacks are dropped.
        mActivity = null;
        if (isScanning())
            stopScan();
        mCbDevicesDetected = null;
        mCbDeviceFound = null;
        sInstance = null;
    }

    // ------------------------------------------------ Scan Methods ------------------------------------------------

    /**
     * Prepare mobile for Scan.
     *
     * @return true if BLE is supported and the scanner is ready
     */
    private boolean prepareForScan()
    {
        if (!bleSupported())
            return false;
        mScanFilterList = new ArrayList<>();
        mScanner = BluetoothLeScannerCompat.getScanner();
        return true;
    }

    /**
     * Scan for every devices.
     *
     * @param cbScan             A callback containing two methods warning in case of success 'done' and failure 'fail'.
     *                           Fail is never called here. If it is called something wrong is hapenning.
     * @param cbDevicesDetected  A callback containing an array list of BLE devices which return a result when scan is done
     */
    public void startScan(@NonNull final EllcieCallbackGetBoolean cbScan, @NonNull final EllcieCallbackGetGenericList<BluetoothDevice> cbDevicesDetected)
    {

        // Without BLE support, cbScan.done(true) is called and nothing is scanned. On the normal
        // path cbScan is never called here.
        if (!prepareForScan())
        {
            cbScan.done(true);
            return;
        }
        mIsScanning = true;
        mCbDevicesDetected = cbDevicesDetected;
        mBluetoothDevices = new HashMap<>();

        // A 1000 ms report delay makes results arrive in batches through onBatchScanResults about
        // once per second. This is why onScanResult is left empty.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setReportDelay(1000)
                .setUseHardwareFilteringIfSupported(true)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        // Scanning
        Logger.v(TAG, "Starting Scan");
        // No scan filters are given, so every advertiser is reported. Ellcie devices are picked
        // out afterwards by service UUID.
        mScanner.startScan(null, scanSettings, scanCallback);
    }

    /**
     * Scan for a fiven device.
     *
     * @param cbScan             A callback containing two methods warning in case of success 'done' and failure 'fail'
     *                           Fail is never called here. If it is called something wrong is hapenning.
     * @param cbDevicesDetected  A callback containing an array list of BLE devices which return a result when scan is done
     * @param mBleAddressTarget  The address of the device we want to connect to
     * @param mCbDeviceFound     The callback that return the discovered device were we want to connect to
     */
    public void startScan(@NonNull final EllcieCallbackGetBoolean cbScan, @NonNull final EllcieCallbackGetGenericList<BluetoothDevice> cbDevicesDetected, @NonNull final String mBleAddressTarget, @NonNull EllcieCallbackGetGeneric<BluetoothDevice> mCbDeviceFound)
    {
        // The target must be stored before delegating, because the two-argument startScan does not
        // touch it. stopScan clears it.
        this.mCbDeviceFound = mCbDeviceFound;
        this.mBleAddressTarget = mBleAddressTarget;
        startScan(cbScan, cbDevicesDetected);
    }

    private boolean isDeviceTargeted(BluetoothDevice device)
    {
        if (mBleAddressTarget != null)
            return mBleAddressTarget.equals(device.getAddress());
        return false;
    }

    /**
     * Callback triggered when a BLE advertising package has been found.
     */
    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult Result: results){
                // Each address is handled once per scan, since the map is recreated on every
                // startScan. Non-Ellcie devices are never stored, so they are re-checked in each
                // batch.
                if (!mBluetoothDevices.containsKey(Result.getDevice().getAddress()))
                {
                    BluetoothDevice device = Result.getDevice();
                    List<ParcelUuid> serviceUuids = Result.getScanRecord().getServiceUuids();
                    // check if device is Ellcie device
                    if (isEllcieDevice(device, serviceUuids))
                    {
                        // If an address has been written, only return the device with this address
                        if (isDeviceTargeted(device))
                        {
                            // Prevent the scan from scanning again when a device is found
                            stopScan();
                            // stopScan runs first and reports the devices found so far, without
                            // the target. Then the target is reported. The return drops the rest
                            // of this batch.
                            mCbDeviceFound.done(device);
                            return;
                        }
                        mBluetoothDevices.put(Result.getDevice().getAddress(), Result.getDevice());

                        // Each new non-target Ellcie device is posted once per scan.
                        EventBus.getDefault().post(new GlassesDetectedEvent(Result.getDevice()));
                        Logger.v(TAG, "ELLCIE DEVICE FOUND");
                    }
                    else
                    {
                        Logger.v(TAG, "NOT A ELLCIE DEVICE");
                        // not an Ellcie Device
                    }
                }

            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Logger.d(TAG, "Scan failed: " + errorCode);
            stopScan();
        }
    };

    /**
     * Matches on the string form of the advertised service UUIDs. A null UUID list counts as not
     * an Ellcie device.
     */
    private boolean isEllcieDevice(BluetoothDevice device, List<ParcelUuid> serviceUuids)
    {
        if (serviceUuids != null)
        {
            Logger.d(TAG, "isEllcieDevice()");
            Logger.d(TAG, "isEllcieDevice: address: " + device.getAddress());
            Logger.d(TAG, "isEllcieDevice: name: " + device.getName());
            for (ParcelUuid serviceUUID: serviceUuids)
            {
                Logger.d(TAG, "uuid : " + serviceUUID.toString());
                if (serviceUUID.toString().equals(EllcieManager.ELLCIE_CONTROL_S.toString()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private Runnable stopScanningTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Method to possibly stop the scan if a device has been found.
     */
    public void stopScan()
    {
        // The guard makes stopScan idempotent, so the device list callback fires at most once per
        // scan.
        if (!mIsScanning)
            return;
        mBleAddressTarget = null;
        mIsScanning = false;
        mScanner.stopScan(scanCallback);
        if (mCbDevicesDetected != null)
            mCbDevicesDetected.done(new ArrayList<>(mBluetoothDevices.values()));
    }
}
