/*
 * Keeps the app-wide model of one pair of connected glasses and turns incoming Bluetooth intents
 * into cached state and notifications. The inherited stub hands each received intent to one of the
 * overridden handlers here. Each handler reads its extras, updates fields such as connection
 * flags, sensor readings or identity strings, and passes the same intent on to subscribers through
 * notifySubscribers. Connection changes are also posted on the default EventBus. Callers read the
 * cached values through getters on the shared instance from getInstance. onDestroy drops that
 * instance, so the next getInstance call starts again from the defaults set by initGlasses.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.model;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.ble.EllcieBluetoothStub;
import com.tallarix.ellcie_mobile_app_driver.ble.event.ConnectionStatusMessageEvent;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class Glasses extends EllcieBluetoothStub
{
    /**
     * Dotted version strings; nothing in this class compares against them, so any feature gating
     * based on them happens in callers.
     */
    public static final String FIRMWARE_VERSION_MINIMAL_OFFLINE_LOGS = "3.1.0";
    public static final String FIRMWARE_VERSION_MINIMAL_LOCK_TAPS = "2.3.0";
    public static final String FIRMWARE_VERSION_MINIMAL_STEP_COUNT = "1.0.18";

    /**
     * Written into mFirmwareVersion by the no-argument initGlasses until firmwareVersionReceived
     * overwrites it with the value the device reports.
     */
    public static final String FIRMWARE_REVISION_DEFAULT = "0.0";
    public static final String SERIAL_NUMBER_DEFAULT = "";

    private static final String TAG = "Glasses";

    /**
     * Only TRIP_STOPPED is set here, by initGlasses; the two transitional states and TRIP_STARTED
     * arrive only through setTripState.
     */
    public enum TripState
    {
        TRIP_STOPPED, /* No trip. */
        TRIP_STOPPING,
        TRIP_STARTING,
        TRIP_STARTED, /* Trip is already running. */
    }

    public enum BatteryPowerState
    {
        CHARGING,
        DISCHARGING;
    }

    /**
     * Sub-state meant to be read together with TRIP_STARTED; initGlasses resets it to TRIP_RUNNING
     * whatever mTripState is.
     */
    public enum TripStartedState
    {
        TRIP_RUNNING, /* TRIP STARTED. */
        TRIP_CALIBRATION, /* CALIBRATION IN PROGRESS. */
        TRIP_BAD_QUALITY_SIGNAL;    /* BAD QUALITY SIGNAL / SENSORS...  */
    }

    private TripState     mTripState;
    private TripStartedState mTripStartedState;
    private BatteryPowerState mBatteryPowerState;

    private String        mName;
    private boolean       mConnected = false;
    /**
     * These three flags become true from connection handlers, and all three are cleared together
     * when a DISCONNECTED state (0) arrives.
     */
    private AtomicBoolean mBonded    = new AtomicBoolean(false);
    private AtomicBoolean mDeviceReadyEventReceived = new AtomicBoolean(false);
    private AtomicBoolean mReadyForUser              = new AtomicBoolean(false);
    private String        mSerialNumber;
    private String        mActivationDate;
    private String        mFirmwareVersion;
    private String        mHardwareVersion;
    private int           mAmbientTemperature = 0;
    private long          mAmbientLight = 0;
    private int           mAmbientPressure = 0;
    private int           mAmbientHumidity = 0;
    private int           mBatteryTemperature = 0;
    /**
     * -1 marks "no reading yet"; setBatteryLevel uses it to detect the first real value after
     * construction or after initGlasses.
     */
    private int           mBatteryLevel = -1;
    private int           mPedometerValue = 0;
    private String        mMacAdress;
    private long          mPurchaseDate;
    private String        mRetailer;
    private long          mUpdateDate;
    private int           mRiskLevel;
    private String        mTotalDrivingTime;
    private long          mWearingTime;
    private long          mRestTime;
    /**
     * Set by setUserForceDisconnection or by error code 19, and cleared only when a CONNECTING
     * state (2) is received.
     */
    private boolean mForceDisconnection;

    /**
     * Lazily created shared instance; objects built with the public constructor are separate from
     * it and are never returned by getInstance.
     */
    private static Glasses sInstance = null;

    private Glasses()
    {
        this.initGlasses();
    }

    public Glasses(String serialNumber, String activationDate, String firmwareVersion, String hardwareVersion, String macAdress,
                   long purchaseDate, String retailer, long updateDate)
    {
        this.initGlasses(serialNumber,activationDate,
        firmwareVersion, hardwareVersion, macAdress,
        purchaseDate, retailer, updateDate);
    }


    /**
     * Creates the instance on the first call, or on the first call after onDestroy, and returns
     * the same object on every later call.
     */
    public static Glasses getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new Glasses();
        }

        return sInstance;
    }

    /**
     * Resets to defaults: empty serial, "0.0" firmware and hardware, and zero dates.
     */
    public void initGlasses()
    {
        this.initGlasses(SERIAL_NUMBER_DEFAULT, "", FIRMWARE_REVISION_DEFAULT,
                "0.0", "", 0, "",0);
    }

    /**
     * Resets trip, power and sensor state along with the identity fields. It leaves mName, the
     * three AtomicBoolean flags, mForceDisconnection and mBatteryTemperature untouched. Sensors
     * that use -1 and the battery level go back to "unknown", so the next battery reading fires
     * the initiated notification again.
     */
    private void initGlasses(String serialNumber, String activationDate, String firmwareVersion,
                             String hardwareVersion, String macAdress, long purchaseDate, String retailer, long updateDate)
    {
        Logger.d(TAG,"initGlasses()");
        mConnected = false;
        mTripState = TripState.TRIP_STOPPED;
        mTripStartedState = TripStartedState.TRIP_RUNNING;
        mBatteryPowerState = BatteryPowerState.DISCHARGING;
        mSerialNumber = serialNumber;
        mFirmwareVersion = firmwareVersion;
        mActivationDate = activationDate;
        mHardwareVersion = hardwareVersion;
        mMacAdress = macAdress;
        mPurchaseDate = purchaseDate;
        mRetailer = retailer;
        mUpdateDate = updateDate;
        mRiskLevel = 1;
        mTotalDrivingTime = "";
        mAmbientTemperature = -1;
        mAmbientLight = 227;
        mAmbientHumidity = -1;
        mAmbientPressure = -1;
        mBatteryLevel = -1;
        mPedometerValue = 0;
        mWearingTime = 0;
        mRestTime = 0;
    }


    public TripState getTripState()
    {
        return mTripState;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public void setTripState(TripState tripState)
    {
        mTripState = tripState;
    }

    public TripStartedState getTripStartedState()
    {
        return mTripStartedState;
    }

    public void setTripStartedState(TripStartedState tripStartedState)
    {
        mTripStartedState = tripStartedState;
    }

    /**
     * True only when the connection flag is set and the inherited service check also passes;
     * isConnected looks at the flag alone.
     */
    public boolean isConnectedAndReady()
    {
        return (mConnected && ellcieServiceIsRunning());
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    @Override
    public boolean isBonded()
    {
        Logger.d(TAG,"isBonded: " + mBonded);
        return mBonded.get();
    }

    public boolean deviceReadyEventReceived()
    {
        return mDeviceReadyEventReceived.get();
    }

    public void setConnected(boolean connected)
    {
        mConnected = connected;
    }

    public String getSerialNumber()
    {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        Logger.d(TAG,"setSerialNumber()");
        Logger.d(TAG,"setSerialNumber: serial number is: " + serialNumber);
        mSerialNumber = serialNumber;
    }

    public int getAmbientHumidity()
    {
        return mAmbientHumidity;
    }

    public void setAmbientHumidity(int ambientHumidity)
    {
        this.mAmbientHumidity = ambientHumidity;
    }

    public String getActivationDate()
    {
        return mActivationDate;
    }

    public void setActivationDate(String activationDate)
    {
        mActivationDate = activationDate;
    }

    public String getFirmwareVersion()
    {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        Logger.d(TAG,"setFirmwareVersion()");
        Logger.d(TAG,"setFirmwareVersion: firmware version is: " + firmwareVersion);
        mFirmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion()
    {
        return mHardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion)
    {
        Logger.d(TAG,"setHardwareVersion()");
        Logger.d(TAG,"setHardwareVersion: hardware version is: " + hardwareVersion);
        mHardwareVersion = hardwareVersion;
    }

    public int getAmbientTemperature()
    {
        return mAmbientTemperature;
    }

    public void setAmbientTemperature(int ambientTemperature)
    {
        mAmbientTemperature = ambientTemperature;
    }

    public long getAmbientLight()
    {
        return mAmbientLight;
    }

    public void setAmbientLight(long ambientLight)
    {
        this.mAmbientLight = ambientLight;
    }

    public int getAmbientPressure()
    {
        return mAmbientPressure;
    }

    public void setAmbientPressure(int ambientPressure)
    {
        mAmbientPressure = ambientPressure;
    }

    public int getBatteryTemperature()
    {
        return mBatteryTemperature;
    }

    public void setBatteryTemperature(int batteryTemperature)
    {
        mBatteryTemperature = batteryTemperature;
    }

    public int getPedometerCount()
    {
        return mPedometerValue;
    }

    public void setPedometerCount(int pedometerValue)
    {
        mPedometerValue = pedometerValue;
    }

    public String getMacAdress()
    {
        return mMacAdress;
    }

    public void setMacAdress(String macAdress)
    {
        Logger.d(TAG,"setMacAddress()");
        Logger.d(TAG,"setMacAddress: macAddress: " + macAdress);
        mMacAdress = macAdress;
    }

    public long getPurchaseDate()
    {
        return mPurchaseDate;
    }

    public void setPurchaseDate(long purchaseDate)
    {
        mPurchaseDate = purchaseDate;
    }

    public String getRetailer()
    {
        return mRetailer;
    }

    public void setRetailer(String retailer)
    {
        mRetailer = retailer;
    }

    public long getUpdateDate()
    {
        return mUpdateDate;
    }

    public void setUpdateDate(long updateDate)
    {
        mUpdateDate = updateDate;
    }

    public int getRiskLevel()
    {
        return mRiskLevel;
    }

    public void setRiskLevel(int riskLevel)
    {
        mRiskLevel = riskLevel;
    }

    public String getTotalDrivingTime()
    {
        return mTotalDrivingTime;
    }

    public void setTotalDrivingTime(String totalDrivingTime)
    {
        mTotalDrivingTime = totalDrivingTime;
    }

    public int getBatteryLevel()
    {
        return mBatteryLevel;
    }

    /**
     * The old value is captured before it is overwritten so the first real reading can be
     * detected. For example, -1 then 80 fires onBatteryValueInitiated to subscribers and to this
     * object, while 80 then 75 fires nothing. A later write of -1 followed by any value fires it
     * again.
     */
    public void setBatteryLevel(int batteryLevel)
    {
        int old = mBatteryLevel;
        mBatteryLevel = batteryLevel;

        if(old == -1 )
        {
            notifySubscribers(IEllcieEventSubscriber::onBatteryValueInitiated);
            this.onBatteryValueInitiated();
        }
    }

    /**
     * mBatteryPowerState is never null because both constructors run initGlasses, which sets
     * DISCHARGING.
     */
    public boolean isCharging()
    {
        return mBatteryPowerState.equals(BatteryPowerState.CHARGING);
    }

    public long getWearingTime()
    {
        return mWearingTime;
    }

    public void setWearingTime(long wearingTime)
    {
        mWearingTime = wearingTime;
    }

    public long getRestTime()
    {
        return mRestTime;
    }

    public void setRestTime(long restTime)
    {
        this.mRestTime = restTime;
    }

    /**
     * There is no matching clear method; the flag is reset only by a CONNECTING connection state.
     */
    public void setUserForceDisconnection()
    {
        mForceDisconnection = true;
    }

    public boolean isUserForceDisconnection()
    {
        Logger.d(TAG,"isUserForceDisconnection()");
        Logger.d(TAG, "isUserForceDisconnection ?: " + mForceDisconnection);
        return mForceDisconnection;
    }

    @Override
    protected void onSilentModeReceived(Intent bleIntent)
    {
        notifySubscribers(subscriber -> subscriber.onSilentModeReceived(bleIntent));
    }

    /**
     * The flags are set before getTripStatus, the EventBus post and the subscriber calls, so
     * anything they trigger already sees the glasses as connected and ready for the user.
     */
    @Override
    protected void onGlassesReadyForUser(Intent bleIntent)
    {
        Logger.d(TAG,"onGlassesReadyForUser()");
        this.mConnected = true;
        mReadyForUser.set(true);
        getTripStatus();
        EventBus.getDefault().post(new ConnectionStatusMessageEvent());
        notifySubscribers(IEllcieEventSubscriber::onGlassesReadyForUser);

    }
    public boolean isReadyForUser()
    {
        return mReadyForUser.get();
    }

    @Override
    protected void onWarningReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onWarningReceived()");
        notifySubscribers(subscriber -> subscriber.onWarning(bleIntent));
    }

    @Override
    protected void onShutdownInitiated(Intent bleIntent)
    {
        Logger.d(TAG,"onShutdownInitiated()");
        notifySubscribers(subscriber -> subscriber.onShutdownInitiated(bleIntent));
    }

    @Override
    protected void errorConnectionEreceived(Intent bleIntent)
    {
        Logger.d(TAG,"errorConnectionEreceived()");
        notifySubscribers(subscriber -> subscriber.onConnectionError(bleIntent));
    }

    /**
     * Subscribers always receive the intent, whatever the error code.
     */
    @Override
    protected void errorReceived(Intent bleIntent)
    {
        Logger.d(TAG,"errorReceived()");

        bleIntent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE");

        // A missing code defaults to 0. The cast keeps only the low eight bits before the
        // comparison below.
        byte error = (byte)bleIntent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE",0);

        // Error code 19 is treated as a forced disconnection
        if(error==19)
            mForceDisconnection = true;

        notifySubscribers(subscriber -> subscriber.onError(bleIntent));
    }

    /**
     * The intent value overwrites the -1 sentinel; a missing extra stores 0.
     */
    @Override
    protected void onAmbientTemperatureReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onAmbientTemperatureReceived()");
        int temperature = bleIntent.getIntExtra("VALUE", 0);

        mAmbientTemperature = temperature;
        Logger.i(LogEnum.I2209,TAG,mAmbientTemperature);
        notifySubscribers(subscriber -> subscriber.onAmbientTemperature(bleIntent));
    }

    /**
     * Like the other sensor handlers, this caches the value before notifying, so subscribers
     * reading the getter see the new value; a missing extra stores 0.
     */
    @Override
    protected void onAmbientHumidityReceived(Intent bleIntent)
    {
        int humidity = bleIntent.getIntExtra("VALUE", 0);

        mAmbientHumidity = humidity;

        Logger.d(TAG,"onAmbientHumidityReceived()");
        notifySubscribers(subscriber -> subscriber.onAmbientHumidity(bleIntent));
    }

    @Override
    protected void onAmbientPressureReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onAmbientPressureReceived()");
        int ambientPressure = bleIntent.getIntExtra("VALUE", 0);
        mAmbientPressure = ambientPressure;
        notifySubscribers(subscriber -> subscriber.onAmbientPressure(bleIntent));
    }

    /**
     * Read as a long, matching the long type of mAmbientLight; a missing extra stores 0.
     */
    @Override
    protected void onAmbientLightReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onAmbientLightReceived()");
        long ambientlLight = bleIntent.getLongExtra("VALUE", 0);
        mAmbientLight = ambientlLight;
        notifySubscribers(subscriber -> subscriber.onAmbientLightReceived(bleIntent));
    }

    @Override
    protected void onBatteryTemperatureReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onBatteryTemperatureReceived()");
        int temperature = bleIntent.getIntExtra("VALUE", 0);
        mBatteryTemperature = temperature;
        notifySubscribers(subscriber -> subscriber.onBatteryTemperatureReceived(bleIntent));
    }

    @Override
    protected void onFindMyPhoneReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onFindMyPhoneReceived()");
        notifySubscribers(subscriber -> subscriber.onFindMyPhoneReceived(bleIntent));
    }

    /**
     * Stores the step count carried by the intent; a missing extra resets the count to 0.
     */
    @Override
    protected void onPedometerValueReceived(Intent bleIntent)
    {
        Logger.d(TAG,"onPedometerValueReceived()");
        int pedometerValue = bleIntent.getIntExtra("VALUE", 0);
        mPedometerValue = pedometerValue;
        Logger.d(TAG,"onPedometerValueReceived: pedometer value: " + mPedometerValue);
        notifySubscribers(subscriber -> subscriber.onPedometerValueReceived(bleIntent));
    }

    @Override
    protected void onEllcieAppHaveToBeKilled(Intent bleIntent)
    {
        Logger.d(TAG,"onEllcieAppHaveToBeKilled:");
        notifySubscribers(subscriber -> subscriber.onEllcieAppHaveToBeKilled());
    }

    /**
     * Subscribers are notified on every call. Bond states other than the three below leave mBonded
     * unchanged.
     */
    @Override
    protected void bondStateReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"bondStateReceived()");
        // A missing bond-state extra defaults to BOND_BONDED, so the glasses are then treated as
        // bonded.
        final int bondState = bleIntent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_BONDED);
        switch (bondState)
        {
            case BluetoothDevice.BOND_BONDED:
            {
                mBonded.set(true);
                Logger.i(LogEnum.I2008,TAG);
                // Only the bonded case posts a connection-status event; the bonding and none cases
                // change the flag without posting.
                EventBus.getDefault().post(new ConnectionStatusMessageEvent());
                break;
            }
            case BluetoothDevice.BOND_BONDING:
            {
                mBonded.set(false);
                break;
            }
            case BluetoothDevice.BOND_NONE:
            {
                mBonded.set(false);
                Logger.e(LogEnum.I2014,TAG);
                break;
            }
        }
        notifySubscribers(subscriber -> subscriber.onBondState(bleIntent));
    }

    /**
     * Sets mConnected as well as the ready flag, so a device-ready event alone makes isConnected
     * true.
     */
    @Override
    protected void deviceReadyReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"deviceReadyReceived()");
        mConnected = true;
        mDeviceReadyEventReceived.set(true);
        Logger.d(TAG,"deviceReadyReceived: " + mConnected);
        notifySubscribers(subscriber -> subscriber.onDeviceReady(bleIntent));
    }

    @Override
    protected void connectionStateReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"connectionStateReceived()");
        // 0: disconnected, 1: connected, 2: connecting, 3: disconnecting
        final int state = bleIntent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1);
        switch (state)
        {
            case 2:
            {
                Logger.d(TAG,"connectionStateReceived: CONNECTING");
                // A new connection attempt is the only place where a forced-disconnection flag is
                // cleared, so the next drop is not reported as forced.
                mForceDisconnection = false;
                mConnected = false;
                break;
            }
            case 1:
            {
                Logger.d(TAG,"connectionStateReceived: CONNECTED");
                mConnected = true;
                break;
            }
            case 0:
            {
                Logger.d(TAG,"connectionStateReceived: DISCONNECTED");
                // Only a full disconnect clears bonding and both readiness flags; DISCONNECTING
                // (3) only clears mConnected, and mForceDisconnection survives so callers can
                // still tell a forced drop apart.
                mConnected = false;
                mBonded.set(false);
                mReadyForUser.set(false);
                mDeviceReadyEventReceived.set(false);
                break;
            }
            case 3:
            {
                Logger.d(TAG,"connectionStateReceived: DISCONNECTING");
                mConnected = false;
                break;
            }
        }
        // Posted for every state value, including unknown ones that change no flags.
        EventBus.getDefault().post(new ConnectionStatusMessageEvent());
        notifySubscribers(subscriber -> subscriber.onConnectionState(bleIntent));
    }

    @Override
    protected void firmwareVersionReceived(final Intent bleIntent)
    {

        // Stored as received; a missing extra would leave mFirmwareVersion null instead of the
        // "0.0" default.
        String firmwareRevision = bleIntent.getStringExtra("FIRMWARE_VERSION");

        Logger.d(TAG,"firmwareVersionReceived received : " + firmwareRevision);

        mFirmwareVersion = firmwareRevision;

        Logger.d(TAG,"firmwareVersionReceived()");
        notifySubscribers(subscriber -> subscriber.onFirmwareRevision(bleIntent));
    }

    /**
     * Only forwards the intent; mRiskLevel changes only through setRiskLevel.
     */
    @Override
    protected void riskLevelReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"riskLevelReceived()");
        notifySubscribers(subscriber -> subscriber.onRiskLevel(bleIntent));
    }


    @Override
    protected void batteryLevelReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"batteryLevelReceived()");
        // A missing extra passes 0, which still counts as the first reading if the level was -1.
        // The level is stored before onBatteryLevel, so subscribers see the new value.
        setBatteryLevel(bleIntent.getIntExtra("BATTERY_LEVEL",0));
        notifySubscribers(subscriber -> subscriber.onBatteryLevel(bleIntent));
    }

    @Override
    protected void onBatteryPowerStateReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"onBatteryPowerStateReceived()");

        // A missing extra defaults to 0, which matches neither value below and leaves the power
        // state unchanged.
        Byte batteryPowerStatus = bleIntent.getByteExtra("BATTERY_POWER_STATE", (byte) 0);

        Logger.d(TAG,"onBatteryPowerStateReceived: status:" + Integer.toBinaryString(batteryPowerStatus));

        // 110: discharging, 123: charging; other values are ignored
        if(batteryPowerStatus == 110)
        {
            mBatteryPowerState = BatteryPowerState.DISCHARGING;
            notifySubscribers(subscriber -> subscriber.onBatteryPowerStateReceived(false));
        }else if(batteryPowerStatus == 123)
        {
            mBatteryPowerState = BatteryPowerState.CHARGING;
            notifySubscribers(subscriber -> subscriber.onBatteryPowerStateReceived(true));
        }
    }

    @Override
    protected void otaFirebaseReceived(final Intent bleIntent)
    {
        Logger.d(TAG,"otaFirebaseReceived()");
        notifySubscribers(subscriber -> subscriber.onOtaFirebase(bleIntent));
    }

    /**
     * Cleans the reported serial before caching it, but subscribers still receive the raw intent
     * and not the cleaned value. The extra must be present, because a null string would make
     * matcher throw a NullPointerException.
     */
    @Override
    protected void serialNumberReceived(final Intent bleIntent)
    {
        String serialNumber = bleIntent.getStringExtra("SERIAL_NUMBER");
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9]+$");
        Matcher matcher = pattern.matcher(serialNumber);
        // For example, "AB12" is kept as is. "AB-12" or an empty string fails the
        // letters-and-digits pattern and is replaced with "abc". A valid 20-character serial is
        // cut to its first 16 characters.
        if (!matcher.matches())
        {
            Logger.e(LogEnum.E2002,TAG);
            serialNumber = "abc";
        }
        else if (serialNumber.length() > 16)
        {
            serialNumber = serialNumber.substring(0,16);
        }
        mSerialNumber = serialNumber;

        notifySubscribers(subscriber -> subscriber.onSerialNumber(bleIntent));
    }

    /**
     * Only clears the static reference; callers that already hold the old instance keep using it,
     * and the next getInstance builds a fresh default one.
     */
    public void onDestroy()
    {
        sInstance = null;
    }
}
