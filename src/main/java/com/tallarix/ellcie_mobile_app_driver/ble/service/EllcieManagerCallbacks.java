/*
 * Callback contract, extending BleManagerCallbacks, through which the glasses' BLE events reach
 * the app. It covers raw algo-event and data-transfer buffers, command acknowledgements given as a
 * command byte plus a status byte, single sensor and battery readings, trip status, software,
 * hardware and warning reports, and shutdown, reboot and find-my-phone signals. It also carries
 * OTA start, percentage and completion.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service;

import com.tallarix.ellcie_mobile_app_driver.ble.model.BleManagerCallbacks;

public interface EllcieManagerCallbacks extends BleManagerCallbacks
{
	// Events management.
    void onAlgoEventReceived( byte[] data );
    void onErrorConnect();

    // Gatt actions / commands callbacks.
    void onCommandReceived( byte command, byte status );
    void onDataTransferReceived( byte[] data );
    void onRiskLevelReceived( int value );
    void onFirmwareRevisionReceived( String version );
    void onAmbientHumidityReceived( int value );
    void onAmbientTemperatureReceived( int value );
    void onAmbientPressureReceived( int value );
    void onPedometerValueReceived( int value );
    void onAmbientLightReceived( long value );
    void onBatteryValueReceived( int value );
    void onBatteryTemperatureReceived( int value );
    void onBatteryPowerStateReceived( byte value );
    void onTripStatusReceived( byte[] buffer );
    void onTripStatusChanged( byte[] buffer );
    void onSerialNumberReceived( String value );
    void onSilentModeReceived( boolean silent );

    // Errors / Warnings.
    void onSoftwareErrorReceived( byte category, byte[] errorInfo );
    void onHardwareFaultReceived( byte type, byte[] value );
    void onWarningReceived( byte[] state );

    // Specific callbacks.
    void onShutdownInitiated( byte initialErrorCode );
    void onRebootInitated( byte reason );
	void onFindMyPhoneReceived();

    // Call / Sms Notification
    void onGlassesReadyForUser();

	// OTA (for both processors).
    void onOtaStarted( boolean succeeded );
    void onOtaPercentageChanged(int percentage);
    /**
     * Completion reports both a success flag and an integer error code, so the outcome and its
     * code come in one call.
     */
    void onOtaCompleted( boolean succeeded , int errorCode);
}
