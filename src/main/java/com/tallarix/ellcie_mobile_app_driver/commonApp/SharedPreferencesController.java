package com.tallarix.ellcie_mobile_app_driver.commonApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.features.OtaEnum;
import com.tallarix.ellcie_mobile_app_driver.model.Configuration;
import com.tallarix.ellcie_mobile_app_driver.model.DeviceConfiguration;
import com.tallarix.ellcie_mobile_app_driver.model.FirmwareOta;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * SharedPreferences controller
 */

public class SharedPreferencesController {
    //TAG
    private static final String TAG = "SharedPrefsCtrl";
    // KEY VALUES
    private static final String IS_FIRST_CONNECTION = "firstConnection";
    /**
     * The string values, not the constant names, are the keys written to disk, so changing a value
     * leaves data already stored under the old key unreachable.
     */
    private static final String MAC_ADDRESS = "macAdress";
    private static final String DEVICE_NAME = "deviceName";
    private static final String PROFILE = "profile";
    private static final String CONNECTION_STATE = "connectionState";
    private static final String DEVICE_STATE = "deviceState";
    private static final String PHONE_NUMBER = "phone_number";
    private static final String FIRMWARE_OTA = "firmwareOta";
    private static final String SERIAL_NUMBER_AFFECTED_FOR_OTA = "serialNumberAffectedForOta"; //Serial number of the device that ask for cal data.
    private static final String SESSION_ID_ASKED_FOR_OTA = "previousSessionId";  //Session Id of the serial number that ask for cal data (same as the one configured on the device).
    private static final String TIME_USER_NOTIFIED_ABOUT_NEW_FIRMWARE = "timeUserNotifiedAboutNewFirmware";
    private static final String REGISTRATION_DATE = "registrationDate"; //Date of user registration
    private static final String NEXT_TIME_RECALL_MAIL_VERIFICATION = "checkMailRemainingTime"; //Time of next user email verification query
    private static final String DEFAULT_USER_CONFIG = "defaultUserConfig"; //Default user configuration for glasses device
    private static final String DEFAULT_GLASSES_CONFIG = "defaultGlassesConfig"; //Default glasses configuration
    private static final String CALIBRATION_MODE = "calibrationEnabled"; //Calibration mode status
    private static final String FORGET_PHONE_MODE = "forgotten_phone"; //Forget phone mode status
    private static final String DB_VERSION = "dbVersion"; //Db Version
    private static final String DB_STATE = "dbState"; //Db State
    private static final String MAJOR_VERSION = "majorVersion";
    private static final String STREAMING_MODE = "dataStreamingEnabled"; //Streaming mode status
    /**
     * Same key text as the literal "serialNumber" written by storeDeviceInformation and read by
     * getSerialNumberVersion, so all three use one stored entry.
     */
    private static final String SERIAL_NUMBER = "serialNumber"; //serial number of last connected device
    // ROOT DIR
    private static final String ROOT_DIR = "ellcie";
    /**
     * Returned by getDbVersion whenever no version is stored, including after removeDbInformation
     * or clearAll.
     */
    public static final String UNDEFINED_DB = "-1";

    /**
     * Constructor
     */
    private SharedPreferencesController() {
    }

    /// GETTERS / SETTERS

    /**
     * Retrieve Profile from SharedPreferences
     *
     * @param context current context
     * @return Profile
     */
    @Nullable
    public Profile getProfile(Context context) {
        Logger.d(TAG, "getProfile()");
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with @Expose are read. storeProfile builds Gson with the same rule,
        // so a field without @Expose is dropped on store and left at its default on read.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        // Private "ellcie" file that holds every key of this class except the phone number, which
        // lives in the default preferences.
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        final String profileJson = ellcieSP.getString(PROFILE, null);
        // A missing key returns null without any parsing, so callers must handle a null profile.
        if (profileJson != null) {
            Logger.d(TAG, "getProfile: profileJson is: " + profileJson);
            Profile profile;
            profile = gson.fromJson(profileJson, Profile.class);
            Logger.d(TAG, "getProfile: profile is: " + profile.toString());
            return profile;
        }
        return null;
    }

    /**
     * Store Profile in SharedPreferences
     *
     * @param context current context
     * @param profile profile to store
     */
    public void storeProfile(Context context, Profile profile) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        final String json = gson.toJson(profile);
        Logger.d(TAG, "storeProfile: json is: " + json);
        editor.putString(PROFILE, json);
        // commit writes synchronously and blocks the calling thread until the write is done. Its
        // success flag is ignored here.
        editor.commit();
    }

    /**
     * Remove Profile in SharedPreferences
     *
     * @param context current context
     */
    public void removeProfile(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.remove(PROFILE);
        editor.commit();
    }

    /**
     * Clear all data from SharedPreference
     *
     * @param context current context
     */
    public void clearAll(Context context) {
        Logger.d(TAG, "clearAll()");
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // Removes every key in the "ellcie" file, so isFirstUsage becomes true again and OTA, DB
        // and configuration data are gone. The phone number in the default preferences stays, and
        // the slot_0.bin and slot_1.bin files on disk are not deleted.
        editor.clear();
        editor.commit();
    }

    /**
     * Get instance of SharedPreferencesController
     *
     * @return SharedPreferencesController instance
     */
    public static SharedPreferencesController getInstance() {
        // The holder class is only loaded on first call, so the single instance is created lazily,
        // and class loading makes that creation thread-safe without locking.
        return SharedPreferencesController.SharedPreferencesControllerHolder.INSTANCE;
    }

    /**
     * Get first usage state
     *
     * @param context current context
     * @return true if first usage (default true)
     */
    public boolean isFirstUsage(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Reports true until setFirstUsage stores a value, and again after clearAll.
        return ellcieSP.getBoolean(IS_FIRST_CONNECTION, true);
    }

    /**
     * Set first usage state
     *
     * @param context          current context
     * @param isFirstConnexion state to set
     */
    public void setFirstUsage(Context context, boolean isFirstConnexion) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putBoolean(IS_FIRST_CONNECTION, isFirstConnexion);
        editor.commit();
    }

    /**
     * Set information about the user
     *
     * @param context current context
     * @param name    name to set
     * @param mail    mail to set
     * @param idUser  idUser to set
     * @deprecated
     */
    @Deprecated
    public void storeUserInfo(Context context, String name, String mail, String idUser) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // These raw keys are not among the constants above. They are read back only through
        // getUserName, getMail and getUserId.
        editor.putString("username", name);
        editor.putString("mail", mail);
        editor.putString("idUser", idUser);
        editor.commit();

    }

    /**
     * Retrieve id of user and return a string (return "" if not defined)
     *
     * @param context current context
     * @return String retrive : idUser
     * @deprecated
     */
    @Deprecated
    public String getUserId(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // "" when storeUserInfo has never run.
        return ellcieSP.getString("idUser", "");
    }

    /**
     * Retrieve name of user and return a string (return default user name if not defined)
     *
     * @param context current context
     * @return String retrive : name
     * @deprecated
     */
    @Deprecated
    public String getUserName(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Falls back to the default_user_name string resource, so the result depends on the device
        // locale when nothing is stored.
        return ellcieSP.getString("username", context.getString(R.string.default_user_name));
    }

    /**
     * Retrieve mail of user and return a string (return default mail if not defined)
     *
     * @param context current context
     * @return String retrive : mail (return default mail if not defined)
     * @deprecated
     */
    @Deprecated
    public String getMail(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Falls back to the default_mail string resource when nothing is stored.
        return ellcieSP.getString("mail", context.getString(R.string.default_mail));
    }

    /**
     * Retrieve mac adress device  and return a string (return "" if not defined)
     *
     * @param context current context
     * @return String retrive mac address (return "" if not defined)
     */
    public String getDeviceMacAdress(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // "" means no device has been stored yet.
        return ellcieSP.getString(MAC_ADDRESS, "");
    }

    /**
     * Retrieve device name and return a string (return "Ellcie Healthy glasses" if not defined)
     *
     * @param context current context
     * @return String retrive name address (return "Ellcie Healthy glasses" if not defined)
     */
    public String getDeviceName(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        return ellcieSP.getString(DEVICE_NAME, "Ellcie Healthy glasses");
    }

    /**
     * Store device mac address
     *
     * @param context    current context
     * @param deviceName the device name to store
     * @param macAdress  the device mac address to store
     */
    public void storeMacAdress(Context context, String deviceName, String macAdress) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // Address and name go into one commit, so they always change together.
        editor.putString(MAC_ADDRESS, macAdress);
        editor.putString(DEVICE_NAME, deviceName);
        editor.commit();
    }

    /**
     * Store device information (serialNumber, appVersion and DeviceVersion)
     *
     * @param context       current context
     * @param serialNumber  serial number to store
     * @param deviceVersion device version to store
     * @param appVersion    app version to store
     * @deprecated
     */
    @Deprecated
    public void storeDeviceInformation(Context context, String serialNumber, String deviceVersion, String appVersion) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // Each of the three keys is read by its own getter: getSerialNumberVersion,
        // getCurrentVersion and getLastAppVersion. All three are written in a single commit.
        editor.putString("serialNumber", serialNumber);
        editor.putString("currentVersion", deviceVersion);
        editor.putString("lastAppVersion", appVersion);
        editor.commit();
    }

    /**
     * Retrieve phone number stocked, if is null return "Default"
     *
     * @param context current context
     * @return String : phone number
     * @deprecated
     */
    @Deprecated
    @NonNull
    public String getPhoneNumber(Context context) {
        // Uses the app's default preferences rather than the "ellcie" file, so clearAll does not
        // reset this value.
        final SharedPreferences ellcieSP = PreferenceManager.getDefaultSharedPreferences(context);
        return ellcieSP.getString(PHONE_NUMBER, "Default");
    }

    /**
     * Set phone number in SharedPreferences
     *
     * @param context current context
     * @param phone   phone number to store
     * @return true Success , false : failed
     * @deprecated
     */
    @Deprecated
    public boolean storePhoneNumber(Context context, @Nullable String phone) {
        final SharedPreferences ellcieSP = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = ellcieSP.edit();
        // null is stored as "Default", so getPhoneNumber cannot tell a null store, a stored
        // "Default" and a value that was never set apart.
        if (phone == null) {
            editor.putString(PHONE_NUMBER, "Default");
        } else {
            editor.putString(PHONE_NUMBER, phone);
        }
        // Only writer here that passes the commit result back to the caller.
        return editor.commit();
    }

    /**
     * Get stored registrationDate
     *
     * @return Long : registrationDate
     */
    public Long getRegistrationDate(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // 0 when no date has been stored.
        return ellcieSP.getLong(REGISTRATION_DATE, 0L);
    }

    /**
     * Store registrationDate in SharedPreferences
     *
     */
    public void storeRegistrationDate(Context context, @NonNull Long registrationDate) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // The Long is unboxed, so passing null throws NullPointerException.
        editor.putLong(REGISTRATION_DATE, registrationDate);
        editor.commit();
    }

    /**
     * Store next time we ask server if registered email has been verified.
     *
     * @param context       : Current context
     * @param nextVerifTime : Given time in ms.
     */
    public void storeVerificationMailNextTime(Context context, long nextVerifTime) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putLong(NEXT_TIME_RECALL_MAIL_VERIFICATION, nextVerifTime);
        editor.commit();
    }

    /**
     * Get next time we ask server if registered email has been verified.
     *
     * @param context : current context
     * @return Given time in ms.
     */
    public long getVerificationMailNextTime(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // 0 when nothing has been stored.
        return ellcieSP.getLong(NEXT_TIME_RECALL_MAIL_VERIFICATION, 0);
    }

    /**
     * Get current version
     *
     * @param context : current context
     * @return currentVersion return "" if not defined
     */
    public String getCurrentVersion(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Only the deprecated storeDeviceInformation writes this key.
        return ellcieSP.getString("currentVersion", "");
    }

    /**
     * Clear all data for OTA
     * all data stored as
     * SESSION_ID_ASKED_FOR_OTA
     * SERIAL_NUMBER_AFFECTED_FOR_OTA
     * TIME_USER_NOTIFIED_ABOUT_NEW_FIRMWARE
     * FIRMWARE_OTA
     *
     * @param context current context
     */
    public void clearAllDataForOta(Context context) {
        // Four independent commits. removeFirmwareOta also deletes the slot files on disk.
        removeSerialNumberAffectedForOta(context);
        removeSessionIdAskedForOta(context);
        removeTimeUserNotifiedAboutOta(context);
        removeFirmwareOta(context);
    }

    /**
     * Store FirmwareOTA in SharedPreference
     *
     * @param context current context
     * @param firmOta firmware to store in SharedPreference
     */
    public void storeFirmwareOta(Context context, FirmwareOta firmOta) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // Same @Expose-only rule as getFirmwareOta, so both sides serialize the same fields.
        final String json = gson.toJson(firmOta);
        Logger.d(TAG, "store firmware for ota : " + json);
        editor.putString(FIRMWARE_OTA, json);
        editor.commit();
    }

    /**
     * Get FirmwareOTA from SharedPreference
     *
     * @param context current context
     */
    @Nullable
    public FirmwareOta getFirmwareOta(Context context) {
        Logger.d(TAG, "getFirmwareOta()");
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        FirmwareOta firmOta;
        final String profileJson = ellcieSP.getString(FIRMWARE_OTA, null);
        if (profileJson != null) {
            Logger.d(TAG, "getProfile: profileJson is: " + profileJson);
            firmOta = gson.fromJson(profileJson, FirmwareOta.class);
            Logger.d(TAG, "getProfile: profile is: " + firmOta.toString());
            return firmOta;
        }
        return null;
    }

    /**
     * Get OtaEnum
     *
     * @param context current context
     * @return OtaEnum : Value indicated if the firmware is available in the memory (to decide if we have to
     * start download the firmware from the server
     */
    public OtaEnum isFirmwareAvailable(Context context) {
        Logger.d(TAG, "isFirmwareAvailable()");
        // The stored metadata is checked first. Without it the result is
        // NO_FIRMWARE_AVAILABLE_MEMORY even if slot files exist on disk.
        if (getFirmwareOta(context) != null) {
            Logger.d(TAG, "isFirmwareAvailable: firmware ota info NOT null");
            // get files
            final File slot0File = new File(context.getFilesDir() + "/slot_0.bin");
            final File slot1File = new File(context.getFilesDir() + "/slot_1.bin");

            // Only the existence of the files is checked, not their size or content. If just one
            // of the two is present, the result is OTA_FILES_MISSING_MEMORY.
            if (slot0File.exists() && slot1File.exists()) {
                Logger.d(TAG, "isFirmwareAvailable: FIRMWARE AVAILABLE MEMORY");
                return OtaEnum.FIRMWARE_AVAILABLE_MEMORY;
            } else {
                Logger.d(TAG, "isFirmwareAvailable: OTA_FILES_MISSING_MEMORY");
                return OtaEnum.OTA_FILES_MISSING_MEMORY;
            }
        } else {
            Logger.d(TAG, "isFirmwareAvailable: firmware ota information null");
            return OtaEnum.NO_FIRMWARE_AVAILABLE_MEMORY;
        }
    }

    /**
     * Remove FirmwareOTA from SharedPreference
     *
     * @param context current context
     */
    public void removeFirmwareOta(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // The metadata key is removed before the files are touched.
        editor.remove(FIRMWARE_OTA);
        editor.commit();

        final File slot0File = new File(context.getFilesDir() + "/slot_0.bin");
        final File slot1File = new File(context.getFilesDir() + "/slot_1.bin");

        // Files are deleted only when both exist. A single remaining file is left in place, and
        // the results of delete() are ignored.
        if (slot0File.exists() && slot1File.exists()) {
            // delete the file
            slot0File.delete();
            slot1File.delete();
        }
    }

    /**
     * Get last time when user was notified about Ota in sharedPreference
     *
     * @param context current context
     * @return Long : time in ms
     */
    public Long getTimeUserNotifiedAboutOTA(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // 0 when no notification time has been stored or after removeTimeUserNotifiedAboutOta.
        return ellcieSP.getLong(TIME_USER_NOTIFIED_ABOUT_NEW_FIRMWARE, 0L);
    }

    /**
     * Set last time when user was notified about Ota in sharedPreference
     *
     * @param context                       current context
     * @param timeUserNotifiedAboutNewFirm: Given time in ms.
     */
    public void storeTimeUserNotifiedAboutOTA(Context context, Long timeUserNotifiedAboutNewFirm) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // The Long is unboxed, so passing null throws NullPointerException.
        editor.putLong(TIME_USER_NOTIFIED_ABOUT_NEW_FIRMWARE, timeUserNotifiedAboutNewFirm);
        editor.commit();
    }

    /**
     * Remove last time when user was notified about Ota in sharedPreference
     *
     * @param context current context
     */
    public void removeTimeUserNotifiedAboutOta(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.remove(TIME_USER_NOTIFIED_ABOUT_NEW_FIRMWARE);
        editor.commit();
    }

    /**
     * Get stored sessionIdAskedForOTA
     *
     * @return String : sessionIdAskedForOTA
     */
    @Nullable
    public String getSessionIdAskedForOta(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // "Default" marks an absent key, so a session id stored as the literal "Default" is also
        // returned as null.
        String sessionIdAskedForOTA = ellcieSP.getString(SESSION_ID_ASKED_FOR_OTA, "Default");

        if (sessionIdAskedForOTA.equals("Default")) {
            return null;
        } else {
            return (sessionIdAskedForOTA);
        }

    }

    /**
     * Store sessionIdAskedForOTA in SharedPreferences
     *
     * @param context          current context
     * @param sessionIdAskedForOTA sessionIdAskedForOTA value to store
     */
    public void storeSessionIdAskedForOta(Context context, String sessionIdAskedForOTA) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putString(SESSION_ID_ASKED_FOR_OTA, sessionIdAskedForOTA);
        editor.commit();
    }

    /**
     * Remove sessionIdAskedForOTA in SharedPreferences
     *
     * @param context current context
     */
    public void removeSessionIdAskedForOta(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.remove(SESSION_ID_ASKED_FOR_OTA);
        editor.commit();
    }

    /**
     * Get serial number of affected devices for Ota from SharedPreferences
     *
     * @param context current context
     * @return String serial number affected for Ota
     */
    @Nullable
    public String getSerialNumberAffectedForOTA(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        String deviceAffectedForOTA = ellcieSP.getString(SERIAL_NUMBER_AFFECTED_FOR_OTA, "Default");
        // "Default" marks an absent key, so a serial number stored as the literal "Default" is
        // also returned as null.
        if (deviceAffectedForOTA.equals("Default")) {
            return null;
        } else {
            return deviceAffectedForOTA;
        }
    }

    /**
     * Store device affected for OTA in SharedPreferences
     *
     * @param context                      current context
     * @param serialNumberAffectedForOTA serial number of device affected for OTA to store
     */
    public void storeSerialNumberAffectedForOTA(Context context, String serialNumberAffectedForOTA) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putString(SERIAL_NUMBER_AFFECTED_FOR_OTA, serialNumberAffectedForOTA);
        editor.commit();
    }

    /**
     * Remove serial number of device affected for Ota in SharedPreferences
     *
     * @param context current context
     */
    public void removeSerialNumberAffectedForOta(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.remove(SERIAL_NUMBER_AFFECTED_FOR_OTA);
        editor.commit();
    }

    /**
     * Get last User Eye Profile App version
     *
     * @param context current context
     * @return lastAppVersion last app version, return "" if not defined
     * @deprecated
     */
    @Deprecated
    public String getLastAppVersion(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        return ellcieSP.getString("lastAppVersion", "");
    }

    /**
     * Get Last SerialNumber version
     *
     * @param context current context
     * @return lastSerialNumber last SerialNumber, return "" if not defined
     */
    public String getSerialNumberVersion(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Reads the same entry as the SERIAL_NUMBER key.
        return ellcieSP.getString("serialNumber", "");
    }

    /**
     * Store device state
     *
     * @param context : app context
     * @param state   : service state
     */
    public void storeDeviceState(Context context, String state) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putString(DEVICE_STATE, state);
        editor.commit();
    }

    /**
     * Get device state
     *
     * @param context : app context
     */
    public String getDeviceState(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // "" when no state has been stored.
        return ellcieSP.getString(DEVICE_STATE, "");
    }

    /**
     * Check if default user configuration has been given to Ellcie device
     *
     * @param context : app context
     */
    public boolean defaultUserConfigurationExist(Context context) {
        Logger.d(TAG, "defaultUserConfigExist()");

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // The literal "default" marks an absent key. Any other stored text counts as present,
        // whether or not it parses as a Configuration.
        String json = ellcieSP.getString(DEFAULT_USER_CONFIG, "default");

        boolean exist = true ;

        if (json.equals("default")) {
            exist = false;
        }

        Logger.d(TAG, "defaultUserConfigExist: exist: " + exist);

        return exist;
    }

    /**
     * Get DefaultUserConfiguration in SharedPreferences
     *
     * @param context : app context
     */
    @Nullable
    public Configuration getDefaultUserConfiguration(Context context) {
        Logger.d(TAG, "getDefaultUserConfig()");

        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Uses null as the absence marker, unlike defaultUserConfigurationExist, which uses
        // "default".
        final String configJson = ellcieSP.getString(DEFAULT_USER_CONFIG, null);
        if (configJson != null) {
            Logger.d(TAG, "getDefaultUserConfig: configJson is: " + configJson);
            final Configuration config = gson.fromJson(configJson, Configuration.class);
            Logger.d(TAG, "getDefaultUserConfig: config is: " + config.toString());
            return config;
        }
        return null;
    }

    /**
     * Store DefaultUserConfiguration in SharedPreference
     *
     * @param context : app context
     * @param config  : Configuration
     */
    public void storeDefaultUserConfiguration(Context context, Configuration config) {
        Logger.d(TAG, "storeDefaultUserConfiguration()");

        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        final String json = gson.toJson(config);
        Logger.d(TAG, "storeDefaultUserConfiguration: json is: " + json);
        editor.putString(DEFAULT_USER_CONFIG, json);
        editor.commit();

        // Reads the value back only for logging, which costs an extra preferences read and a JSON
        // parse on every store.
        Logger.d(TAG, "storeDefaultUserConfiguration: exist ? " + defaultUserConfigurationExist(context));
        Logger.d(TAG, "storeDefaultUserConfiguration: config is: " + getDefaultUserConfiguration(context));

    }

    /**
     * Check if default glasses configuration has been given to User Device
     *
     * @param context : app context
     */
    public boolean defaultGlassesConfigurationExist(Context context) {
        Logger.d(TAG, "defaultGlassesConfigurationExist()");

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // The literal "default" marks an absent key. Any other stored text counts as present.
        String json = ellcieSP.getString(DEFAULT_GLASSES_CONFIG, "default");

        boolean exist = true ;

        if (json.equals("default")) {
            exist = false;
        }

        Logger.d(TAG, "defaultGlassesConfigurationExist: exist: " + exist);

        return exist;
    }

    /**
     * Get DefaultGlassesConfiguration in SharedPreferences
     *
     * @param context : app context
     */
    @Nullable
    public DeviceConfiguration getDefaultGlassesConfiguration(Context context) {
        Logger.d(TAG, "getDefaultGlassesConfiguration()");

        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // null means nothing is stored, and no parsing is attempted in that case.
        final String configJson = ellcieSP.getString(DEFAULT_GLASSES_CONFIG, null);
        if (configJson != null) {
            Logger.d(TAG, "getDefaultGlassesConfiguration: configJson is: " + configJson);
            DeviceConfiguration config = gson.fromJson(configJson, DeviceConfiguration.class);
            Logger.d(TAG, "getDefaultGlassesConfiguration: config is: " + config.toString());
            return config;
        }
        return null;
    }

    /**
     * Store DefaultGlassesConfiguration in SharedPreference
     *
     * @param context : app context
     * @param config  : Configuration
     */
    public void storeDefaultGlassesConfiguration(Context context, DeviceConfiguration config) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        final Gson gson = gsonBuilder.create();
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        // Only @Expose fields are written, matching getDefaultGlassesConfiguration.
        final String json = gson.toJson(config);
        Logger.d(TAG, "storeDefaultGlassesConfiguration: json is: " + json);
        editor.putString(DEFAULT_GLASSES_CONFIG, json);
        editor.commit();
    }

    /**
     * Check if calibration mode is enabled or not
     *
     * @param context : app context
     */
    public boolean isCalibrationMode(Context context) {
        Logger.d(TAG, "isCalibrationMode()");

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // false until storeCalibrationMode has run, and again after clearAll.
        boolean isCalibrationModeEnabled = ellcieSP.getBoolean(CALIBRATION_MODE, false);

        return isCalibrationModeEnabled;
    }

    /**
     * Store calibration mode enable status
     *
     * @param context : app context
     * @param enable  : Calibration mode enabled or not
     */
    public void storeCalibrationMode(Context context, boolean enable) {
        Logger.d(TAG, "storeCalibrationMode()");
        Logger.d(TAG, "storeCalibrationMode: calibrationMode: " + enable);

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putBoolean(CALIBRATION_MODE, enable);
        editor.commit();

    }

    /**
     * Check if forget phone mode is enabled or not
     *
     * @param context : app context
     */
    public boolean isForgetPhoneMode(Context context) {
        Logger.d(TAG, "isForgetPhoneMode()");

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // false until storeForgetPhoneMode has run, and again after clearAll.
        boolean isForgetPhoneModeEnabled = ellcieSP.getBoolean(FORGET_PHONE_MODE, false);

        return isForgetPhoneModeEnabled;
    }

    /**
     * Store forget phone mode enable status
     *
     * @param context : app context
     * @param enable  : forget phone mode enabled or not
     */
    public void storeForgetPhoneMode(Context context, boolean enable) {
        Logger.d(TAG, "storeForgetPhoneMode()");
        Logger.d(TAG, "storeForgetPhoneMode: enable: " + enable);

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putBoolean(FORGET_PHONE_MODE, enable);
        editor.commit();

    }

    public String getMajorVersion(Context context) {
        Logger.d(TAG, "getDbVersion()");
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // "" when no major version has been stored.
        return ellcieSP.getString(MAJOR_VERSION, "");
    }

    public void storeMajorVersion(Context context, String version) {
        Logger.d(TAG, "storeMajorVersion()");
        Logger.d(TAG, "storeMajorVersion: enable: " + version);

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putString(MAJOR_VERSION, version);
        editor.commit();

    }

    /**
     * Get DB version
     *
     * @param context current context
     * @return stored DB version, UNDEFINED_DB if not defined
     */
    public String getDbVersion(Context context) {
        Logger.d(TAG, "getDbVersion()");
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // Falls back to UNDEFINED_DB ("-1"), not "", when nothing is stored.
        return ellcieSP.getString(DB_VERSION, UNDEFINED_DB);
    }

    /**
     * Store DB version
     *
     * @param context current context
     * @param version DB version to store
     */
    public void storeDbVersion(Context context, String version) {
        Logger.d(TAG, "storeDbVersion()");

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putString(DB_VERSION, version);
        editor.commit();

    }

    /**
     * Get DB state
     *
     * @param context current context
     * @return stored DB state, "" if not defined
     */
    public String getDbState(Context context) {
        Logger.d(TAG, "getDbState()");
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        // "" when nothing is stored, unlike getDbVersion, which returns "-1".
        return ellcieSP.getString(DB_STATE, "");
    }


    /**
     * Store DB State
     *
     * @param context current context
     * @param state   DB state to store
     */
    public void storeDbState(Context context, String state) {
        Logger.d(TAG, "storeDbState()");

        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.putString(DB_STATE, state);
        editor.commit();
    }

    /**
     * Remove DB version and DB state
     *
     * @param context current context
     */
    public void removeDbInformation (Context context) {
        // Two separate commits. Afterwards getDbVersion returns "-1" and getDbState returns "".
        removeDbVersion(context);
        removeDbState(context);
    }

    /**
     * Remove DB version
     *
     * @param context current context
     */
    private void removeDbVersion(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.remove(DB_VERSION);
        editor.commit();
    }

    /**
     * Remove DB state
     *
     * @param context current context
     */
    private void removeDbState(Context context) {
        final SharedPreferences ellcieSP = context.getSharedPreferences(ROOT_DIR, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = ellcieSP.edit();
        editor.remove(DB_STATE);
        editor.commit();
    }

    /**
     * Singleton
     */
    private static class SharedPreferencesControllerHolder {
        private static final SharedPreferencesController INSTANCE = new SharedPreferencesController();
    }
}
