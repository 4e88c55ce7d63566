package com.tallarix.ellcie_mobile_app_driver.ble.model;

import android.bluetooth.BluetoothDevice;

/**
 * BLE Manager callbacks
 *
 */
public interface BleManagerCallbacks {
	/**
	 * Callback triggered when the device is connecting
	 *
	 * @param device Targeted device
	 */
	void onDeviceConnecting(final BluetoothDevice device);
	/**
	 * Callback triggered when the device is connected
	 *
	 * @param device Connected device
	 */
	void onDeviceConnected(final BluetoothDevice device);
	/**
	 * Callback triggered when the device is disconnecting
	 *
	 * @param device Device to disconnect
	 */
	void onDeviceDisconnecting(final BluetoothDevice device);
	/**
	 * Callback triggered when the device is disconnected
	 *
	 * @param device Disconnected device
	 */
	void onDeviceDisconnected(final BluetoothDevice device);
	/**
	 * Callback triggered when a link loss occur
	 *
	 * @param device Target device occurring error
	 */
	void onLinklossOccur(final BluetoothDevice device);
	/**
	 * Callback triggered when a services are discovered
	 *
	 * @param optionalServicesFound Whether optional services were found
	 * @param device Target Device
	 */
	void onServicesDiscovered(final BluetoothDevice device, final boolean optionalServicesFound);
	/**
	 * Callback triggered when the device is ready
	 *
	 * @param device Target device
	 */
	void onDeviceReady(final BluetoothDevice device);
	/**
	 * Callback triggered when bonding is required
	 *
	 * @param device Device to bond
	 */
	void onBondingRequired(final BluetoothDevice device);
	/**
	 * Callback triggered when the bond is done
	 *
	 * @param device Target device
	 */
	void onBonded(final BluetoothDevice device);

	/**
	 * Callback triggered in case of error
	 *
	 * @param device Device responsible of the error
	 * @param message Error message
	 * @param errorCode Error code
	 */
	void onError(final BluetoothDevice device, final String message, final int errorCode);

	/**
	 * Callback used to tell whether battery level notifications should be enabled
	 *
	 * @param device Target device
	 * @return Should the BatteryLevel notifications be enabled
	 */
	boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

	/**
	 * Callback triggered when a non supported device has been detected
	 *
	 * @param device Not supported device
	 */
	void onDeviceNotSupported(final BluetoothDevice device);
}
