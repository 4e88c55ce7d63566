/*
 * Holds the user's alert, streaming and sensor settings, each with a default set where the field
 * is declared. Gson annotations give each field a snake_case JSON name, and a few also accept the
 * Java field name when reading. Firebase uses a separate set of key names from the Field enum.
 * convertForFirebase writes thirteen settings into a Hashtable under those keys, and
 * setConfigurationFromFirebaseData reads keys back, overwriting a field only when its child node
 * exists. isStreamingEnabled can return true whatever the stored flag is, when the profile's
 * status forces streaming.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Dictionary;
import java.util.Hashtable;

public class Configuration {
    private static final String TAG = "Configuration";

    /**
     * Default 25. Gson stores it as battery_level_threshold and Firebase as batteryAlertThreshold,
     * so the same setting has two spellings.
     */
    @Expose
    @SerializedName("battery_level_threshold")
    private int mBatteryLevelThreshold = 25;

    /**
     * Default 90. In Firebase this is stored under restAlertPeriod.
     */
    @Expose
    @SerializedName("remind_trip_break")
    private int mRemindTripBreak = 90;

    @Expose
    @SerializedName("alert_sms")
    private boolean mAlertSms = true;

    /**
     * No Field key maps to this, so it is never written to or read from Firebase; only Gson and
     * the setter change it.
     */
    @Expose
    @SerializedName("alert_glasses")
    private boolean mAlertGlasses = true;

    /**
     * Despite the field name, Firebase stores it under phoneDistanceAlert, and the accessors call
     * it isAlertPhoneForgetSms.
     */
    @Expose
    @SerializedName("alert_forget_sms")
    private boolean mAlertForgetSms = false;

    @Expose
    @SerializedName("always_alert")
    private boolean mAlwaysAlert = false;

    /**
     * Stored in Firebase under glassesDistanceAlert.
     */
    @Expose
    @SerializedName("alert_forget_glasses")
    private boolean mAlertForgetGlasses = false;

    @Expose
    @SerializedName("silent_mode")
    private boolean mSilentMode = false;

    /**
     * Stored in Firebase under glassesSmsCallReceivedAlert.
     */
    @Expose
    @SerializedName("incoming_sms_call_notifications")
    private boolean mSmsCallNotifications = false;

    /**
     * With alternate, Gson reads either "streaming" or "mStreaming" from JSON but always writes
     * "streaming".
     */
    @Expose
    @SerializedName(alternate = "mStreaming", value = "streaming")
    boolean mStreaming = false;

    /**
     * Starts as SensorEnum.getDefault() turned into text. It is kept as free text and is not
     * checked against SensorEnum here.
     */
    @Expose
    @SerializedName(alternate = "mStreamingType", value = "streaming_type")
    String mStreamingType = SensorEnum.getDefault().toString();

    @Expose
    @SerializedName(alternate = "mShowGraph", value = "show_graph")
    boolean mShowGraph = false;

    @Expose
    @SerializedName(alternate = "mDebug", value = "debug")
    boolean mDebug = false;

    /**
     * Has no Field key, so Firebase loading never changes it.
     */
    @Expose
    @SerializedName(alternate = "mEyeSensorType", value = "sensorType")
    EyeSensorTypeEnum mEyeSensorType = EyeSensorTypeEnum.getDefault();

    @Expose
    @SerializedName("europAssistanceService")
    boolean mEuropAssistanceService = true;

    /**
     * Firebase key names. convertForFirebase and setConfigurationFromFirebaseData both look up
     * keys through value(), so a key renamed here changes both paths.
     */
    public enum Field{
        BATTERY_LEVEL_THRESHOLD_KEY("batteryAlertThreshold"), REMIND_TRIP_BREAK_KEY("restAlertPeriod"),

        // alerts
        ALERT_MODE_SMS_KEY("alertSMS"), ALERT_GLASSES_FORGET_KEY("glassesDistanceAlert"),
        ALERT_PHONE_FORGET_KEY("phoneDistanceAlert"), SILENT_MODE_KEY("silentMode"),

        STREAMING_KEY("streaming"), STREAMING_TYPE_KEY("streamingType"),
        SHOW_GRAPH_KEY("showGraph"), DEBUG_KEY("debug"), ALWAYS_ALERT_KEY("alwaysAlert"),

        // sms or call notifications
        CALL_NOTIFICATIONS_KEY("glassesSmsCallReceivedAlert"),

        EUROP_ASSISTANCE_STATUS_KEY("europAssistanceService");

        private String mKey;

        Field(String key) {
            this.mKey = key;
        }

        public String value() {
            return mKey;
        }
    }

    /**
     * Gson uses a no-argument constructor when one exists, so the field initialisers run and any
     * key missing from the JSON keeps its default.
     */
    public Configuration() {}

    /**
     * Hashtable throws NullPointerException on a null value, so mStreamingType must not be null
     * when this is called.
     */
    public Dictionary<String, Object> convertForFirebase() {
        Dictionary<String, Object> dictionary = new Hashtable<>();
        dictionary.put(Field.BATTERY_LEVEL_THRESHOLD_KEY.value(), mBatteryLevelThreshold);
        dictionary.put(Field.REMIND_TRIP_BREAK_KEY.value(), mRemindTripBreak);
        dictionary.put(Field.ALERT_MODE_SMS_KEY.value(), mAlertSms);
        dictionary.put(Field.ALERT_PHONE_FORGET_KEY.value(), mAlertForgetSms);
        dictionary.put(Field.ALERT_GLASSES_FORGET_KEY.value(), mAlertForgetGlasses);
        dictionary.put(Field.SILENT_MODE_KEY.value(), mSilentMode);
        dictionary.put(Field.STREAMING_KEY.value(), mStreaming);
        dictionary.put(Field.STREAMING_TYPE_KEY.value(), mStreamingType);
        dictionary.put(Field.SHOW_GRAPH_KEY.value(), mShowGraph);
        dictionary.put(Field.DEBUG_KEY.value(), mDebug);
        dictionary.put(Field.ALWAYS_ALERT_KEY.value(), mAlwaysAlert);
        dictionary.put(Field.CALL_NOTIFICATIONS_KEY.value(), mSmsCallNotifications);
        dictionary.put(Field.EUROP_ASSISTANCE_STATUS_KEY.value(), mEuropAssistanceService);
        return dictionary;
    }

    public void setConfigurationFromFirebaseData(DataSnapshot dataSnapshot) {
        // A snapshot that does not exist leaves every field unchanged.
        if (!dataSnapshot.exists()) {
            return;
        }
        // The value is turned into text and then parsed. A stored number 30 gives "30" and then
        // 30, but 30.0 gives "30.0", which makes Integer.valueOf throw NumberFormatException.
        if (dataSnapshot.child(Field.BATTERY_LEVEL_THRESHOLD_KEY.value()).exists())
            mBatteryLevelThreshold = Integer.valueOf(dataSnapshot.child(Field.BATTERY_LEVEL_THRESHOLD_KEY.value()).getValue().toString());
        if (dataSnapshot.child(Field.REMIND_TRIP_BREAK_KEY.value()).exists())
            mRemindTripBreak = Integer.valueOf(dataSnapshot.child(Field.REMIND_TRIP_BREAK_KEY.value()).getValue().toString());
        if (dataSnapshot.child(Field.ALERT_MODE_SMS_KEY.value()).exists()) {
            Logger.d(TAG, "setConfigurationFromFirebaseData: Alert mode sms : " + dataSnapshot.child(Field.ALERT_MODE_SMS_KEY.value()).getValue());
            // Boolean.valueOf gives true only for "true" in any letter case; any other text, such
            // as "yes" or "1", gives false.
            mAlertSms = Boolean.valueOf(dataSnapshot.child(Field.ALERT_MODE_SMS_KEY.value()).getValue().toString());
            Logger.d(TAG, "setConfigurationFromFirebaseData: alert : " + mAlertSms);
        }
        if (dataSnapshot.child(Field.ALERT_PHONE_FORGET_KEY.value()).exists())
            mAlertForgetSms = Boolean.valueOf(dataSnapshot.child(Field.ALERT_PHONE_FORGET_KEY.value()).getValue().toString());
        if (dataSnapshot.child(Field.ALERT_GLASSES_FORGET_KEY.value()).exists())
            mAlertForgetGlasses = Boolean.valueOf(dataSnapshot.child(Field.ALERT_GLASSES_FORGET_KEY.value()).getValue().toString());
        // hasChild here checks the same thing as child(...).exists() above: whether the key is
        // present.
        if (dataSnapshot.hasChild(Field.STREAMING_KEY.value())) {
            mStreaming = Boolean.valueOf(dataSnapshot.child(Field.STREAMING_KEY.value()).getValue().toString());
            Logger.d(TAG, "setProfileFromFirebaseData: streaming is: " + mStreaming);
        }
        if (dataSnapshot.hasChild(Field.STREAMING_TYPE_KEY.value())) {
            // The text is copied as it is, with no check against SensorEnum.
            mStreamingType = dataSnapshot.child(Field.STREAMING_TYPE_KEY.value()).getValue().toString();
            Logger.d(TAG, "setProfileFromFirebaseData: streaming type is: " + mStreamingType);
        }
        if (dataSnapshot.hasChild(Field.SHOW_GRAPH_KEY.value())) {
            mShowGraph = Boolean.valueOf(dataSnapshot.child(Field.SHOW_GRAPH_KEY.value()).getValue().toString());
            Logger.d(TAG, "setProfileFromFirebaseData: show graph is: " + mShowGraph);
        }
        if (dataSnapshot.hasChild(Field.DEBUG_KEY.value())) {
            mDebug = Boolean.valueOf(dataSnapshot.child(Field.DEBUG_KEY.value()).getValue().toString());
            Logger.d(TAG, "setProfileFromFirebaseData: debug is: " + mDebug);
        }
        if (dataSnapshot.hasChild(Field.ALWAYS_ALERT_KEY.value())) {
            mAlwaysAlert = Boolean.valueOf(dataSnapshot.child(Field.ALWAYS_ALERT_KEY.value()).getValue().toString());
            Logger.d(TAG, "setProfileFromFirebaseData: alwaysAlert is: " + mAlwaysAlert);
        }

        if (dataSnapshot.hasChild(Field.CALL_NOTIFICATIONS_KEY.value())) {
            mSmsCallNotifications = Boolean.valueOf(dataSnapshot.child(Field.CALL_NOTIFICATIONS_KEY.value()).getValue().toString());
            Logger.d(TAG, "setProfileFromFirebaseData: sms call incoming notifs: " + mSmsCallNotifications);
        }

        if (dataSnapshot.hasChild(Field.EUROP_ASSISTANCE_STATUS_KEY.value())) {
            mEuropAssistanceService = Boolean.valueOf(dataSnapshot.child(Field.EUROP_ASSISTANCE_STATUS_KEY.value()).getValue().toString());
            Logger.d(TAG, "setProfileFromFirebaseData: europ assistance contract enabled: " + mEuropAssistanceService);
        }
    }


    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    /**
     * The profile status is looked up through ProfileManager on every call. If
     * FeaturePermissionLoader forces left/right eye streaming for that status, this returns true
     * even when mStreaming is false.
     */
    public boolean isStreamingEnabled(HomeActivity activity) {
        String status = ProfileManager.getInstance(activity).getProfile().getProfileStatus();
        if (FeaturePermissionLoader.getInstance().isForceLeftRightEyeStreaming(status))
            return true;

        return mStreaming;
    }

    public void setStreamingEnabled(boolean streaming) {

        // Returning early when the value is unchanged gives the same result as assigning it.
        if (this.mStreaming == streaming)
            return;

        this.mStreaming = streaming;
    }

    public String streamingType() {
        return mStreamingType;
    }

    public void setStreamingType(String type) {
        this.mStreamingType = type;
    }

    public EyeSensorTypeEnum getEyeSensorType() {
        return mEyeSensorType;
    }

    public void setEyeSensorType(EyeSensorTypeEnum eyeSensorType) {
        this.mEyeSensorType = eyeSensorType;
    }

    public boolean getEuropAssistanceServiceStatus() {
        return mEuropAssistanceService;
    }

    public void setEuropAssistanceServiceStatus(boolean europAssistanceService) {
        this.mEuropAssistanceService = europAssistanceService;
    }

    public boolean showGraph() {
        return mShowGraph;
    }

    public void setShowGraph(boolean mShowGraph) {
        this.mShowGraph = mShowGraph;
    }

    public int getBatteryLevelThreshold() {
        return mBatteryLevelThreshold;
    }

    public void setBatteryLevelThreshold(int batteryLevelThreshold) {
        this.mBatteryLevelThreshold = batteryLevelThreshold;
    }

    public boolean isAlwaysAlert() {
        return mAlwaysAlert;
    }

    public void setAlwaysAlert(boolean alwaysAlert) {
        this.mAlwaysAlert = alwaysAlert;
    }

    public int getRemindTripBreak() {
        return mRemindTripBreak;
    }

    public void setRemindTripBreak(int mRemindTripBreak) {
        this.mRemindTripBreak = mRemindTripBreak;
    }


    public boolean isAlertSms() {
        return mAlertSms;
    }

    public void setAlertSms(boolean mAlertSms) {
        this.mAlertSms = mAlertSms;
    }

    public boolean isAlertGlasses() {
        return mAlertGlasses;
    }

    public void setAlertGlasses(boolean mAlertGlasses) {
        this.mAlertGlasses = mAlertGlasses;
    }

    /**
     * Returns the value Firebase stores under phoneDistanceAlert.
     */
    public boolean isAlertPhoneForgetSms() {
        return mAlertForgetSms;
    }

    public void setAlertPhoneForgetSms(boolean mAlertPhoneForget) {
        this.mAlertForgetSms = mAlertPhoneForget;
    }

    /**
     * Returns the value Firebase stores under glassesDistanceAlert.
     */
    public boolean isAlertPhoneForgetGlasses() {
        return mAlertForgetGlasses;
    }

    public void setAlertPhoneForgetGlasses(boolean mAlertPhoneForget) {
        this.mAlertForgetGlasses = mAlertPhoneForget;
    }

    public void setSilentMode(boolean mSilentMode) {
        // Logs every call, even when the value does not change.
        Logger.d(TAG, "setSilentMode()");
        this.mSilentMode = mSilentMode;
    }

    public boolean isSilentMode() {return this.mSilentMode;}

    public void setSmsCallNotifications(boolean enabled) {
        this.mSmsCallNotifications = enabled;
    }

    public boolean isEnabledSmsCallNotifications() {
        return this.mSmsCallNotifications;
    }

    /**
     * Lists eight settings: battery, silent mode, SMS alert, trip break, glasses distance, phone
     * distance, call/SMS notifications and the assistance contract, each line ending in "\n".
     * Streaming, graph, debug, always-alert, glasses alert and sensor type are left out.
     */
    @Override
    public String toString() {
        String battery = "battery level: " + mBatteryLevelThreshold;
        String silent = "silent mode: " + mSilentMode;
        String sms = "alert sms: " + mAlertSms;
        String tripBreak = "alert remind trip break: " + mRemindTripBreak;
        String glassesDistance = "glasses distance alert: " + mAlertForgetGlasses;
        String phoneDistance = "phone distance alert: " + mAlertForgetSms;
        String callAndSmsNotifs = "sms, call incoming notification enabled: " + mSmsCallNotifications;
        String isEuropAssistEnabled = "europ assistance contract enabled: " + mEuropAssistanceService;
        String result = battery + "\n" + silent + "\n" + sms + "\n" + tripBreak + "\n" + glassesDistance + "\n" + phoneDistance + "\n" + callAndSmsNotifs + "\n" + isEuropAssistEnabled + "\n";
        return result;
    }
}
