/*
 * Drives over-the-air firmware updates of the connected glasses as a singleton feature that reacts
 * to glasses and network events. Serial number, network reconnect and trip status events lead to
 * action(), which checks its preconditions, takes the mBusy flag, asks Firebase for newer firmware
 * when online and then runs internalAction() against the firmware stored in shared preferences.
 * internalAction() either releases mBusy or ends in startOta(): at once, after a 3 s delay, or
 * after the user accepts a dialog. startOta() hands three callbacks to Glasses, and onOtaSuccess()
 * and onOtaFailure() clear or record stored OTA state and show a dialog whose OK button releases
 * mBusy. getInstance(HomeActivity) must run before the no-argument getInstance() can return
 * anything.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.FirmwareOta;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.AskOtaDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.OkDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.OtaInProgressDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.SessionId;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class OtaFeature extends Feature implements OtaFeatureCallbackInterface, IEllcieEventSubscriber, INetworkSubscriber {

    private static final String TAG = "OtaFeature";

    /**
     * Single shared instance, created lazily by getInstance(HomeActivity) and set back to null in
     * onDestroy. Until it is created again, the no-argument getInstance() throws
     * IllegalStateException.
     */
    private static OtaFeature sInstance = null;

    /**
     * How long after a refused prompt an update may start without asking again: 12 * 3600 * 1000 =
     * 43,200,000 ms, that is 12 hours. It fits in an int and is compared with the time stored when
     * the user was notified.
     */
    private static final int OTA_EXTRA_TIME_MS = 12 * 3600 * 1000;

    /**
     * Fallback hardware key passed to Firebase when the product name yields no usable prefix.
     * onStartFeature also uses it for the sync subscription.
     */
    private static final String DEFAULT_HARDWARE_VERSION = "ANTI";

    /**
     * Sentinel meaning the minimal version has not yet been obtained from Firebase. action() does
     * nothing while mMinimalFwVersion equals it.
     */
    private static final String DEFAULT_MINIMAL_FW_VERSION = "0.0.0";

    /**
     * Progress dialog created by startOta() when the glasses are connected and ready. The progress
     * callback only updates it while isAdded() reports true.
     */
    OtaInProgressDialog mOtaInProgressDialog;

    /**
     * Delay before starting ota.
     */
    private static final int DELAY_START_OTA = 3000;

    /**
     * Error code passed to onOtaFailure when Glasses reports that the update could not be started.
     */
    private static final int FAIL_TO_START_OTA = 889;

    public static final int OTA_GLASSES_DISCONNECTED = 890;

    /**
     * isEnoughBattery() needs a level strictly above this value. A reported level of 0 blocks the
     * update, and a level of 1 allows it.
     */
    private static final int OTA_BATTERY_THRESHOLD_PERCENT = 0;

    /**
     * Set true at the start of startOta(). It goes back to false in the start-failure or
     * completion callback, or in onStopFeature, which first uses it to tell the glasses that an
     * update was interrupted.
     */
    private boolean mOtaStarted;

    /**
     * Serial number of glasses paired for the first time. While it matches the connected glasses,
     * internalAction starts the update without asking. It is reset after success, after failure
     * and on stop.
     */
    private String mSerialNumberFirstTimePaired;

    /**
     * Glasses firmware version captured in action() and startOta() before the update overwrites
     * it. onOtaFailure uses it to restore the version, and internalAction compares it with
     * mMinimalFwVersion.
     */
    private String mCurrentFirmwareVersion;

    /**
     * Minimal firmware version received from Firebase. Glasses below it are updated even if the
     * user refused earlier.
     */
    private String mMinimalFwVersion;

    /**
     * Shared task that startOtaWithDelay posts, so the delayed start runs the same startOta() as
     * the immediate paths.
     */
    private Runnable startOtaRunnable = new Runnable()
    {
        public void run()
        {
            startOta();
        }
    };

    /**
     * Random id for this instance. It is stored as the session id when the user refuses or an
     * update fails, and it is nulled in onDestroy.
     */
    private String mInstanceId;

    /**
     * Re-entrance guard. action() only proceeds when it can flip this from false to true. It stays
     * true through the Firebase check, the prompt and the update, until an internalAction branch,
     * a dialog callback, a trip event or onStopFeature resets it.
     */
    private AtomicBoolean mBusy;

    /**
     * Set once any trip status arrives and cleared when the connection state is 0. After each
     * reconnect, action() therefore waits for a fresh trip report.
     */
    private AtomicBoolean mTripStatusReceivedAtLeastOneTime;

    private OtaFeature(){
        super();
        mOtaStarted = false;
        mCurrentFirmwareVersion = Glasses.FIRMWARE_REVISION_DEFAULT;
        // Equal to DEFAULT_MINIMAL_FW_VERSION, so action() stays blocked until
        // checkMinimalFwVersion stores a value from Firebase.
        mMinimalFwVersion = "0.0.0";
        mInstanceId = UUID.randomUUID().toString();
        mBusy = new AtomicBoolean(false);
        mTripStatusReceivedAtLeastOneTime = new AtomicBoolean(false);
    }

    /**
     * Call to be sure to init Ota Feature
     * @param activity
     * @return instance of OtaFeature
     */
    public static OtaFeature getInstance(HomeActivity activity){
        if(sInstance == null){
            sInstance = new OtaFeature();
        }

        // The activity is rebound on every call, so the singleton always works with the
        // HomeActivity passed most recently.
        sInstance.setActivity(activity);
        return sInstance;
    }

    /**
     * Call when Ota Feature has been init
     * @return instance of OtaFeature
     * @throws IllegalStateException
     */
    public static OtaFeature getInstance() throws IllegalStateException {

        if(sInstance == null) {
            throw new IllegalStateException("first time call getInstance(HomeActivity).");
        } else {
            return sInstance;
        }
    }

    /**
     *
     * @return true if getInstance has been already called
     */
    public static boolean isInit(){
        boolean ret;
        if(sInstance != null){
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }


    /**
     * Check if a new firmware is available
     *
     * @param cbFirmwareAvailable
     */
    private void isNewFirmwareAvailableInFirebase(final EllcieCallbackGetGeneric<OtaEnum> cbFirmwareAvailable) {

        // The timestamp and profile status are read now, before the asynchronous product name
        // lookup, and are handed unchanged to the firmware query.
        final long timestamp = System.currentTimeMillis();

        final String userStatus =
                ProfileManager.getInstance(mActivity).getProfile().getProfileStatus();

        Logger.d(TAG, "isNewFirmwareAvailableInFirebase()");

        String serialNumber = Glasses.getInstance().getSerialNumber();
        FirebaseDataHelper.getInstance().retrieveProductName(serialNumber, new EllcieCallbackGetGeneric<String>() {
            @Override
            public void done(String productName) {

                Logger.d(TAG, "Product name : " + productName);
                String hardwareVersion = getHardwareVersionFromProduct(productName);

                Logger.d(TAG, "Hardware version : " + hardwareVersion);
                // An empty key means the product name had fewer than four characters. The default
                // hardware version is substituted so the firmware query still runs.
                if(hardwareVersion.equals("")) {
                    Logger.e(LogEnum.EO013, TAG);
                    hardwareVersion = DEFAULT_HARDWARE_VERSION;
                }

                // The result of this query reaches action()'s callback as an OtaEnum, which
                // decides between internalAction() and releasing mBusy.
                FirebaseDataHelper.getInstance().retrieveLastFirmwareAvailable(mActivity,
                        hardwareVersion,
                        userStatus,
                        BuildConfig.VERSION_NAME,
                        Glasses.getInstance().getFirmwareVersion(),
                        timestamp,
                        cbFirmwareAvailable);
            }
        });
    }

    /**
     * Get harddware version from product name
     * @param product
     * @return
     */
    private String getHardwareVersionFromProduct(String product){
        String ret;

        // The hardware key is the first four characters of the product name. For example,
        // "ABCD-12" gives "ABCD", while "AB" gives "" and an error log entry.
        if(product.length() < 4){
            ret = "";
            Logger.e(LogEnum.EO001, TAG, "product : " + product);
        } else {
            ret = product.substring(0,4);
        }

        return ret;
    }

    /**
     * Check if a firmware is available in memory
     */
    private boolean isFirmwareAvailableInMemory() {

        boolean ret = false;

        Logger.d(TAG, "isFirmwareAvailableInMemory()");

        // Only FIRMWARE_AVAILABLE_MEMORY returns true. If the record exists but its files are
        // missing, a download starts and false is returned at once. The download's completion then
        // runs internalAction() again directly, without going through action()'s busy check.
        switch(SharedPreferencesController.getInstance().isFirmwareAvailable(mActivity)) {
            case FIRMWARE_AVAILABLE_MEMORY:
                Logger.d(TAG, "isFirmwareAvailableInMemory: FIRMWARE_AVAILABLE_MEMORY");
                Logger.d(TAG, OtaEnum.FIRMWARE_AVAILABLE_MEMORY.toString());
                ret = true;
                break;
            case OTA_FILES_MISSING_MEMORY:
                Logger.d(TAG, "isFirmwareAvailableInMemory: OTA_FILES_MISSING_MEMORY");
                Logger.d(TAG, OtaEnum.OTA_FILES_MISSING_MEMORY.toString());
                FirmwareOta firmwareOta = SharedPreferencesController.getInstance().getFirmwareOta(mActivity);
                if(firmwareOta != null) {
                    Logger.d(TAG, "isFirmwareAvailableInMemory: firmware ota not null");
                    downloadOtaFiles(firmwareOta);
                }
                break;
            case NO_FIRMWARE_AVAILABLE_MEMORY:
                Logger.d(TAG, "isFirmwareAvailableInMemory: NO_FIRMWARE_AVAILABLE_MEMORY");
                Logger.d(TAG, OtaEnum.NO_FIRMWARE_AVAILABLE_MEMORY.toString());
                break;
        }

        return ret;
    }

    /**
     * Returns true only when complete firmware is stored and the role recorded with it equals the
     * given profile status. Firmware fetched under another role makes internalAction delete the
     * stored data.
     */
    public boolean isFirmwareHasBeenDownloadWithTheCurrentRole(String profileStatus) {

        boolean ret = false;

        Logger.d(TAG, "isFirmwareHasBeenDownloadWithTheCurrentRole()");

        Logger.d(TAG, "isFirmwareHasBeenDownloadWithTheCurrentRole: role: " + profileStatus);

        OtaEnum firmwareEnum = SharedPreferencesController.getInstance().isFirmwareAvailable(mActivity);
        if(firmwareEnum.equals(OtaEnum.FIRMWARE_AVAILABLE_MEMORY)) {
            FirmwareOta firmwareOta = SharedPreferencesController.getInstance().getFirmwareOta(mActivity);
            if(firmwareOta != null) {
                Logger.d(TAG, "isFirmwareHasBeenDownloadWithTheCurrentRole: role stored into FW object: " + firmwareOta.getCurrentRole());
                ret = firmwareOta.getCurrentRole().equals(profileStatus);
            }
        }

        return ret;

    }

    private void downloadOtaFiles(FirmwareOta o) {

        Logger.d(TAG, "downloadOtaFiles()");

        // Any state other than OTA_FILES_DOWNLOADED is only logged. A failed download therefore
        // leaves the flow idle until the next action().
        FirebaseDataHelper.getInstance().downloadOtaFiles(mActivity, o.getUrl(), new EllcieCallbackGetGeneric<OtaEnum>() {
            @Override
            public void done(OtaEnum state) {

                Logger.d(TAG, "downloadOtaFiles: done: result: " + state);

                switch(state){
                    case OTA_FILES_DOWNLOADED:
                        internalAction();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private boolean userAlreadyAskedForOTA() {

        boolean ret;

        Logger.d(TAG, "userAlreadyAskedForOTA()");

        SharedPreferencesController management = SharedPreferencesController.getInstance();

        Long state = management.getTimeUserNotifiedAboutOTA(mActivity);

        Logger.d(TAG, "userAlreadyAskedForOTA: state ? : " + state);

        // A stored time of 0 means the user was never asked. Acceptance stores 1 and a refusal or
        // failure stores the current time, so any stored value makes this true.
        if(state != 0) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;

    }

    private boolean extraTimeElapsedForOTA() {

        boolean ret;

        Logger.d(TAG, "extraTimeElapsedForOTA()");

        SharedPreferencesController management = SharedPreferencesController.getInstance();

        Long state = management.getTimeUserNotifiedAboutOTA(mActivity);

        // After an accepted prompt the stored value is 1, so the difference is about the current
        // epoch time, far above 12 hours, and this returns true. After a refusal at time T, it
        // becomes true once the clock passes T + 43,200,000 ms.
        Long timeElapsed = System.currentTimeMillis() - state;

        Logger.d(TAG, "extraTimeElapsedForOTA: timeElapsed: " + timeElapsed + " OTA_EXTRA_TIME_MS: " + OTA_EXTRA_TIME_MS);

        if(timeElapsed > OTA_EXTRA_TIME_MS) {
            ret = true;
            Logger.d(TAG, "extraTimeElapsedForOTA: yes");
        } else {
            ret = false;
            Logger.d(TAG, "extraTimeElapsedForOTA: no");
        }

        return ret;
    }

    private boolean appRestartedAfterAskUserForOTA() {

        boolean ret;

        Logger.d(TAG, "appRestartedAfterAskUserForOTA()");

        SharedPreferencesController management = SharedPreferencesController.getInstance();

        String previousSessionId = management.getSessionIdAskedForOta(mActivity);

        String currentSessionId = SessionId.getInstance().getSessionId();

        Logger.d(TAG, "appRestartedAfterAskUserForOTA: previous sid: " + previousSessionId);
        Logger.d(TAG, "appRestartedAfterAskUserForOTA: current sid: " + currentSessionId);

        // With no stored session id, no restart is assumed. Otherwise, any difference from the
        // current session id counts as a restart.
        if(previousSessionId == null) {
            ret = false;
        } else {
            ret = !previousSessionId.equals(currentSessionId);
        }

        return ret;
    }

    private boolean glassesConnectedAreConcerned() {

        boolean ret;

        Logger.d(TAG, "glassesConnectedAreConcerned()");

        String serialNumber = Glasses.getInstance().getSerialNumber();
        String serialNumberAffectedByOta = SharedPreferencesController.getInstance().getSerialNumberAffectedForOTA(mActivity);

        Logger.d(TAG, "glassesConnectedAreConcerned: serial number: " + serialNumber);
        Logger.d(TAG, "glassesConnectedAreConcerned: concerned serial number: " + serialNumberAffectedByOta);

        // Compares the connected serial number with the one stored when the user answered the
        // prompt. If either value is null, the result is false.
        if(serialNumber == null ||
                serialNumberAffectedByOta == null) {
            ret = false;
        } else {
            ret = serialNumber.equals(serialNumberAffectedByOta);
        }

        return ret;
    }

    /**
     * When glasses is paired for the first time and ota available, we can start Ota immediately.
     */
    public void firstTimeGlassesPaired(String serialNumber) {
        Logger.d(TAG, "firstTimeGlassesPaired()");
        mSerialNumberFirstTimePaired = serialNumber;
        // Only stores the serial number. The logged expression is the same condition
        // internalAction tests later to decide on an immediate start.
        Logger.d(TAG, "firstTimeGlassesPaired: condition: " + ((mSerialNumberFirstTimePaired != null) && ((Glasses.getInstance().getSerialNumber().equals(mSerialNumberFirstTimePaired)))));
    }


    /**
     * Accepting stores a notification time of 1 and the serial number, then starts at once.
     * Refusing stores the current time, this instance's id and the serial number, then releases
     * mBusy, so a later internalAction applies the 12-hour and restart rules.
     */
    private void askUserForOTA(String availableVersionFw, String note) {

        Logger.d(TAG, "askUserForOTA()");

        AskOtaDialog dlg = new AskOtaDialog();
        dlg.setActivity(mActivity);
        dlg.setOtaInformations(availableVersionFw, note);
        dlg.setCallback(new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean result) {

                SharedPreferencesController management = SharedPreferencesController.getInstance();

                if(result){
                    Logger.d(TAG, "askUserForOTA: accept OTA");

                    // store time we asked OTA
                    management.storeTimeUserNotifiedAboutOTA(mActivity, (long)1);
                    // store serial number
                    management.storeSerialNumberAffectedForOTA(mActivity, Glasses.getInstance().getSerialNumber());

                    Logger.i(LogEnum.IO003, TAG);
                    startOta();
                } else {
                    Logger.i(LogEnum.IO006, TAG);
                    Logger.d(TAG, "askUserForOTA: reject OTA");

                    // store time we asked OTA
                    management.storeTimeUserNotifiedAboutOTA(mActivity, System.currentTimeMillis());
                    // store Session id
                    management.storeSessionIdAskedForOta(mActivity, mInstanceId);
                    // store serial number
                    management.storeSerialNumberAffectedForOTA(mActivity, Glasses.getInstance().getSerialNumber());

                    mBusy.set(false);
                }
            }
        });

        // The tag lets onTripStatusChanged dismiss this prompt when a trip starts.
        PopUpManager.getInstance(mActivity).show(dlg, "popup_ask_ota");
    }

    /**
     * Valid a step
     *
     */
    public void action(){

        Logger.d(TAG, "action()");

        // These checks return before mBusy is touched, so a rejected call never blocks a later
        // one.
        if(!isStarted()) {
            Logger.e(LogEnum.EO004, TAG);
            return;
        }

        // don't update if tripstatus is not received at least one time.
        if(!mTripStatusReceivedAtLeastOneTime.get()) {
            Logger.e(LogEnum.EO007, TAG);
            return;
        }

        // if minimal fw version cannot be found on Firebase, don't upgrade
        if(mMinimalFwVersion.equals(DEFAULT_MINIMAL_FW_VERSION)) {
            Logger.e(LogEnum.EO021, TAG);
            return;
        }

        // While an update runs, startOta sets the glasses version to the default revision. This
        // check therefore also stops action() during an update.
        if(!glassesInformationsRequiredAvailable()) {
            Logger.d(TAG, LogEnum.EO005.getText());
            return;
        }

        // Atomic test-and-set: of two overlapping triggers, only one continues and the other
        // returns here.
        if(!mBusy.compareAndSet(false, true)) {
            Logger.d(TAG, "action: OtaFeature are busy");
            return;
        }

        // Captured for the minimal-version comparison in internalAction and for the restore after
        // a failed update.
        mCurrentFirmwareVersion = Glasses.getInstance().getFirmwareVersion();

        // When offline, the decision relies only on the firmware already stored in shared
        // preferences.
        if(!NetworkManager.networkIsAvailable(mActivity)) {
            internalAction();
            return;
        } else {
            isNewFirmwareAvailableInFirebase(new EllcieCallbackGetGeneric<OtaEnum>() {
                @Override
                public void done(OtaEnum state) {

                    Logger.d(TAG, state.toString());

                    switch(state) {
                        case NO_NEW_FIRMWARE:

                            Logger.d(TAG, "action: done: NO_NEW_FIRMWARE");

                            // With nothing stored either, no update is pending, so the taps are
                            // unlocked. internalAction still runs afterwards and decides on
                            // whatever is stored.
                            FirmwareOta firmwareOta = SharedPreferencesController.getInstance().getFirmwareOta(mActivity);
                            if(firmwareOta == null) {
                                Logger.d(TAG, "No new FW available for this Glasses: SN: " + Glasses.getInstance().getSerialNumber());
                                // Don't launch OTA, unlock taps
                                unlockTaps();
                            }

                            internalAction();
                            break;

                        case OTA_FILES_DOWNLOADED:

                            Logger.d(TAG, "action: done: OTA_FILES_DOWNLOADED");

                            internalAction();
                            break;

                        case OTA_FILES_NOT_DOWNLOADED:
                            Logger.d(TAG, "action: done: OTA_FILES_NOT_DOWNLOADED");

                            // Each outcome that leaves no usable files only releases the flag.
                            // compareAndSet(true, false) leaves it unchanged if something has
                            // already reset it.
                            mBusy.compareAndSet(true, false);
                            break;

                        case NO_FIRMWARE_FOUND_FIREBASE:
                            mBusy.compareAndSet(true, false);
                            break;

                        case FIRMWARE_CANCELLED:
                            mBusy.compareAndSet(true, false);
                            break;

                        case INVALID_HARDWARE_VERSION:
                            Logger.e(LogEnum.EO006, TAG);
                            mBusy.compareAndSet(true, false);
                            break;

                        default:
                            mBusy.compareAndSet(true, false);
                            break;

                    }
                }
            });
        }
    }

    /**
     * Deletes the stored firmware record and the OTA data kept with it through
     * SharedPreferencesController.
     */
    private void clear() {
        SharedPreferencesController.getInstance().clearAllDataForOta(mActivity);
    }

    private void internalAction() {

        Logger.d(TAG, "internalAction()");

        Profile profile = ProfileManager.getInstance(mActivity).getProfile();

        // The branches are tested in order, and the first match wins. Stale firmware, either
        // fetched under another role or not newer, is deleted. Low battery or a running trip only
        // releases mBusy. First pairing and a version below the minimum start immediately. The
        // remaining branches choose between asking, a delayed start or waiting.
        if(!isFirmwareAvailableInMemory()) {
            // nothing to do
            mBusy.set(false);
        }else if(!isFirmwareHasBeenDownloadWithTheCurrentRole(ProfileManager.getInstance(mActivity).getProfile().getProfileStatus())) {
            // delete the firmware
            Logger.d(TAG, "internalAction: firmware not uploadable with the current role, firmware deleted.");
            clear();
            mBusy.set(false);

        } else if(!firmwareVersionGlassesIsLowerThanFirmwareDownloaded()) {
            Logger.d(TAG, "internalAction: firmware version glasses is not lower than downloaded fw");
            clear();
            mBusy.set(false);
        } else if(!isEnoughBattery()) {
            // check the battery
            Logger.e(LogEnum.EO019, TAG);
            mBusy.set(false);
        } else if(isGlassesInTrip()) {
            // check trip state
            Logger.e(LogEnum.EO018, TAG);
            mBusy.set(false);
        } else if(mSerialNumberFirstTimePaired != null && Glasses.getInstance().getSerialNumber().equals(mSerialNumberFirstTimePaired)) {
            // when glasses is firstly connected and we have new FW available
            Logger.i(LogEnum.IO008, TAG);
            startOta();
        } else if(Converters.isLowerVersion(mCurrentFirmwareVersion, mMinimalFwVersion)) {
            // check if current FW version is lower than minimal FW version
            // Need to update FW even if user refuses it.
            Logger.d(TAG, "internalAction: current FW version is lower than the minimal FW version required");
            Logger.i(LogEnum.IO009, TAG, mCurrentFirmwareVersion);
            startOta();
        } else if(profile.getProfileStatus().equals("ALPHA") || !userAlreadyAskedForOTA()) {
            Logger.d(TAG, "internalAction: user not already asked for OTA");
            FirmwareOta firmwareOta = SharedPreferencesController.getInstance().getFirmwareOta(mActivity);
            askUserForOTA(" " + firmwareOta.getFirmwareVersion(), " " + firmwareOta.getNote());
        } else if(userAlreadyAskedForOTA() && extraTimeElapsedForOTA()) {
            // extra time elapsed for OTA
            Logger.d(TAG, "internalAction: time to start OTA");
            Logger.i(LogEnum.IO004, TAG);
            startOtaWithDelay();

        } else if(userAlreadyAskedForOTA() && appRestartedAfterAskUserForOTA()) {
            // app restarted
            Logger.d(TAG, "internalAction: time to start OTA");
            Logger.i(LogEnum.IO004, TAG);
            startOtaWithDelay();
        } else {
            // Already asked, within 12 hours and in the same session: nothing happens until a
            // later trigger.
            mBusy.set(false);
        }
    }

    private boolean isGlassesInTrip() {
        // Any trip state other than TRIP_STOPPED counts as a running trip and blocks the update.
        return !Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STOPPED);
    }

    private boolean firmwareVersionGlassesIsLowerThanFirmwareDownloaded() {
        boolean ret;

        // Passes the glasses version first and the stored firmware version second. With no stored
        // firmware the result is false, which makes internalAction clear the stored data.
        FirmwareOta firmwareOTA = SharedPreferencesController.getInstance().getFirmwareOta(mActivity);
        String previousVertion = Glasses.getInstance().getFirmwareVersion();


        if(firmwareOTA != null) {
            String newVersion = firmwareOTA.getFirmwareVersion();
            ret = Converters.isLowerVersion(previousVertion, newVersion);
        } else {
            ret = false;
        }

        return ret;
    }

    private void startOtaWithDelay() {
        // wait some time before starting OTA.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(startOtaRunnable, DELAY_START_OTA);
    }

    private void startOta() {

        // Saved so that onOtaFailure can restore the version that the start callback replaces with
        // the default revision.
        mCurrentFirmwareVersion = Glasses.getInstance().getFirmwareVersion();
        final OtaFeature feature = this;
        setOtaState(true);

        Logger.d(TAG, "Start Ota");

        if(Glasses.getInstance().isConnectedAndReady())
        {

            mOtaInProgressDialog = new OtaInProgressDialog();
            mOtaInProgressDialog.setCancelable(false);
            mOtaInProgressDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(mOtaInProgressDialog, "popup_ota_in_progress");

            // Three callbacks follow: the start result, the final result with an error code, and
            // the progress percentage. Dialog updates from them are posted with runOnUiThread.
            Glasses.getInstance().startOta((success) -> {
                if (success) {
                    // mark firmware version as unknown while the OTA runs
                    Glasses.getInstance().setFirmwareVersion(Glasses.FIRMWARE_REVISION_DEFAULT);
                    Logger.i(LogEnum.IO005, TAG);
                    Logger.d(TAG, "Ota started");
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {mOtaInProgressDialog.onOtaStarted();
                        }
                    });
                }
                else {
                    Logger.d(TAG, "Ota failed to start");
                    // A start failure resets the flag and reports FAIL_TO_START_OTA through the
                    // same failure handling as a failed update.
                    feature.setOtaState(false);
                    feature.onOtaFailure(FAIL_TO_START_OTA);
                }
            }, (success, errorCode) -> {
                // The flag is reset on both outcomes before the success or failure handler runs.
                feature.setOtaState(false);
                if (success) {
                    Logger.d(TAG, "Ota is complete !");
                    feature.onOtaSuccess();
                }
                else {
                    feature.onOtaFailure(errorCode);
                }
            }, (percentage) -> {
                Logger.d(TAG, "Ota percentage received, going to update the ota progress dialog");
                // Percentages arriving while the dialog is not added are dropped.
                if (mOtaInProgressDialog != null && mOtaInProgressDialog.isAdded()) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mOtaInProgressDialog.setPercentage(percentage);
                        }
                    });
                }
            });
        }
    }

    private boolean glassesInformationsRequiredAvailable() {

        Logger.d(TAG, "glassesInformationsRequiredAvailable()");

        // Each check rejects a placeholder value: an empty serial number, a battery level of -1 or
        // the default firmware revision.
        if(Glasses.getInstance().getSerialNumber().equals("")) {
            Logger.d(TAG, "glassesInformationsRequiredAvailable: serialnumber is not received");
            return false;
        }

        if(Glasses.getInstance().getBatteryLevel() == -1) {
            Logger.d(TAG, "glassesInformationsRequiredAvailable: battery level not received");
            return false;
        }

        if(Glasses.getInstance().getFirmwareVersion().equals(Glasses.FIRMWARE_REVISION_DEFAULT)) {
            Logger.d(TAG, "glassesInformationsRequiredAvailable: firmware version not received");
            return false;
        }


        Logger.d(TAG, "glassesInformationsRequiredAvailable: firmware ver: "
                + Glasses.getInstance().getFirmwareVersion());
        Logger.d(TAG, "glassesInformationsRequiredAvailable: battery level: "
                + Glasses.getInstance().getBatteryLevel());
        Logger.d(TAG, "glassesInformationsRequiredAvailable: serial number: "
                + Glasses.getInstance().getSerialNumber());

        Logger.d(TAG, "glassesInformationsRequiredAvailable: all data required are available");
        return true;
    }

    @Override
    protected void onStartFeature(){
        Logger.d(TAG, "onStartFeature()");
        Logger.d(TAG, "onStartFeature: is Started? : " + isStarted());
        // tell firebase that we want to be notified about new OTA
        String profileStatus =
                ProfileManager.getInstance(mActivity).getProfile().getProfileStatus();
        // Firebase is told to keep firmware data synced for the default hardware key and the
        // current profile status. The glasses and network subscriptions registered next are what
        // drive action().
        FirebaseDataHelper.getInstance().keepFirmwareAvailableSynced(DEFAULT_HARDWARE_VERSION, profileStatus);
        Glasses.getInstance().addSubscriber(this);
        NetworkManager.addSubscriber(mActivity, this);
    }

    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");

        // The guard and first-pairing state are reset so that a restarted feature begins fresh. An
        // interrupted update is reported to the glasses before the started flag is cleared.
        mBusy.set(false);

        mSerialNumberFirstTimePaired = null;

        if(isOtaStarted()) {
            Logger.d(TAG, "onStopFeature: ota started: notify glasses ota error");
            Glasses.getInstance().notifyGlassesOtaError();
        }

        setOtaState(false);

        NetworkManager.removeSubscriber(this);
        Glasses.getInstance().removeSubscriber(this);
    }


    /**
     * Notify Ota is a success
     */
    @Override
    public void onOtaSuccess() {
        Logger.i(LogEnum.IO007, TAG);
        Logger.d(TAG, "onOtaSuccess()");

        // clear all data linked to OTA
        SharedPreferencesController.getInstance().clearAllDataForOta(mActivity);

        PopUpManager.getInstance(mActivity).dismiss("popup_ota_in_progress");

        // Clearing the first-pairing serial number stops later internalAction calls from
        // restarting an update without asking.
        mSerialNumberFirstTimePaired = null;

        // Update last upgrade date in Firebase
        FirebaseDataHelper.getInstance().writeUpdateTimeFirmware(System.currentTimeMillis());

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                OkDialog dlg = new OkDialog();
                dlg.setCancelable(true);
                dlg.setReason(mActivity.getString(R.string.reboot_reason));
                dlg.setOkButton(new EllcieCallbackGetBoolean() {
                    public void done(boolean valid) {
                        // OK restarts the connection feature and only then releases mBusy, so
                        // action() stays blocked while the reboot notice is shown.
                        ConnectionFeature.getInstance(mActivity).start();
                        mBusy.set(false);
                    }
                });

                PopUpManager.getInstance(mActivity).show(dlg, "popup_reboot");
            }
        });
    }

    @Override
    public void onOtaFailure(int error) {

        // hack to restore initial FW version
        Glasses.getInstance().setFirmwareVersion(mCurrentFirmwareVersion);

        Logger.d(TAG, "onOtaFailure()");
        Logger.e(LogEnum.EO010, TAG, String.valueOf(error));

        PopUpManager.getInstance(mActivity).dismiss("popup_ota_in_progress");

        mSerialNumberFirstTimePaired = null;

        // The OK button of the fail message releases mBusy. The records stored below make the next
        // internalAction treat the failure like a refusal: non-ALPHA glasses not below the minimum
        // wait 12 hours or a new session.
        showFailMessage();

        // we reset the OTA and keep the user informed of a new version available
        SharedPreferencesController management = SharedPreferencesController.getInstance();

        // store time we asked OTA
        management.storeTimeUserNotifiedAboutOTA(mActivity, System.currentTimeMillis());
        // store Session id
        management.storeSessionIdAskedForOta(mActivity, mInstanceId);

        // The glasses are told the update failed after the local records are stored.
        Glasses.getInstance().notifyGlassesOtaError();
    }

    public void showFailMessage() {
        // The OK button is the only place where this failure path releases mBusy.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                OkDialog dlg = new OkDialog();
                dlg.setCancelable(true);
                dlg.setReason(mActivity.getString(R.string.message_fail_ota_dialog));
                dlg.setOkButton(new EllcieCallbackGetBoolean() {
                    public void done(boolean valid) {
                        mBusy.set(false);
                    }
                });
                PopUpManager.getInstance(mActivity).show(dlg, "popup_ota_fail");
            }
        });
    }


    public  boolean isEnoughBattery() {

        boolean enough = false;

        Logger.d(TAG, "isEnoughBattery()");

        // The level is read fresh on each call. A level of -1 would also fail here, although
        // action() already rejects it.
        Logger.d(TAG, "isEnoughBattery: level: " + Glasses.getInstance().getBatteryLevel());

        if(Glasses.getInstance().getBatteryLevel() > OTA_BATTERY_THRESHOLD_PERCENT) {
            enough = true;
        }

        Logger.d(TAG, "isEnoughBattery: enough ? " + enough);

        return enough;

    }

    private void unlockTaps() {
        // Sends the unlock command and only logs the raw response bytes.
        Glasses.getInstance().unlockTaps(new EllcieCommandResponse() {
            @Override
            public void onResponseReceived(byte[] value) {
                Logger.d(TAG, "unlockTaps: " + Arrays.toString(value));
            }
        });
    }

    public void setOtaState(boolean started){
        Logger.d(TAG, "setOtaState: " + started);
        mOtaStarted = started;
    }

    public boolean isOtaStarted() {
        return mOtaStarted;
    }


    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        Logger.d(TAG, "onDestroy: feature started?: " + isStarted());
        Logger.d(TAG, "onDestroy: feature ota started?: " + isOtaStarted());
        super.onDestroy();

        mInstanceId = null;

        // Clearing the static reference makes the next getInstance(HomeActivity) build a new
        // instance with a new random id.
        sInstance = null;
    }

    @Override
    public void onConnectionState(Intent intent) {
        // A missing extra defaults to 1, so only an explicit 0 resets the trip flag.
        int connectionState = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1);

        // need to reset boolean to receive tripStatus always when we connect Glasses.
        if(connectionState == 0) {
            mTripStatusReceivedAtLeastOneTime.set(false);
        }

    }

    @Override
    public void onSerialNumber(Intent intent) {
        // A newly reported serial number refreshes the minimal version, and that refresh then
        // calls action().
        checkMinimalFwVersion();
    }

    @Override
    public void onTripStatusReceived(Intent intent) {
        final byte[] value = intent.getByteArrayExtra("VALUE");

        // Only the first byte counts: 1 runs action(), and any other value releases mBusy. An
        // empty array changes nothing.
        if (value.length > 0) {
            if(value[0] != 1){
                mBusy.set(false);
            } else {
                // Set before action() so that its trip-status check passes on this same call.
                mTripStatusReceivedAtLeastOneTime.set(true);
                action();
            }

            mTripStatusReceivedAtLeastOneTime.set(true);
        }

    }


    @Override
    public void onTripStatusChanged(Intent intent) {

        final byte[] value = intent.getByteArrayExtra("VALUE");

        if (value.length > 0) {
            // A change event's status 0 is a stopped trip (1 to 3 run one), unlike the trip status
            // reply. Besides clearing mBusy, a running trip closes a pending OTA prompt.
            if(value[0] != 0){
                PopUpManager.getInstance(mActivity).dismiss("popup_ask_ota");
                mBusy.set(false);
            } else {
                // Set before action() for the same reason as in onTripStatusReceived.
                mTripStatusReceivedAtLeastOneTime.set(true);
                action();
            }

            mTripStatusReceivedAtLeastOneTime.set(true);
        }
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        Logger.d(TAG, "onNetworkStateChanged: connection state: " + connected);
        // Only a reconnect refreshes the minimal version. Losing the network leaves the state
        // untouched.
        if(connected){
            checkMinimalFwVersion();
        }
    }

    private void checkMinimalFwVersion() {
        // Only the major part of the app's version is sent. For example, "10.3.2" gives "10".
        String majorFwVersion = BuildConfig.VERSION_NAME.split("\\.")[0];
        // When Firebase returns null, the callback keeps the previous minimum, so an unset "0.0.0"
        // keeps action() blocked. The callback calls action() in every case afterwards.
        FirebaseDataHelper.getInstance().getMinimalFwVersion(majorFwVersion, new EllcieCallbackGetString(){
            // Callback when a new value of minimal FW is received
            @Override
            public void done(String value) {
                Logger.d(TAG, "onNetworkStateChanged: minimal fw version");
                if(value != null)
                {
                    mMinimalFwVersion = value;
                }
                else
                {
                    Logger.e(LogEnum.EO020, TAG);
                }

                action();

            }
        });
    }


    /* ***********************
    UNUSED EVENTS
     */

    // region UNUSED EVENTS
    @Override
    public void onBatteryPowerStateReceived(boolean batteryCharging) {

    }

    @Override
    public void onBatteryTemperatureReceived(Intent intent) {

    }

    @Override
    public void onBatteryLevel(Intent intent) {

    }

    @Override
    public void onAmbientTemperature(Intent intent) {

    }

    @Override
    public void onAmbientHumidity(Intent intent) {

    }

    @Override
    public void onAmbientPressure(Intent intent) {

    }

    @Override
    public void onAmbientLightReceived(Intent intent) {

    }

    @Override
    public void onFindMyPhoneReceived(Intent intent) {

    }

    @Override
    public void onPedometerValueReceived(Intent intent) {

    }

    @Override
    public void onSilentModeReceived(Intent intent) {

    }

    @Override
    public void onOtaFirebase(Intent intent) {

    }

    @Override
    public void onHardwareFault(Intent intent) {

    }

    @Override
    public void onSoftwareError(Intent intent) {

    }

    @Override
    public void onWarning(Intent intent) {

    }

    /**
     * Firmware revision events are ignored here. action(), internalAction() and startOta() read
     * the version from Glasses each time they run.
     */
    @Override
    public void onFirmwareRevision(Intent intent) {

    }

    @Override
    public void onGlassesReadyForUser() {

    }

    @Override
    public void onBondState(Intent intent) {

    }

    @Override
    public void onConnectionError(Intent intent) {

    }

    @Override
    public void onError(Intent intent) {

    }

    @Override
    public void onRiskLevel(Intent intent) {

    }

    @Override
    public void onEllcieAppHaveToBeKilled() {

    }

    @Override
    public void onRebootInitated(Intent intent) {

    }

    @Override
    public void onDeviceReady(Intent intent) {

    }

    @Override
    public void onShutdownInitiated(Intent intent) {

    }

    @Override
    public void onBatteryValueInitiated() {

    }
    //endregion UNUSED EVENTS

}
