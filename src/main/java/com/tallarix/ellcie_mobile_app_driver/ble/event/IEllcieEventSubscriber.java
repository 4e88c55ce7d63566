package com.tallarix.ellcie_mobile_app_driver.ble.event;

import android.content.Intent;

/**
 * Implementers receive one callback per service event. Most callbacks get the service's Intent as
 * it is and read their data from its extras. onGlassesReadyForUser, onEllcieAppHaveToBeKilled and
 * onBatteryValueInitiated carry no data. onBatteryPowerStateReceived gets a plain boolean instead
 * of an Intent. The interface declares no default methods, so every implementer must define every
 * callback, even for events it ignores. Adding a method here breaks every existing implementer
 * until each one supplies it. The names are part of the contract as spelled, onRebootInitated
 * included. Renaming one means changing every implementer and every caller together. The interface
 * alone sets no thread or call order for these callbacks, so an implementer cannot assume that
 * onDeviceReady comes before the data events.
 */
public interface IEllcieEventSubscriber {

    /**
     * Callback triggered when a connection state is received
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onConnectionState(Intent intent);

    /**
     * Callback triggered when a connection error is received
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onConnectionError(Intent intent);

    /**
     * Callback triggered when a bond state is received
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onBondState(Intent intent);

    /**
     * Callback triggered when the device is ready
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onDeviceReady(Intent intent);

    /**
     * Callback triggered on Ota Firebase event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onOtaFirebase(Intent intent);

    /**
     * Callback triggered on Erro event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onError(Intent intent);

    /**
     * Callback triggered on software Erro event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onSoftwareError(Intent intent);

    /**
     * Callback triggered on warning event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onWarning(Intent intent);

    /**
     * Callback triggered on shutdown initiated event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onShutdownInitiated(Intent intent);

    /**
     * Callback triggered on reboot initiated event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onRebootInitated(Intent intent);

    /**
     * Callback triggered on battery level event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onBatteryLevel(Intent intent);

    /**
     * Callback triggered on firmware revision event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onFirmwareRevision(Intent intent);

    /**
     * Callback triggered on serial number event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onSerialNumber(Intent intent);

    /**
     * Callback triggered on hardware fault event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onHardwareFault(Intent intent);

    /**
     * Callback triggered on ambient light received event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onAmbientLightReceived(Intent intent);

    /**
     * Callback triggered when the glasses is ready for use
     */
    void onGlassesReadyForUser();

    /**
     * Callback triggered when a silent mode packet is received
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onSilentModeReceived(Intent intent);

    /**
     * Callback triggered on pedometer update event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onPedometerValueReceived(Intent intent);

    /**
     * Callback triggered on StatusChanged event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onTripStatusChanged(Intent intent);

    /**
     * Callback triggered on tripStatusReceived event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onTripStatusReceived(Intent intent);

    /**
     * Callback triggered on RiskLevel event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onRiskLevel(Intent intent);

    /**
     * Callback triggered on BatteryPowerState Received event
     *
     * @param isPowerOn
     *        Battery power state
     */
    void onBatteryPowerStateReceived(boolean isPowerOn);

    /**
     * Callback triggered on FindMyPhoneReceived event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onFindMyPhoneReceived(Intent intent);

    /**
     * Callback triggered on EllcieAppHaveToBeKilled event
     */
    void onEllcieAppHaveToBeKilled();

    /**
     * Callback triggered on On BatteryValue Initiated event
     */
    void onBatteryValueInitiated();

    /**
     * Callback triggered on BatteryTemperatureReceived event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onBatteryTemperatureReceived(Intent intent);

    /**
     * Callback triggered on AmbientPressure event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onAmbientPressure(Intent intent);

    /**
     * Callback triggered on AmbientHumidity event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onAmbientHumidity(Intent intent);

    /**
     * Callback triggered on AmbientTemperature event
     *
     * @param intent
     *        New Intent triggered by the service
     */
    void onAmbientTemperature(Intent intent);
}
