/*
 * Backs the settings screen as a singleton controller that HomeActivity reuses across activity
 * instances. Each preference handler writes the new value into the in-memory profile from
 * ProfileManager and then pushes only that one field. Values tied to the glasses are stored per
 * serial number and are also sent to the glasses when they are ready. Picking a contact takes a
 * round trip: showContactPicker opens the picker, onActivityResult receives request code 2,
 * addContact saves the contact, and the callback that the fragment registered through
 * setCallbackRefreshContactListing refreshes the list. The Firebase lookups run only while the
 * controller is attached.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.SettingsPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.UiCommand;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.Contact;
import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.europAssistance.ContractState;
import com.tallarix.ellcie_mobile_app_driver.model.europAssistance.EuropAssistanceContract;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.PhoneUtils;
import com.google.firebase.database.DataSnapshot;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Controller for the Settings screen.
 */
public class SettingsController extends BaseController implements IController {

    // region Constants and variables

    private static final String TAG = "SettingsController";

    /**
     * Minimal firmware version for the always alert option
     */
    public static final String ALWAYS_ALERT_MINIMAL_FW_VERSION = "2.0.0";

    /**
     * Instance of the controller
     */
    private static SettingsController sInstance;

    /**
     * Callback sent to call back the setting fragment
     * when a contact has been picked and the contact listing must be refreshed
     */
    private EllcieCallbackGetBoolean cbRefreshContactListing;

    // endregion

    // region Constructor

    /**
     * Constructor is private, we can use the singleton pattern
     *
     * @param activity Instance of HomeActivity
     */
    private SettingsController(HomeActivity activity) {
        super(activity);
    }

    /**
     * Used to retrieve first instance SettingsController
     *
     * @param activity Instance of HomeActivity
     * @return instance of SettingsController
     */
    public static SettingsController getInstance(HomeActivity activity) {
        // The first call builds the controller. Later calls keep the same object and its state,
        // including the refresh callback, but point mActivity at the newest activity so toasts and
        // navigation use the live one.
        if (sInstance == null) {
            sInstance = new SettingsController(activity);
        } else {
            sInstance.mActivity = activity;
        }

        return sInstance;
    }

    // endregion

    // region Methods

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        // isAttached returns this flag, and it gates scrollToContactList, isGlassesOwner and
        // retrieveEuropAssistanceContract, which do nothing, not even call their callback, while
        // it is false.
        mIsActive = true;

        EllcieAnalyticsHelper.sendEvent(mActivity, "configuration_page_opened");

        mActivity.closeNavigationMenu();
        navigateTo(new SettingsPage());
        mActivity.setTextBack(mActivity.getString(R.string.basicBack), true);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onGlassesDisconnected() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach()");
        mIsActive = false;
        // Drops the fragment's refresh callback so the controller does not hold the detached
        // fragment. onActivityResult calls this callback, so the fragment must register it again
        // after re-attaching.
        cbRefreshContactListing = null;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are handled by the shared PermissionManager rather than here, with
        // the current activity passed along.
        PermissionManager.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // request code 2: contact picker
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // For the contact picker, the returned Intent's data is the URI of the chosen contact,
            // which addContact resolves.
            Uri contactUri = data.getData();
            Logger.d(TAG, "onActivityResult: ");
            addContact(contactUri);
            // The list is refreshed after every accepted picker result, even when addContact
            // rejected or skipped the contact.
            cbRefreshContactListing.done(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        Logger.d(TAG, "onBackPressed: back stack entry count: " + mActivity.getSupportFragmentManager().getBackStackEntryCount());
        //for configuration page, back will always go to the dashboard
        mActivity.goToDashboard();
        return false;
    }

    public void addContact(Uri uriContact) {
        // Three outcomes: an unresolvable URI shows the invalid-number toast and logs ES001, a
        // number that is not a mobile number shows its own toast, and a valid mobile number is
        // added unless one is already there.
        Contact contact = PhoneUtils.retrieveContactFromUri(mActivity, uriContact);
        if (contact != null) {
            if (PhoneUtils.isMobilePhone(contact.getPhoneNumber())) {
                List<Contact> contactList = ProfileManager.getInstance(mActivity).getProfile().getContactsCellPhone();
                Boolean alreadyExist = false;
                for (Contact c : contactList) {
                    // Duplicates are detected by exact string equality of the phone numbers, so
                    // "0611" and "06 11" count as different contacts.
                    if (c.getPhoneNumber().equals(contact.getPhoneNumber())) {
                        alreadyExist = true;
                        break;
                    }
                }
                if (!alreadyExist) {
                    Logger.d(TAG, "onActivityResult: name or phone number exist. " + "name: " + contact.getLastName() + "phone: " + contact.getPhoneNumber());
                    // Appends to the list taken from the profile, then pushes only the contacts
                    // field rather than the whole profile.
                    contactList.add(contact);
                    ProfileManager.getInstance(mActivity).pushSpecificField(Profile.Field.CONTACTS_KEY);
                }
            } else {
                Toast.makeText(mActivity, R.string.not_mobile_phone_number, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mActivity, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
            Logger.e(LogEnum.ES001, TAG);
        }
    }

    public void setCallbackRefreshContactListing(EllcieCallbackGetBoolean cb) {
        // The settings fragment registers this so that onActivityResult can tell it to redraw the
        // contact listing. onDetach and onDestroy reset it to null.
        cbRefreshContactListing = cb;

    }

    public void onBatteryThresholdValueChanged(int threshold) {
        Logger.d(TAG, "onBatteryThresholdValueChanged()");
        // Same two-step pattern as the handlers below: change the field on the profile's
        // Configuration, then push just that key.
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setBatteryLevelThreshold(threshold);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.BATTERY_LEVEL_THRESHOLD_KEY);
    }

    public void onRemindTripBreakValueChanged(int value) {
        Logger.d(TAG, "onRemindTripBreakValueChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setRemindTripBreak(value);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.REMIND_TRIP_BREAK_KEY);
    }

    public void onAlertModeSmsChanged(boolean enabled) {
        Logger.d(TAG, "onAlertModeSmsChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setAlertSms(enabled);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.ALERT_MODE_SMS_KEY);
    }

    public void onAlertPhoneForgetGlassesChanged(boolean enabled) {
        Logger.d(TAG, "onAlertPhoneForgetGlassesChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setAlertPhoneForgetGlasses(enabled);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.ALERT_GLASSES_FORGET_KEY);

    }

    public void onAlertPhoneForgetSmsChanged(boolean enabled) {
        Logger.d(TAG, "onAlertPhoneForgetSmsChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setAlertPhoneForgetSms(enabled);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.ALERT_PHONE_FORGET_KEY);

    }

    public void onStreamingModeChanged(boolean enabled) {
        Logger.d(TAG, "onStreamingModeChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setStreamingEnabled(enabled);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.STREAMING_KEY);

    }

    public void onEyeSensorTypeChanged(EyeSensorTypeEnum newType) {
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setEyeSensorType(newType);

    }

    public void onStreamingTypeChanged(String newType) {
        Logger.d(TAG, "onStreamingTypeChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setStreamingType(newType);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.STREAMING_TYPE_KEY);
    }

    public void onDebugChanged(boolean enabled) {
        Logger.d(TAG, "onDebugChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setDebug(enabled);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.DEBUG_KEY);
    }

    public void onAlwaysAlertChanged(boolean enabled) {
        Logger.d(TAG, "onAlwaysAlertChanged()");
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setAlwaysAlert(enabled);
        // Always-alert is also applied to the glasses singleton at once, not only saved in the
        // profile.
        Glasses.getInstance().setAlwaysAlert(enabled);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.ALWAYS_ALERT_KEY);
    }

    public void onForceShutdownGlasses() {
        Logger.d(TAG, "onForceShutdownGlasses()");
        mActivity.confirmShutdownGlasses();
    }

    public void showContactPicker() {
        mActivity.showContactPicker();
    }

    public void onForgetPhoneStateChanged(boolean activated) {
        // Forget-phone mode is kept only in local shared preferences, not in the pushed profile
        // configuration.
        SharedPreferencesController.getInstance().storeForgetPhoneMode(mActivity, activated);
    }

    private void setAlarmLuminosity(int value) {
        Logger.v(TAG, "setAlarmLuminosity : " + value);
        // The command is sent only when the glasses are connected and ready; otherwise it is
        // dropped, although callers have already saved the value in the profile. No response
        // callback is passed.
        if (Glasses.getInstance().isConnectedAndReady()) {
            Glasses.getInstance().setAlarmLuminosity(value, null);
        }
    }

    private void setNotifLuminosity(int value, EllcieCommandResponse callback) {
        Logger.v(TAG, "setNotifLuminosity : " + value);
        // Same readiness gate as setAlarmLuminosity, but the caller's response callback is passed
        // through to the glasses command.
        if (Glasses.getInstance().isConnectedAndReady()) {
            Glasses.getInstance().setNotifLuminosity(value, callback);
        }
    }

    private void setAlarmVolume(int value) {
        Logger.v(TAG, "setAlarmVolume : " + value);
        if (Glasses.getInstance().isConnectedAndReady()) {
            Glasses.getInstance().setAlarmVolume(value, null);
        }
    }

    private void setNotifVolume(int value, EllcieCommandResponse callback) {
        Logger.v(TAG, "setNotifVolume : " + value);
        if (Glasses.getInstance().isConnectedAndReady()) {
            Glasses.getInstance().setNotifVolume(value, callback);
        }
    }

    public void onLightIntensityChanged(int intensity) {
        Logger.d(TAG, "onLightIntensityChanged()");
        Logger.d(TAG, "onLightIntensityChanged: intensity is: " + intensity);
        Profile profile = ProfileManager.getInstance(mActivity).getProfile();
        String serialNumber = Glasses.getInstance().getSerialNumber();

        // Device settings are looked up by the current glasses serial number. If none exists the
        // profile is left unchanged and nothing is pushed, but the luminosity is still sent to the
        // glasses below.
        DeviceConfiguration deviceConfiguration = profile.getDeviceConfiguration(serialNumber);
        if (deviceConfiguration != null) {
            deviceConfiguration.setLightIntensity(intensity);
            ProfileManager.getInstance(mActivity).pushSpecificDeviceConfig(DeviceConfiguration.Field.LIGHT_INTENSITY_KEY, serialNumber);
        } else {
            Logger.d(TAG, "onLightIntensityChanged: no device configuration found");
        }
        setAlarmLuminosity(intensity);
    }

    public void onBuzzerIntensityChanged(int intensity) {
        Logger.d(TAG, "onBuzzerIntensityChanged()");
        //scale intensity down to the glasses range
        if (intensity != 0) {
            // The slider value is reduced by integer division before it is stored and sent, so 75
            // becomes 7, 100 becomes 10, and 1 to 9 become 0.
            intensity = intensity / 10;
        }


        Profile profile = ProfileManager.getInstance(mActivity).getProfile();
        String serialNumber = Glasses.getInstance().getSerialNumber();

        DeviceConfiguration deviceConfiguration = profile.getDeviceConfiguration(serialNumber);
        if (deviceConfiguration != null) {
            deviceConfiguration.setBuzzerVolume(intensity);
            // Pushes only the buzzer intensity field of the device configuration keyed by this
            // serial number.
            ProfileManager.getInstance(mActivity).pushSpecificDeviceConfig(DeviceConfiguration.Field.BUZZER_INTENSITY_KEY, serialNumber);
        } else {
            Logger.d(TAG, "onLightIntensityChanged: no device configuration found");
        }
        // The same scaled value stored above goes to the glasses as the alarm volume, provided
        // they are connected and ready.
        setAlarmVolume(intensity);
    }

    public void onLightIntensityNotificationChanged(int intensity) {
        Logger.d(TAG, "onLightIntensityNotificationChanged()");

        Profile profile = ProfileManager.getInstance(mActivity).getProfile();
        String serialNumber = Glasses.getInstance().getSerialNumber();

        DeviceConfiguration deviceConfiguration = profile.getDeviceConfiguration(serialNumber);
        if (deviceConfiguration != null) {
            deviceConfiguration.setLightNotification(intensity);
            ProfileManager.getInstance(mActivity).pushSpecificDeviceConfig(DeviceConfiguration.Field.LIGHT_INTENSITY_NOTIFICATION_KEY, serialNumber);
        } else {
            Logger.d(TAG, "onLightIntensityNotificationChanged: no device configuration found");
        }
        // The command's response is ignored by an empty lambda.
        setNotifLuminosity(intensity, error -> {
        });


    }

    public void onBuzzerIntensityNotificationChanged(int intensity) {
        Logger.d(TAG, "onBuzzerIntensityNotificationChanged()");

        //scale intensity down to the glasses range
        if (intensity != 0) {
            // Same integer scaling as onBuzzerIntensityChanged: 40 becomes 4.
            intensity = intensity / 10;
        }

        Profile profile = ProfileManager.getInstance(mActivity).getProfile();
        String serialNumber = Glasses.getInstance().getSerialNumber();

        DeviceConfiguration deviceConfiguration = profile.getDeviceConfiguration(serialNumber);
        if (deviceConfiguration != null) {
            deviceConfiguration.setBuzzerVolumeNotification(intensity);
            ProfileManager.getInstance(mActivity).pushSpecificDeviceConfig(DeviceConfiguration.Field.BUZZER_INTENSITY_NOTIFICATION_KEY, serialNumber);
        } else {
            Logger.d(TAG, "onLightIntensityChanged: no device configuration found");
        }

        // In silent mode the scaled notification volume is still saved to the profile but is not
        // sent to the glasses.
        if (!profile.getConfiguration().isSilentMode()) {
            setNotifVolume(intensity, null);
        }
    }

    private void setSmsCallNotificationsFirebase(boolean enabled) {
        Configuration configuration = ProfileManager.getInstance(mActivity).getProfile().getConfiguration();

        Logger.d(TAG, "setSmsCallNotificationsFirebase: enabled?: " + enabled + ", config: " + configuration);
        // The profile is updated only when a configuration exists. The glasses are updated only
        // when isReadyForUser holds, which is a different check from the isConnectedAndReady used
        // by the volume and luminosity setters.
        if (configuration != null) {
            configuration.setSmsCallNotifications(enabled);
            ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.CALL_NOTIFICATIONS_KEY);
        }

        // Both branches pass the same flag through, so when the glasses are ready they get exactly
        // the enabled value.
        if (enabled && Glasses.getInstance().isReadyForUser()) {
            Glasses.getInstance().enableIncomingCallSmsNotifications(true);
        } else if (!enabled && Glasses.getInstance().isReadyForUser()) {
            Glasses.getInstance().enableIncomingCallSmsNotifications(false);
        }
    }

    public void onSmsCallNotificationsChanged(boolean enabled, EllcieCallbackGetBoolean callback) {
        // Both paths show a toast and save the setting. The caller's callback is called with true
        // only on the enabling path.
        if (!enabled) {
            Toast.makeText(mActivity, mActivity.getString(R.string.congratulation_toast_user_wont_be_notified_when_sms_call_incoming), Toast.LENGTH_LONG).show();
            setSmsCallNotificationsFirebase(false);

        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.congratulation_toast_user_notified_when_sms_call_incoming), Toast.LENGTH_LONG).show();
            setSmsCallNotificationsFirebase(true);
            callback.done(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears the singleton after the base setup, so the next getInstance call builds a fresh
        // controller with no leftover callback.
        sInstance = null;
    }

    @Override
    public void onDestroy() {
        // Releases the fragment callback and the activity but keeps sInstance. A later getInstance
        // call reuses this object and restores mActivity.
        cbRefreshContactListing = null;
        mActivity = null;
    }

    // endregion

    public void scrollToContactList() {
        if (isAttached()) {
            // Posts to the main looper after 500 ms. A UiCommand asking to scroll to the contact
            // form view is then sent over the default EventBus to whichever subscriber handles
            // UiCommand.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            UiCommand uiCommand = new UiCommand();
                            uiCommand.scrollTo(R.id.contact_form_view);
                            EventBus.getDefault().post(uiCommand);
                        }
                    },
                    500);
        }
    }

    public void isGlassesOwner(EllcieCallbackGetBoolean callback) {
        if (isAttached()) {
            // An empty serial number answers false at once without querying Firebase.
            String serialNumber = Glasses.getInstance().getSerialNumber();
            if (!serialNumber.isEmpty()) {
                // The Firebase owner lookup takes three callbacks: the found owner id and two
                // failure paths. Both failure paths answer false.
                FirebaseDataHelper.getInstance().findOwnerBySerialNumber(serialNumber, new EllcieCallbackGetString() {
                    @Override
                    public void done(String ownerId) {
                        String currentUid = FirebaseAuthHelper.getInstance().getCurrentUser().getUid();
                        // Ownership means the signed-in Firebase user's uid equals the stored
                        // owner id. A null owner id therefore gives false.
                        callback.done(currentUid.equals(ownerId));
                    }
                }, new EllcieCallbackGetBoolean() {
                    @Override
                    public void done(boolean success) {
                        callback.done(false);
                    }
                }, new EllcieCallbackGetBoolean() {
                    @Override
                    public void done(boolean success) {
                        callback.done(false);
                    }
                });
            } else {
                callback.done(false);
            }
        }
    }

    public void onEuropAssistanceSwitchChecked(boolean activated) {
        // Saves the assistance service switch in the profile configuration and pushes only its
        // status key.
        ProfileManager.getInstance(mActivity).getProfile().getConfiguration().setEuropAssistanceServiceStatus(activated);
        ProfileManager.getInstance(mActivity).pushSpecificConfig(Configuration.Field.EUROP_ASSISTANCE_STATUS_KEY);
    }

    public void retrieveEuropAssistanceContract(EllcieCallbackGetGeneric<EuropAssistanceContract> callback) {
        if (isAttached()) {
            String serialNumber = Glasses.getInstance().getSerialNumber();
            // Without a serial number there is no contract lookup, and the callback gets
            // NOT_STARTED with "--" as the date text.
            if (!serialNumber.isEmpty()) {
                FirebaseDataHelper.getInstance().getEuropAssistanceContract(Glasses.getInstance().getSerialNumber()
                        , new EllcieCallbackGetGeneric<DataSnapshot>() {
                    @Override
                    public void done(DataSnapshot snapshot) {
                        // A null snapshot means the read failed and is reported as NOT_STARTED,
                        // the same as having no contract.
                        if (snapshot == null) {
                            Logger.e(TAG, "retrieveEuropAssistanceContract: impossible to get europ assistance contract");
                            callback.done(new EuropAssistanceContract(ContractState.NOT_STARTED, "--"));
                        } else if (snapshot.getValue() != null && mActivity != null) {
                            Logger.d(TAG, "retrieveEuropAssistanceContract: europ assistance contract available: "
                                    + snapshot.toString());
                            // fromDate and toDate are read as text and parsed as longs. The end
                            // value is compared with System.currentTimeMillis below, so it is
                            // treated as epoch milliseconds.
                            String startDateString = snapshot.child("fromDate").getValue().toString();
                            String endDateString = snapshot.child("toDate").getValue().toString();
                            Long startDateTimeStamp = Long.valueOf(startDateString);
                            Long endDateTimeStamp = Long.valueOf(endDateString);
                            // Only the formatted end date reaches the callback; the start date is
                            // formatted just for the log line.
                            String startDate = ConvertersApp.convertTimestampToDate(startDateTimeStamp, mActivity);
                            String endDate = ConvertersApp.convertTimestampToDate(endDateTimeStamp, mActivity);
                            Long currentDate = System.currentTimeMillis();
                            Logger.d(TAG, "retrieveEuropAssistanceContract: formattedFromDate: " + startDate);
                            Logger.d(TAG, "retrieveEuropAssistanceContract: formattedToDate: " + endDate);
                            // A contract is expired only once the current time is strictly past
                            // its end. With end 1000 and now 1001 it is EXPIRED; with now equal to
                            // 1000 it is still STARTED.
                            if (currentDate > endDateTimeStamp) {
                                callback.done(new EuropAssistanceContract(ContractState.EXPIRED, endDate));
                            } else {
                                callback.done(new EuropAssistanceContract(ContractState.STARTED, endDate));
                            }
                        } else {
                            Logger.d(TAG, "retrieveEuropAssistanceContract: no europ assistance contract: "
                                    + snapshot.toString());
                            callback.done(new EuropAssistanceContract(ContractState.NOT_STARTED, "--"));
                        }
                    }
                });
            } else {
                callback.done(new EuropAssistanceContract(ContractState.NOT_STARTED, "--"));
            }
        }
    }
}
