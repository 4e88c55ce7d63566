/*
 * Sends stored device settings to the glasses and then reads and sets further parameters once both
 * onGlassesReadyForUser and onSerialNumber have been called since the feature started. Steps
 * follow State in declaration order. action() runs the current step, and when a step finishes it
 * posts a FeatureMessageEvent. onMessage, delivered on an EventBus background thread, advances
 * mState through getNextState and calls action() again. The final step notifies the subscribers
 * registered with addOnStopSubscribers and calls stop(). onStopFeature then resets the state, the
 * busy flag, the subscriber list and both readiness flags.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.SettingsController;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SynchronizeGlassesFeature extends Feature {

    //------------------------------------------------------------------------------------------
    // Private Members
    //------------------------------------------------------------------------------------------

    private static final String TAG = "SynchronizeGlassesFeat";

    /**
     * Callbacks run with true when the sequence ends. The list is cleared on stop, so subscribers
     * must register again for each start.
     */
    private List<EllcieCallbackGetBoolean> mSubscribers = new ArrayList<>();

    private static SynchronizeGlassesFeature sInstance;
    /**
     * Readiness flags set by the two callbacks at the end of the class; prepare runs only once
     * both are true.
     */
    private boolean mOnGlassesReadyForUser;
    private boolean mOnSerialNumberCalled;
    /**
     * Claimed by prepare and released only in onStopFeature, so a second prepare while the
     * sequence runs is ignored.
     */
    private AtomicBoolean mBusy = new AtomicBoolean(false);

    /**
     * Order matters: getNextState walks these constants in declaration order, so a new constant
     * becomes a new step at its position.
     */
    private enum State{
        SET_DROWSINESS_ALERT_LED_BUZZER_INTENSITY,
        READ_N_SET_GLASSES_PARAMETERS,
    }

    private State mState;

    //------------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------------


    public static SynchronizeGlassesFeature getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new SynchronizeGlassesFeature();
        }
        sInstance.mActivity = activity;
        return sInstance;
    }

    private SynchronizeGlassesFeature() {
        // Nothing
    }


    //------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------

    public void addOnStopSubscribers(EllcieCallbackGetBoolean callback) {
        // Duplicates, judged by equals, are ignored, so each callback is notified at most once per
        // run.
        if (!mSubscribers.contains(callback)) {
            mSubscribers.add(callback);
        }
    }

    private void notifyAllSubscribers() {
        for(EllcieCallbackGetBoolean subscriber : mSubscribers) {
            subscriber.done(true);
        }
    }

    //------------------------------------------------------------------------------------------
    // Inherited methods
    //------------------------------------------------------------------------------------------

    @Override
    protected void onStartFeature() {
        Logger.d(TAG, "onStartFeature()");
        // Registration lets onMessage receive the step events; onStopFeature unregisters, so
        // events posted after stop are not delivered here.
        EventBus.getDefault().register(this);
        mState = State.SET_DROWSINESS_ALERT_LED_BUZZER_INTENSITY;
    }

    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");
        EventBus.getDefault().unregister(this);
        mState = State.SET_DROWSINESS_ALERT_LED_BUZZER_INTENSITY;
        mBusy.set(false);
        mSubscribers.clear();
        mOnGlassesReadyForUser = false;
        mOnSerialNumberCalled = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sInstance = null;
    }

    private void prepare() {
        Logger.d(TAG, "prepare()");
        if(!mBusy.compareAndSet(false, true)){
            Logger.d(TAG, "prepare: feature is busy");
            return;
        }
        // Every run starts from the first step, whatever state a previous run left behind.
        mState = State.SET_DROWSINESS_ALERT_LED_BUZZER_INTENSITY;
        action();
    }

    private void action() {
        Logger.d(TAG, "action()");
        if(!isStarted()){
            Logger.d(TAG, "action: not started");
            return;
        }
        // Looked up by the current serial number and may be null, in which case the first step
        // sends nothing.
        final DeviceConfiguration deviceConfiguration = ProfileManager.getInstance(mActivity).getDeviceConfiguration(Glasses.getInstance().getSerialNumber());
        boolean silentMode = ProfileManager.getInstance(mActivity).getProfileConfiguration().isSilentMode();
        Glasses glasses = Glasses.getInstance();

        Logger.d(TAG,"action: state: " + mState);
        switch (mState) {
            case SET_DROWSINESS_ALERT_LED_BUZZER_INTENSITY:
                // With no stored configuration nothing is sent and the next step is posted at
                // once.
                if(deviceConfiguration != null) {
                    Glasses.getInstance().setFullConfig(
                            deviceConfiguration.getBuzzerVolume(),
                            deviceConfiguration.getBuzzerVolumeNotification(),
                            deviceConfiguration.getLightIntensity(),
                            deviceConfiguration.getLightNotification(),
                            new EllcieCommandResponse() {
                                @Override
                                public void onResponseReceived(byte[] response) {
                                    Logger.d(TAG, "action: onResponseReceived: response: " + Arrays.toString(response));
                                    // The next step is posted only after the glasses answer the
                                    // configuration command, so the steps never overlap.
                                    nextStep();
                                }
                            });
                } else {
                    nextStep();
                }
                break;
            case READ_N_SET_GLASSES_PARAMETERS:
                Logger.d(TAG,"action: mState: READ_N_SET_GLASSES_PARAMETERS" );
                readAndSetGlassesParameters();
                Logger.i(LogEnum.IS008, TAG);
                // Subscribers are told before stop() clears their list.
                notifyAllSubscribers();
                stop();
                break;
        }
    }

    private void nextStep() {
        // Posting only while started keeps a response that arrives after stop from restarting the
        // sequence.
        if(isStarted()) {
            EventBus.getDefault().post(new FeatureMessageEvent());
        }
    }


    private void readAndSetGlassesParameters(){
        Glasses.getInstance().readSilentModeStatus();
        String profileStatus = ProfileManager.getInstance(mActivity).getProfile().getProfileStatus();
        // Always-alert is written only when the profile status permits it and the firmware is not
        // below the minimum version; otherwise the glasses keep their current setting.
        if (FeaturePermissionLoader.getInstance().isAlwaysAlertAllowed(profileStatus)
                && !Converters.isLowerVersion(Glasses.getInstance().getFirmwareVersion(), SettingsController.ALWAYS_ALERT_MINIMAL_FW_VERSION)){
            boolean always_alert = ProfileManager.getInstance(mActivity).getProfileConfiguration().isAlwaysAlert();
            Glasses.getInstance().setAlwaysAlert(always_alert);
        }
        Glasses.getInstance().readAmbiantTemperature();
        Glasses.getInstance().readAmbiantHumidity();
        Glasses.getInstance().readAmbiantPressure();
        final Configuration configuration = ProfileManager.getInstance(mActivity).getProfile().getConfiguration();
        Logger.d(TAG, "readAndSetGlassesParameters: isEnabledSmsCallNotifications: " + configuration.isEnabledSmsCallNotifications());
        // This method runs on the EventBus async thread, so the notification setting is switched
        // on the activity's UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glasses.getInstance().enableIncomingCallSmsNotifications(configuration.isEnabledSmsCallNotifications());
            }
        });
    }

    //------------------------------------------------------------------------------------------
    // EventBus listener
    //------------------------------------------------------------------------------------------

    @Subscribe(threadMode = ThreadMode.ASYNC)
    @Override
    public void onMessage(FeatureMessageEvent e) {
        State nextState = getNextState();
        mState = nextState;
        // A null state means no step follows the current one. The error is logged and subscribers
        // are notified, but action() is not called, so stop() is not reached on this path.
        if(mState == null){
            Logger.e(LogEnum.E3003, TAG);
            notifyAllSubscribers();
        }
        else {
            action();
        }

    }

    /**
     * Returns the constant after mState, or null when mState is last or not found:
     * SET_DROWSINESS_ALERT_LED_BUZZER_INTENSITY (index 0) gives READ_N_SET_GLASSES_PARAMETERS, and
     * that one (index 1, equal to length - 1) gives null.
     */
    private State getNextState() {
        State[] states = State.values();

        for (int i = 0; i < states.length; i++) {
            if (states[i] == mState) {

                if (i < (states.length - 1)) {
                    return states[i+1];
                }
            }
        }
        return null;
    }

    //------------------------------------------------------------------------------------------
    // Callbacks
    //------------------------------------------------------------------------------------------

    public synchronized void onGlassesReadyForUser() {
        // Both callbacks synchronize on the instance, so whichever arrives second sees the other's
        // flag and calls prepare. Later calls try prepare again, and mBusy blocks them while a run
        // is in progress.
        mOnGlassesReadyForUser = true;
        if(mOnSerialNumberCalled) {
            prepare();
        }
    }

    public synchronized void onSerialNumber() {
        mOnSerialNumberCalled = true;
        if(mOnGlassesReadyForUser) {
            prepare();
        }
    }

}
