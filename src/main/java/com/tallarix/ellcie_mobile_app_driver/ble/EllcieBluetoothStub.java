/*
 * Bridges the app to a background Bluetooth service for the glasses, or in TEST mode fakes that
 * service by calling its own event handlers directly. In NORMAL mode startService starts and binds
 * the service, the bound binder is kept in mEllcieDevice, and each command method forwards to it
 * only while it is non-null. Replies come back as local broadcasts: the receiver sorts them by
 * action into abstract handlers that subclasses implement, and a few go to private trip-status
 * handlers that fan out to the subscriber queue. Every public command first checks mMode, so
 * changing the mode between startService and stopService changes which path later calls take.
 */
package com.tallarix.ellcie_mobile_app_driver.ble;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieOtaFinishCallback;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieOtaProgressCallback;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieInterface;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the abstract per-event handlers; this base class owns service lifecycle,
 * receiver registration, subscriber fan-out and the TEST-mode simulation that feeds those same
 * handlers.
 */
public abstract class EllcieBluetoothStub implements EllcieInterface
{
    private static final String TAG = "EllcieBluetoothStub";

    /**
     * Its bound flag is the only record of whether bindService succeeded, and startService and
     * unBindService both read it before acting.
     */
    private ExtendedServiceConnection serviceConnection = new ExtendedServiceConnection();
    /**
     * Guards the local receiver so it is registered at most once and unregistered only if
     * registered; compareAndSet makes each transition happen only once even if called twice.
     */
    private AtomicBoolean mRegistrationState;

    /**
     * Binder of the running service, set in onServiceConnected and cleared on disconnect or
     * unbind; every NORMAL-mode command is a no-op while it is null.
     */
    private EllcieService.EllcieBinder          mEllcieDevice;

    /**
     * A concurrent queue lets subscribers be added or removed while notifySubscribers iterates,
     * without a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<IEllcieEventSubscriber>           mSubscribers                    ;
    /**
     * Starts as NORMAL; only setMode changes it.
     */
    private Mode                                                    mMode                           ;

    /**
     * Plays the role of the binder in TEST mode: set by startService, cleared by stopService and
     * forceShutdown, and returned by ellcieServiceIsRunning.
     */
    private boolean             mConnectedForTestMode           ;
    /**
     * Last simulated risk value; it carries over between rides because stopping the timer does not
     * reset it.
     */
    private int                 levelRisk                       = 0;
    //Simulated risk level cycling used in test mode during a ride
    private Runnable            mRunnableStoryTrip              = new Runnable()
    {
        @Override
        public void run()
        {
            // Increment then modulo 6 cycles the value through 1, 2, 3, 4, 5, 0, 1...; for example
            // 5 becomes 6 and then 6 % 6 = 0.
            levelRisk++;

            levelRisk = levelRisk % 6;

            // The intent goes straight to the subclass handler rather than being broadcast, so the
            // receiver and the filter are not involved in TEST mode.
            Intent intent = new Intent();
            intent.putExtra("RISK_VALUE", levelRisk);
            riskLevelReceived(intent);

            // Reposting itself makes the tick repeat every 3000 ms until removeCallbacks is called
            // in stopRide, stopService or a new startRide.
            mHandlerTimerStoryTrip.postDelayed(mRunnableStoryTrip, 3000);
        }
    };
    /**
     * Created on the main looper by startRide in TEST mode and nulled by stopRide, so it is null
     * whenever no simulated ride is running.
     */
    private Handler             mHandlerTimerStoryTrip          ;

    /**
     * TEST replaces the service with fixed values and direct handler calls; NORMAL talks to the
     * bound service.
     */
    public enum Mode
    {
        NORMAL  ,
        TEST
    }

    /**
     * Fixed values handed to the handlers in TEST mode, in place of what the glasses would report.
     */
    private static final String FIRMWARE_VERSION_STUB   = "1.0.87778678" ;
    private static final String SERIAL_NUMBER_STUB      = "A123456789ABCDEF";
    private static final int            BATTERY_LEVEL_STUB                  = 0x23;

    /**
     * Only TEMP_LOW_WARNING_STUB is used, by simulateWarning; the bytes are passed through
     * unchanged as WARNING_DATA.
     */
    private static final byte[] TEMP_LOW_WARNING_STUB           = new byte[]{(byte) 0xF0, 0x01};
    private static final byte[] TEMP_HIGH_WARNING_STUB          = new byte[]{(byte) 0xF0, 0x02};
    private static final byte[] TEMP_LOW_CHARGE_DISABLE_STUB    = new byte[]{(byte) 0xF0, 0x03};
    private static final byte[] TEMP_HIGH_CHARGE_DISABLE_STUB   = new byte[]{(byte) 0xF0, 0x04};

    /**
     * True only between getTripStatus sending a request and the next trip-status reply or change;
     * it decides whether a received status reaches subscribers.
     */
    private Boolean             mPendingCommandGetTripStatus;

    /**
     * Protected, so instances exist only through subclasses; each starts in NORMAL mode with no
     * subscribers, no receiver and no binding.
     */
    protected EllcieBluetoothStub()
    {
        Logger.d(TAG, "EllcieBluetoothStub()");

        mRegistrationState  = new AtomicBoolean(false)      ;
        mSubscribers        = new ConcurrentLinkedQueue<>() ;
        mMode               = Mode.NORMAL                   ;

        mConnectedForTestMode       = false ;
        mPendingCommandGetTripStatus = false ;
    }

    /** Broadcast receiver **/
    //============================================================
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only actions added in setIntentFilter reach this receiver, so adding a case here
            // also needs a matching addAction there; an action with no case is ignored.
            String action = intent.getAction();
            switch (action) {
                case "BROADCAST_OTA_FIREBASE":
                    otaFirebaseReceived(intent);
                    break;
                case "BROADCAST_ERROR_CONNECTION":
                    errorConnectionEreceived(intent);
                    break;
                case "BROADCAST_BATTERY_LEVEL":
                    Logger.d(TAG, "BROADCAST_BATTERY_LEVEL");
                    batteryLevelReceived(intent);
                    break;
                case "BROADCAST_BATTERY_POWER_STATE":
                    Logger.d(TAG, "BROADCAST_BATTERY_POWER_STATE");
                    onBatteryPowerStateReceived(intent);
                    break;
                case "BROADSCAST_RISK_LEVEL":
                    Logger.d(TAG, "RISK LEVEL RECEIVED");
                    riskLevelReceived(intent);
                    break;
                case "BROADCAST_SERIAL_NUMBER":
                    serialNumberReceived(intent);
                    break;
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE":
                    connectionStateReceived(intent);
                    break;
                case "BROADCAST_DEVICE_READY":
                    deviceReadyReceived(intent);
                    break;
                case "BROADCAST_FIRMWARE_VERSION":
                    firmwareVersionReceived(intent);
                    break;
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE":
                    bondStateReceived(intent);
                    break;
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR":
                    errorReceived(intent);
                    break;
                // These two trip actions are handled here rather than by the subclass, because
                // they depend on mPendingCommandGetTripStatus.
                case "BROADCAST_TRIP_STATUS_RECEIVED":
                    tripStatusReceived(intent);
                    break;
                case "BROADCAST_TRIP_STATUS_CHANGED":
                    tripStatusChanged(intent);
                    break;
                case "BROADCAST_AMBIENT_TEMPERATURE":
                    onAmbientTemperatureReceived(intent);
                    break;
                case "BROADCAST_AMBIENT_HUMIDITY":
                    onAmbientHumidityReceived(intent);
                    break;
                case "BROADCAST_WARNING":
                    onWarningReceived(intent);
                    break;
                case "BROADCAST_SHUTDOWN_INITIATED":
                    onShutdownInitiated(intent);
                    break;
                case "BROADCAST_AMBIENT_PRESSURE":
                    onAmbientPressureReceived(intent);
                    break;
                case "BROADCAST_AMBIENT_LIGHT":
                    onAmbientLightReceived(intent);
                    break;
                case "BROADCAST_BATTERY_TEMPERATURE":
                    onBatteryTemperatureReceived(intent);
                    break;
                case "BROADCAST_FIND_MY_PHONE":
                    onFindMyPhoneReceived(intent);
                    break;
                case "BROADCAST_PEDOMETER_VALUE":
                    onPedometerValueReceived(intent);
                    break;
                case "BROADCAST_SILENT_MODE":
                    onSilentModeReceived(intent);
                    break;
                case "BROADCAST_READY_FOR_USER":
                    onGlassesReadyForUser(intent);
                    break;
                case "BROADCAST_KILL_ACTION":
                    onEllcieAppHaveToBeKilled(intent);
                    break;
            }
        }
    } ;

    /**
     * Every command method branches on this, so it decides per call whether the service or the
     * simulation is used.
     */
    public boolean isModeTest()
    {
        return mMode.equals(Mode.TEST);
    }

    /**
     * Only swaps the flag; it does not start, stop, bind or unbind anything, so a switch while
     * connected leaves the binding in place.
     */
    public void setMode(Mode mode)
    {
        mMode = mode;
    }

    /**
     * Called by startService just before binding in NORMAL mode; a second call while already
     * registered does nothing.
     */
    public void registerReceiver(Context context)
    {
        Logger.d(TAG, "registerReceiver()");
        if (mRegistrationState.compareAndSet(false, true))
        {
            // LocalBroadcastManager only delivers broadcasts sent within this app process, and it
            // delivers them on the main thread.
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, setIntentFilter());
        }
    }

    /**
     * Pairs with registerReceiver; calling it when nothing is registered does nothing.
     */
    public void unregisterReceived(Context context)
    {
        Logger.d(TAG, "unregisterReceived()");
        if (mRegistrationState.compareAndSet(true, false))
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Skipped in TEST mode and while no binder is held.
     */
    public void onBatteryValueInitiated()
    {
        if (!isModeTest() && mEllcieDevice != null)
        {
            mEllcieDevice.onBatteryValueInitiated();
        }
    }

    //Clears the subscriber list
    public void reset(Context context)
    {
        // Subscribers are dropped, but mode, receiver registration and the service binding stay as
        // they are.
        Logger.d(TAG, "reset()");
        if (mSubscribers == null)
        {
            mSubscribers = new ConcurrentLinkedQueue<>();
        }
        else
        {
            mSubscribers.clear();
        }
    }
    //Specify the filter used to catch specific events
    private static IntentFilter setIntentFilter()
    {
        // Built fresh on each registration; the actions must match the switch cases in the
        // receiver one for one.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        intentFilter.addAction("BROADCAST_ERROR_CONNECTION");
        intentFilter.addAction("BROADSCAST_RISK_LEVEL");
        intentFilter.addAction("BROADCAST_OTA_FIREBASE");
        intentFilter.addAction("BROADCAST_DEVICE_READY");
        intentFilter.addAction("BROADCAST_BATTERY_LEVEL");
        intentFilter.addAction("BROADCAST_BATTERY_POWER_STATE");
        intentFilter.addAction("BROADCAST_SERIAL_NUMBER");
        intentFilter.addAction("BROADCAST_FIRMWARE_VERSION");
        intentFilter.addAction("BROADCAST_TRIP_STATUS_RECEIVED");
        intentFilter.addAction("BROADCAST_TRIP_STATUS_CHANGED");
        intentFilter.addAction("BROADCAST_AMBIENT_TEMPERATURE");
        intentFilter.addAction("BROADCAST_AMBIENT_HUMIDITY");
        intentFilter.addAction("BROADCAST_AMBIENT_PRESSURE");
        intentFilter.addAction("BROADCAST_AMBIENT_LIGHT");
        intentFilter.addAction("BROADCAST_BATTERY_TEMPERATURE");
        intentFilter.addAction("BROADCAST_PEDOMETER_VALUE");
        intentFilter.addAction("BROADCAST_WARNING");
        intentFilter.addAction("BROADCAST_SHUTDOWN_INITIATED");
        intentFilter.addAction("BROADCAST_FIND_MY_PHONE");
        intentFilter.addAction("BROADCAST_SILENT_MODE");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        intentFilter.addAction("BROADCAST_READY_FOR_USER");
        intentFilter.addAction("BROADCAST_KILL_ACTION");

        return intentFilter;
    }
    /**
     * In NORMAL mode this reports whether a binder is held, not whether the OS is running the
     * service; the service can be running while this is still false before onServiceConnected.
     */
    public boolean ellcieServiceIsRunning()
    {
        if (isModeTest())
        {
            return (mConnectedForTestMode);
        }
        return mEllcieDevice != null;
    }

    /**
     * The contains check keeps a subscriber from being added twice, so it is notified once per
     * event.
     */
    public void addSubscriber(@NonNull IEllcieEventSubscriber subscriber)
    {
        Logger.d(TAG, "addSubscriber()");
        if (!mSubscribers.contains(subscriber))
        {
            mSubscribers.add(subscriber);
        }
    }

    /**
     * Removing an absent subscriber is harmless; the contains check only avoids the remove call.
     */
    public void removeSubscriber(@NonNull IEllcieEventSubscriber subscriber)
    {
        Logger.d(TAG, "removeSubscriber()");
        if (mSubscribers.contains(subscriber))
        {
            mSubscribers.remove(subscriber);
        }
    }

    /**
     * Runs the callback on the caller's thread for each subscriber in insertion order; a
     * subscriber removed mid-loop may or may not still be called.
     */
    protected final void notifySubscribers(EllcieCallbackGetGeneric<IEllcieEventSubscriber> callback)
    {
        Logger.d(TAG, "notifySubscribers()");
        for (IEllcieEventSubscriber eventSubscriber : mSubscribers)
        {
            callback.done(eventSubscriber);
        }
    }


    /**
     * A reply notifies subscribers only if getTripStatus asked for it; unsolicited replies are
     * logged and dropped, and either way the pending flag is cleared.
     */
    private final void tripStatusReceived(Intent intent)
    {
        if (mPendingCommandGetTripStatus)
        {
            Logger.d(TAG, "tripStatusReceived(), notify activity, value : " + Converters.getHexValue(intent.getByteArrayExtra("VALUE")));
            notifySubscribers(input -> input.onTripStatusReceived(intent));
        }
        else
        {
            Logger.d(TAG, "tripStatusReceived(), do nothing, value : " + Converters.getHexValue(intent.getByteArrayExtra("VALUE")));
        }
        mPendingCommandGetTripStatus = false;
    }

    /**
     * Unlike a received status, a change always reaches subscribers, and it also cancels any
     * pending request.
     */
    private final void tripStatusChanged(Intent intent)
    {
        Logger.d(TAG, "tripStatusChanged()");
        mPendingCommandGetTripStatus = false;
        notifySubscribers(input -> input.onTripStatusChanged(intent));
    }

    /**
     * Called from the receiver with real broadcasts in NORMAL mode and directly with synthesized
     * intents in TEST mode, so implementations must accept both kinds of intent.
     */
    protected abstract void deviceReadyReceived            (Intent intent);
    protected abstract void firmwareVersionReceived        (Intent intent);
    protected abstract void bondStateReceived              (Intent intent);
    protected abstract void connectionStateReceived        (Intent intent);
    protected abstract void errorConnectionEreceived       (Intent intent);
    protected abstract void errorReceived                  (Intent intent);
    protected abstract void batteryLevelReceived           (Intent intent);
    protected abstract void serialNumberReceived           (Intent intent);
    protected abstract void riskLevelReceived              (Intent intent);
    protected abstract void otaFirebaseReceived            (Intent intent);
    protected abstract void onWarningReceived              (Intent intent);
    protected abstract void onFindMyPhoneReceived          (Intent intent);
    protected abstract void onSilentModeReceived           (Intent intent);
    protected abstract void onAmbientTemperatureReceived   (Intent intent);
    protected abstract void onAmbientHumidityReceived      (Intent intent);
    protected abstract void onAmbientLightReceived         (Intent intent);
    protected abstract void onAmbientPressureReceived      (Intent intent);
    protected abstract void onBatteryTemperatureReceived   (Intent intent);
    protected abstract void onPedometerValueReceived       (Intent intent);
    protected abstract void onShutdownInitiated            (Intent intent);
    protected abstract void onBatteryPowerStateReceived    (Intent intent);
    protected abstract void onGlassesReadyForUser          (Intent intent);
    protected abstract void onEllcieAppHaveToBeKilled      (Intent intent);



    /**
     * Start ellcie service
     *
     */
    public void startService(Activity activity)
    {
        // Assigned only in the NORMAL branch; the empty-address check and all service handling sit
        // inside that else block.
        final String macAdress;
        Logger.d(TAG, "startService()");
        if (isModeTest())
        {
            // TEST mode starts no service and registers no receiver; it marks itself connected and
            // then reports connection state 1 followed by device ready.
            mConnectedForTestMode = true;
            Intent intent = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
            intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1);
            connectionStateReceived(intent);
            try
            {
                // Blocks the calling thread for 200 ms between the simulated connected state and
                // device ready, so the handlers always see them in that order with a gap.
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            deviceReadyReceived(new Intent());
        }
        else
        {
            // The address comes from the shared Glasses singleton, so it must be set there before
            // this call.
            macAdress = Glasses.getInstance().getMacAdress();
            Logger.d(TAG, "startService: mac Address: " + macAdress);

        // Without an address nothing is started, bound or registered; the error is logged and the
        // call returns.
        if(macAdress == null || macAdress.equals("")) {
            Logger.e(LogEnum.E2003, TAG);
            return;
        }
        final Intent service = new Intent(activity, EllcieService.class);
        Logger.d(TAG, "startService: service already started?: " + serviceIsAlreadyStarted(activity ,  EllcieService.class));
        // Starting only when not already running avoids sending a second start intent to a service
        // that is already up.
        if (!serviceIsAlreadyStarted(activity, EllcieService.class))
        {
            service.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", Glasses.getInstance().getMacAdress());
            // The address is read again from Glasses and passed as an extra, so the service learns
            // which glasses to connect to.
            ContextCompat.startForegroundService(activity, service);
        }
        Logger.d(TAG, "startService: service already binded ?: " + serviceConnection.isServiceBinded);
        // The receiver is registered before binding so that broadcasts sent once the service is
        // bound are not missed.
        if (!serviceConnection.isServiceBinded.get())
        {
            registerReceiver(activity);
            // Flags of 0 do not include BIND_AUTO_CREATE, so the bind only connects to the service
            // already started above and does not create it.
            activity.bindService(service, serviceConnection, 0);
        }

        }
    }

    public void stopService(Activity activity)
    {
        Logger.d(TAG, "stopService()");
        if (isModeTest())
        {
            // In TEST mode stopping means ending the simulated risk timer and clearing the fake
            // connection; the handler itself is kept.
            if (mHandlerTimerStoryTrip != null)
            {
                mHandlerTimerStoryTrip.removeCallbacks(mRunnableStoryTrip);
            }
            mConnectedForTestMode = false;
        }
        else
        {
            // If the service is not running there is nothing to stop, but a binding may remain.
            if(!serviceIsAlreadyStarted(activity , EllcieService.class)) {
                unBindService(activity);
                return;
            }
            // The service is stopped before unbinding, then unBindService drops the receiver and
            // the binder.
            Intent intent = new Intent(activity, EllcieService.class);
            activity.stopService(intent);
            unBindService(activity);
        }
    }

    /**
     * Receives the activity that bound, since unbindService must be called on the context used for
     * bindService.
     */
    public void unBindService(Activity activity) {
        // Nothing is released when the service is not running and nothing is bound or registered.
        if(!serviceIsAlreadyStarted(activity , EllcieService.class) && !serviceConnection.isServiceBinded.get() && !mRegistrationState.get()) {
            return;
        }
        // The receiver is dropped even in TEST mode.
        unregisterReceived(activity);

        // In TEST mode there is no binding, so only the receiver is dropped.
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                if (serviceConnection.isServiceBinded.get())
                {
                    Logger.v(TAG, "UnbindService");
                    // All three conditions are needed: a binder, a live bind flag and NORMAL mode;
                    // afterwards both flag and binder are cleared so a later startService binds
                    // again.
                    activity.unbindService(serviceConnection);
                    serviceConnection.isServiceBinded.set(false);
                    mEllcieDevice = null;
                }
            }
        }
    }

    /**
     * Only forwards; any resulting state arrives later as a connection-state broadcast.
     */
    @Override
    public void checkConnectionState()
    {
        Logger.d(TAG, "checkConnectionState()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.checkConnectionState();
            }
        }
    }

    /**
     * Nothing happens unless reconnect is true; then each bonded device whose address equals
     * bleAddress exactly is processed.
     */
    public void removeBond(String bleAddress, boolean reconnect)
    {
        Logger.d(TAG, "removeBond()");
        if(reconnect) {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                Logger.d(TAG, "removeBond: device bonded ble: " + device.getAddress());
                if (device.getAddress().equals(bleAddress)) {
                    Logger.d(TAG, "removeBond: ble address found" + bleAddress);
                    try {
                        // Both calls go through reflection on the device object; any exception
                        // from them is printed and the loop goes on to the next bonded device.
                        device.getClass().getMethod("refresh", (Class[]) null).invoke(device, (Object[]) null);
                        device.getClass().getMethod("removeBond", (Class[]) null).invoke(device, (Object[]) null);
                        Logger.d(TAG, "removeBond: unbond done");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Scans running services and matches by fully qualified class name; Integer.MAX_VALUE asks for
     * the whole list.
     */
    private boolean serviceIsAlreadyStarted(Activity activity , Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * In TEST mode or without a binder nothing is sent and the response callback is never called,
     * so callers must not wait on it there.
     */
    @Override
    public void setFullConfig(int buzzerVolume, int buzzerVolumeNotification, int lightIntensity, int lightNotification, EllcieCommandResponse response)
    {
        Logger.d(TAG, "setFullConfig()");
        Logger.d(TAG, "setFullConfig: buzzerVolume: " + buzzerVolume);
        Logger.d(TAG, "setFullConfig: buzzerVolumeNotification: " + buzzerVolumeNotification);
        Logger.d(TAG, "setFullConfig: lightIntensity: " + lightIntensity);
        Logger.d(TAG, "setFullConfig: lightNotification: " + lightNotification);
     if (mEllcieDevice != null && !isModeTest())
        {
            mEllcieDevice.setFullConfig(buzzerVolume, buzzerVolumeNotification, lightIntensity, lightNotification, response);
        }
    }

    /**
     * Unlike most commands, this also requires the binder to report an active connection.
     */
    @Override
    public void notifyGlassesOtaError()
    {
        Logger.d(TAG, "notifyGlassesOtaError()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null && mEllcieDevice.isConnected())
                mEllcieDevice.notifyGlassesOtaError();
        }
    }

    /**
     * None of the three callbacks is called in TEST mode or without a binder.
     */
    @Override
    public void startOta(EllcieCallbackGetBoolean otaStarted, EllcieOtaFinishCallback otaCallback, EllcieOtaProgressCallback progressCallback)
    {
        Logger.d(TAG, "startOta()");
        if (!isModeTest() && mEllcieDevice != null)
        {
            mEllcieDevice.startOta(otaStarted, otaCallback, progressCallback);
        }
    }

    /**
     * TEST mode always reports true; NORMAL mode reports false until a binder is held.
     */
    @Override
    public boolean hasRequiredCharacteristics()
    {
        Logger.d(TAG, "hasRequiredCharacteristics()");
        if (isModeTest())
        {
            return true;
        }
        return mEllcieDevice != null && mEllcieDevice.hasRequiredCharacteristics();
    }



    @Override
    public void readBatteryLevel(){

    }


    /**
     * Stub methods for service simulation
     */



    public void simulateWarning()
    {
        Intent intent = new Intent("BROADCAST_WARNING");
        intent.putExtra("WARNING_DATA", TEMP_LOW_WARNING_STUB);
        onWarningReceived(intent);
    }

    /**
     * Passes shutdown cause 2 as a single byte; readGlassesInformations calls it in TEST mode.
     */
    public void simulateShutdown()
    {
        Intent intent = new Intent("BROADCAST_SHUTDOWN_INITIATED");
        intent.putExtra("SHUTDOWN_CAUSE", (byte) 2);
        onShutdownInitiated(intent);
    }

    /**
     * In TEST mode no value is produced, so onSilentModeReceived is never called from here.
     */
    @Override
    public void readSilentModeStatus()
    {
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readSilentModeStatus();
            }
        }
    }


    @Override
    public void bondDevice()
    {
        // Bonding is only requested through the bound service.
        if(!isModeTest()) {
            if(mEllcieDevice != null) {
                mEllcieDevice.bondDevice();
            }
        }
    }

    @Override
    public boolean isBonded()
    {
        // TEST mode and a missing binder both give false, so false does not distinguish "not
        // bonded" from "not connected".
        if ( !isModeTest() ) {
            if ( mEllcieDevice != null ) {
                return mEllcieDevice.isBonded();
            }
        }

        return false;
    }

    @Override
    public void setAlwaysAlert(boolean alwaysAlert)
    {
        // Forwarded only in NORMAL mode with a binder; nothing is simulated.
        if (!isModeTest()) {
            if (mEllcieDevice != null) {
                mEllcieDevice.setAlwaysAlert(alwaysAlert);
            }
        }
    }

    @Override
    public void readAmbiantTemperature()
    {
        Logger.d(TAG, "readAmbiantTemperature()");
        // TEST mode puts a fixed int 23 under VALUE; the service's broadcast may use a different
        // extra type, so handlers reading VALUE should accept the type each path supplies.
        if (isModeTest())
        {
            Intent intent = new Intent();
            intent.setAction("BROADCAST_AMBIENT_TEMPERATURE");
            intent.putExtra("VALUE", 23);
            onAmbientTemperatureReceived(intent);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                Logger.d(TAG, "readAmbiantTemperature: ellcie device ready");
                mEllcieDevice.readAmbiantTemperature();
            }
        }
    }

    @Override
    public void readAmbiantHumidity()
    {
        Logger.d(TAG, "readAmbiantHumidity()");
        // Same pattern as temperature, with a fixed 35.
        if (isModeTest())
        {
            Intent intent = new Intent();
            intent.setAction("BROADCAST_AMBIENT_HUMIDITY");
            intent.putExtra("VALUE", 35);
            onAmbientHumidityReceived(intent);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                Logger.d(TAG, "readAmbiantHumidity: ellcie device ready");
                mEllcieDevice.readAmbiantHumidity();
            }
        }
    }

    @Override
    public void readAmbiantPressure()
    {
        // Same pattern with a fixed 777; the NORMAL branch result arrives later as a
        // BROADCAST_AMBIENT_PRESSURE broadcast.
        if (isModeTest())
        {
            Intent intent = new Intent();
            intent.setAction("BROADCAST_AMBIENT_PRESSURE");
            intent.putExtra("VALUE", 777);
            onAmbientPressureReceived(intent);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                Logger.d(TAG, "readAmbientPressure: ellcie device ready");
                mEllcieDevice.readAmbiantPressure();
            }
        }
    }

    @Override
    public void readGlassesInformations()
    {
        Logger.d(TAG, "readGlassesInformations()");
        // TEST mode delivers in a fixed order: shutdown alert, serial number, battery level, then
        // firmware version, all synchronously on the calling thread.
        if (isModeTest())
        {
            Logger.v(TAG, "Simulate shutdown alert");
            simulateShutdown();
            Intent intentSerialNumber = new Intent("BROADCAST_SERIAL_NUMBER");
            intentSerialNumber.putExtra("SERIAL_NUMBER", SERIAL_NUMBER_STUB);
            Intent intentBatteryLevel = new Intent("BROADCAST_BATTERY_LEVEL");
            intentBatteryLevel.putExtra("BATTERY_LEVEL", BATTERY_LEVEL_STUB);
            Intent intentFirmwareVersion = new Intent("BROADCAST_FIRMWARE_VERSION");
            intentFirmwareVersion.putExtra("FIRMWARE_VERSION", FIRMWARE_VERSION_STUB);

            serialNumberReceived(intentSerialNumber);
            batteryLevelReceived(intentBatteryLevel);
            firmwareVersionReceived(intentFirmwareVersion);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readGlassesInformations();
            }
            else
            {
                // Only this read logs an error when the binder is missing; the other reads stay
                // silent.
                Logger.e(TAG, "readGlassesInformations: impossible to read informations, ellcie device not ready");
            }
        }
    }

    @Override
    public void readBatteryPowerState()
    {
        Logger.d(TAG, "readBatteryPowerState");
        // No TEST-mode value is produced, so onBatteryPowerStateReceived is not called from here
        // in TEST mode.
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readBatteryPowerState();
            }
        }
    }

    @Override
    public void readRiskLevel()
    {
        Logger.d(TAG, "readRiskLevel()");
        // TEST mode returns a fixed risk value of 2, independent of the value the ride timer is
        // cycling.
        if (isModeTest())
        {
            Intent intent = new Intent();
            intent.setAction("BROADSCAST_RISK_LEVEL");
            intent.putExtra("RISK_VALUE", 2);
            riskLevelReceived(intent);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readRiskLevel();
            }
        }
    }

    @Override
    public void setAlarmLuminosity(final int value, EllcieCommandResponse response)
    {
        Logger.d(TAG, "setAlarmLuminosity()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.setAlarmLuminosity(value, response);
            }
        }
    }

    @Override
    public void setAlarmVolume(final int value, EllcieCommandResponse response)
    {
        Logger.d(TAG, "setAlarmVolume()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.setAlarmVolume(value, response);
            }
        }
    }

    @Override
    public void setNotifLuminosity(final int value, EllcieCommandResponse response)
    {
        Logger.d(TAG, "setNotifLuminosity()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.setNotifLuminosity(value, response);
            }
        }
    }

    @Override
    public void switchSelectedGraph(final SensorEnum usedSensor)
    {
        Logger.d(TAG, "switchSelectedGraph()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.switchSelectedGraph(usedSensor);
            }
        }
    }

    @Override
    public void setNotifVolume(final int value, EllcieCommandResponse response)
    {
        Logger.d(TAG, "setNotifVolume()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.setNotifVolume(value, response);
            }
        }
    }

    @Override
    public void enableIncomingCallSmsNotifications(final boolean enable)
    {
        Logger.d(TAG, "enableIncomingCallSmsNotifications()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.enableIncomingCallSmsNotifications(enable);
            }
        }
    }

    @Override
    public void readStepCounterValue()
    {
        Logger.d(TAG, "readStepCounterValue()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readStepCounterValue();
            }
        }
    }

    @Override
    public void enablePedometerNotifications()
    {
        Logger.d(TAG, "enablePedometerNotifications()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.enablePedometerNotifications();
            }
        }
    }

    @Override
    public void disablePedometerNotifications()
    {
        Logger.d(TAG, "disablePedometerNotifications()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.disablePedometerNotifications();
            }
        }
    }

    @Override
    public void muteGlassesWorkAround()
    {
        if (isModeTest())
        {
            return;
        }

        if (mEllcieDevice != null)
            mEllcieDevice.muteGlassesWorkAround();
    }

    @Override
    public void unmuteGlassesWorkAround(int currentAlarmVolume, int currentNotifVolume)
    {
        if(isModeTest())
        {
            return;
        }

        if(mEllcieDevice != null)
            mEllcieDevice.unmuteGlassesWorkAround(currentAlarmVolume, currentNotifVolume);
    }

    /**
     * Same forwarding as setSilentMode(true), but without the info log entry.
     */
    public void muteGlasses()
    {
      if(isModeTest()) {
          return;
      }

      if(mEllcieDevice != null) {
          mEllcieDevice.setSilentMode(true);
      }
    }

    /**
     * Same forwarding as setSilentMode(false), without the log entry.
     */
    public void unmuteGlasses()
    {
        if(isModeTest()) {
            return;
        }

        if(mEllcieDevice != null) {
            mEllcieDevice.setSilentMode(false);
        }
    }

    @Override
    public void startOpticianTest(String userId, EllcieCommandResponse callback)
    {
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.startOpticianTest(userId, callback);
            }
        }
    }

    @Override
    public void stopOpticianTest(EllcieCommandResponse callback)
    {
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.stopOpticianTest(callback);
            }
        }
    }

    @Override
    public void setSilentMode(boolean isSilent){
        // The log entry is written before the mode check, so it appears even when nothing is sent.
        Logger.i(LogEnum.IU008, TAG, String.valueOf(isSilent));
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.setSilentMode(isSilent);
            }
        }
    }

    @Override
    public void streetlabGenerateAlarm(){
        // The timestamp is logged before the mode check, while the mute and unmute variants log it
        // only when a binder is present.
        Logger.i(LogEnum.IU007, TAG, System.currentTimeMillis());
        Logger.d(TAG, "streetlabGenerateAlarm()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.streetlabGenerateAlarm();
            }
        }
    }

    @Override
    public void streetlabUnmuteAlarm() {
        Logger.d(TAG, "streetlabUnmuteAlarm");
        if (!isModeTest())
        {
            if(mEllcieDevice != null)
            {
                Logger.i(LogEnum.IU006, TAG, System.currentTimeMillis());
                mEllcieDevice.streetlabUnmuteAlarm();
            }
        }
    }

    @Override
    public void streetlabMuteAlarm()
    {
        Logger.d(TAG, "streetlabMuteAlarm");
        if(!isModeTest()) {
            if(mEllcieDevice != null)
            {
                Logger.i(LogEnum.IU005, TAG, System.currentTimeMillis());
                mEllcieDevice.streetlabMuteAlarm();
            }
        }
    }



    @Override
    public void makeBipByRiskLevel(int riskLevel)
    {
        Logger.d(TAG, "makeBipRiskLevel");
        if (!isModeTest()) {
            if (mEllcieDevice != null) {
                mEllcieDevice.makeBipByRiskLevel(riskLevel);
            }
        }
    }

    @Override
    public void localizeDevice()
    {
        Logger.d(TAG, "localizeDevice()");
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.localizeDevice();
            }
        }
    }

    @Override
    public void getTripStatus()
    {
        Logger.d(TAG, "getTripStatus()");
        // TEST mode skips the request and calls tripStatusChanged with an empty intent, so
        // subscribers are notified straight away with no VALUE extra.
        if (isModeTest())
        {
            tripStatusChanged(new Intent());
        }
        else
        {
            if (mEllcieDevice != null)
            {
                // The flag is set before the request is sent, so a reply that arrives quickly is
                // still treated as solicited by tripStatusReceived.
                mPendingCommandGetTripStatus = true;
                mEllcieDevice.getTripStatus();
            }
            else
            {
                // Without a binder a reply is synthesized, but the pending flag is false here, so
                // tripStatusReceived only logs it and subscribers are not told.
                Intent intent = new Intent("BROADCAST_TRIP_STATUS_RECEIVED");
                intent.putExtra("VALUE", (byte) -1);
                tripStatusReceived(intent);
            }
        }
    }

    @Override
    public void forceShutdown(EllcieCommandResponse callback)
    {
        Logger.d(TAG, "forceShutdown()");
        // TEST mode reports connection state 0, clears the fake connection, then answers the
        // callback with a single zero byte; without a binder in NORMAL mode the callback is never
        // called.
        if (isModeTest())
        {
            mConnectedForTestMode = false;
            Intent intent = new Intent("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
            intent.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);
            connectionStateReceived(intent);
            callback.onResponseReceived(new byte[]{0});
        }
        else if (mEllcieDevice != null)
        {
            mEllcieDevice.forceShutdown(callback);
        }
    }

    @Override
    public void lockTaps(EllcieCommandResponse callback)
    {
        // TEST mode answers at once with a single zero byte; NORMAL mode forwards only with a
        // binder.
        Logger.d(TAG, "lockTaps()");
        Logger.w(LogEnum.WC001, TAG);
        if(isModeTest()) {
            callback.onResponseReceived(new byte[]{0});
        } else {
            if(mEllcieDevice != null) {
                mEllcieDevice.lockTaps(callback);
            }
        }
    }

    @Override
    public void unlockTaps(EllcieCommandResponse callback)
    {
        Logger.d(TAG, "unlockTaps()");
        Logger.w(LogEnum.WC002, TAG);
        if(isModeTest()) {
            callback.onResponseReceived(new byte[]{0});
        } else {
            // Sent only when the stored firmware version is not lower than the minimum for tap
            // locking; otherwise nothing is sent and the callback is never called.
            if(mEllcieDevice != null && !Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), Glasses.FIRMWARE_VERSION_MINIMAL_LOCK_TAPS)) {
                Logger.d(TAG, "unlockTaps: FW support this command");
                mEllcieDevice.unlockTaps(callback);
            }
        }
    }

    @Override
    public void readFirmwareVersion()
    {
        Logger.d(TAG, "readFirmwareVersion()");
        // TEST mode delivers the fixed firmware string synchronously through the subclass handler.
        if (isModeTest())
        {
            Intent intent = new Intent("BROADCAST_FIRMWARE_VERSION");
            intent.putExtra("FIRMWARE_VERSION", FIRMWARE_VERSION_STUB);
            firmwareVersionReceived(intent);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readFirmwareVersion();
            }
        }
    }

    @Override
    public void readSerialNumber()
    {
        Logger.d(TAG, "readSerialNumber()");
        // TEST mode delivers the fixed serial string synchronously through the subclass handler.
        if (isModeTest())
        {
            Intent intent = new Intent("BROADCAST_SERIAL_NUMBER");
            intent.putExtra("SERIAL_NUMBER", SERIAL_NUMBER_STUB);
            serialNumberReceived(intent);
        }
        else
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.readSerialNumber();
            }
        }
    }

    @Override
    public void startRide(boolean debug, boolean streamingRide, String streamingType, EyeSensorTypeEnum eyeSensorType, String userId, EllcieCommandResponse callback)
    {
        Logger.d(TAG, "startRide()");
        // TEST mode replaces any running simulation timer with a new main-looper handler, so the
        // first risk tick arrives 3 s later and repeated calls never stack timers.
        if (isModeTest())
        {
            if (mHandlerTimerStoryTrip != null)
            {
                mHandlerTimerStoryTrip.removeCallbacks(mRunnableStoryTrip);
            }
            mHandlerTimerStoryTrip = new Handler(Looper.getMainLooper());
            mHandlerTimerStoryTrip.postDelayed(mRunnableStoryTrip, 3000);
            Logger.d(TAG, "startRide: mode test");
            // The callback gets a single zero byte right away, before any risk tick.
            callback.onResponseReceived(new byte[]{0});
        }
        else
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.startRide(debug, streamingRide, streamingType, eyeSensorType, userId, callback);
            }
        }
    }

    @Override
    public void stopRide(boolean debug, boolean streamingRide, EllcieCommandResponse callback)
    {
        Logger.d(TAG, "stopRide()");
        // Cancels and nulls the timer so the next startRide builds a fresh one; the callback then
        // gets a single zero byte.
        if (isModeTest())
        {
            Logger.d(TAG, "stopRide: mode test");
            if (mHandlerTimerStoryTrip != null)
            {
                mHandlerTimerStoryTrip.removeCallbacks(mRunnableStoryTrip);
                mHandlerTimerStoryTrip = null;
            }
            callback.onResponseReceived(new byte[]{0});
        }
        else
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.stopRide(debug, streamingRide, callback);
            }
        }
    }


    @Override
    public void startOpticianStreaming(String testId)
    {
        if (!isModeTest())
        {
            if (mEllcieDevice != null)
            {
                mEllcieDevice.startOpticianStreaming(testId);
            }
        }
    }

    /**
     * Service connection
     */
    //============================================================
    private class ExtendedServiceConnection implements ServiceConnection
    {
        /**
         * This is set by onServiceConnected and cleared by unBindService and onServiceDisconnected.
         */
        private AtomicBoolean isServiceBinded = new AtomicBoolean(false);

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // In TEST mode the binder is ignored, so mEllcieDevice stays null and the bind flag
            // stays false.
            if (!isModeTest())
            {
                Logger.d(TAG, "onServiceConnected()");
                mEllcieDevice = (EllcieService.EllcieBinder) service;
                isServiceBinded.set(true);
                // Its return value is not used here.
                mEllcieDevice.isBonded();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Logger.v(TAG, "CAREFUL, ON SERVICE DISCONNECTED");
            if (!isModeTest())
            {
                Logger.d(TAG, "onServiceDisconnected()");
                isServiceBinded.set(false);
                mEllcieDevice = null;
            }
        }
    }
}
