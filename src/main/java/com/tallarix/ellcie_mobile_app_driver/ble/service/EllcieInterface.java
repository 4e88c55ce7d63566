package com.tallarix.ellcie_mobile_app_driver.ble.service;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieOtaFinishCallback;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieOtaProgressCallback;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;

/**
 * Commands sent to the glasses. Almost every method returns void, so results arrive
 * asynchronously, either through the given listener or through later callbacks.
 */
public interface EllcieInterface
{
    /**
     * Answers synchronously, unlike the command methods below.
     */
    boolean hasRequiredCharacteristics();
    void checkConnectionState();
    void bondDevice();

    // ********************************************************************************************
    // Glasses Actions.
    // ********************************************************************************************
    void localizeDevice();
    /**
     * The listener receives the glasses' reply to the shutdown command once it arrives.
     */
    void forceShutdown( EllcieCommandResponse listener );
    /**
     * lockTaps and unlockTaps each take their own listener; neither returns the new state.
     */
    void lockTaps( EllcieCommandResponse listener );
    void unlockTaps( EllcieCommandResponse listener );

    // ********************************************************************************************
    // Glasses commands.
    // ********************************************************************************************

    // Read.
    void readFirmwareVersion();
    /**
     * Like readFirmwareVersion, these reads return nothing; the value is delivered later rather
     * than returned here.
     */
    void readBatteryLevel();
    void readRiskLevel();
    void readBatteryPowerState();
    void readAmbiantTemperature();
    void readAmbiantPressure();
    void readAmbiantHumidity();
    void readGlassesInformations();
    void readStepCounterValue();
    void readSerialNumber();
    void readSilentModeStatus();

    // Enable notifications.
    void enablePedometerNotifications();

    // Disable notifications.
    void disablePedometerNotifications();

    // Starts streaming.
    void switchSelectedGraph(SensorEnum sensorId);

    // Writable parameters.
    void setAlarmLuminosity(int luminosity, EllcieCommandResponse listener);
    /**
     * These setters take a listener for the reply. setAlwaysAlert and setSilentMode take none, so
     * their outcome is not reported to the caller.
     */
    void setAlarmVolume(int volume, EllcieCommandResponse listener);
    void setNotifLuminosity(int luminosity, EllcieCommandResponse listener);
    void setNotifVolume(int volume, EllcieCommandResponse listener);
    /**
     * No listener is passed, so the caller is never told whether the write succeeded.
     */
    void setAlwaysAlert(boolean enabled);
    void setSilentMode(boolean enabled);

    // Common write follow-up action.
    void setFullConfig(int alarmVolume, int alarmLuminosity,
                       int notifVolume, int notifLuminosity,
                       EllcieCommandResponse listener);

    // WorkAround to generate alert/notification through writable parameters.
    void makeBipByRiskLevel(int riskLevel);


    /**
     * The boolean chooses between enabling and disabling; there is no separate disable method.
     */
    void enableIncomingCallSmsNotifications( boolean enabled );

    /**
     * Synchronous query, unlike bondDevice, which only starts bonding and returns nothing.
     */
    boolean isBonded();
    /**
     * Despite its name this returns void; the status comes back asynchronously.
     */
    void getTripStatus();

    /**
     * 'startRide' command.
     * @param debug True to activate debug (= save algo event from the glasses).
     * @param streamingRide True to activate streaming (= save sensors data).
     * @param streamingType Streaming type, value of a SensorEnum.
     * @param eyeSensorType IR Left/Right or IR_SUM for the eye sensor streaming.
     * @param userId User id associated to the trip.
     * @param listener Listener triggered on response received.
     */
    void startRide( final boolean debug, final boolean streamingRide,
                    final String streamingType, EyeSensorTypeEnum eyeSensorType, final String userId,
                    EllcieCommandResponse listener );

    /**
     * 'stopRide' command.
     * @param debug True when the trip was started in debug.
     * @param streamingRide True when the trip was streamed.
     */
    void stopRide( final boolean debug, final boolean streamingRide,
                   EllcieCommandResponse listener );

    /**
     * 'startOpticianTest' command.
     * @param userId User id associated to the test.
     * @param listener Listener triggered on response received.
     */
    void startOpticianTest( final String userId, EllcieCommandResponse listener );

    /**
     * 'startOpticianStreaming' command.
     * @param testId Id of this test session.
     */
    void startOpticianStreaming( final String testId );

    /**
     * 'stopOpticianTest' command.
     * @param listener Listener triggered on response received.
     */
    void stopOpticianTest( EllcieCommandResponse listener );

    /**
     * Start OTA procedure if possible.
     * @param listener Callback to set in BleManagerGatt instance.
     */
    void startOta( EllcieCallbackGetBoolean listener, EllcieOtaFinishCallback getFinishListener, EllcieOtaProgressCallback getProgressListener );

    /**
     * Mute both speakers if needed.
     */
    void muteGlassesWorkAround();

    /**
     * Unmute both speakers if needed.
     */
    void unmuteGlassesWorkAround( int volume, int luminosity );

    /**
     * Generate an alarm for Street Lab.
     */
    void streetlabGenerateAlarm();

    /**
     * Mute Ellcie alarm for Street Lab.
     */
    void streetlabMuteAlarm();

    /**
     * Unmute Ellcie alarm for Street Lab.
     */
    void streetlabUnmuteAlarm();

    /**
     * Notify Glasses of an UI_GLASSES OTA error.
     */
    void notifyGlassesOtaError();
}
