/*
 * Holds the data for one support ticket, covering the user, glasses, session, message and the
 * phone it was sent from. convertForFirebase turns it into a nested key/value structure: ticket
 * fields at the top level and device details under the phone key. Setters just store values and do
 * no checking.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import java.util.Dictionary;
import java.util.Hashtable;

public class SupportIssue {

    private Long mTimestamp;
    private String mUid;
    private String mGlassesSerialNumber;
    private String mSessionId;
    private String mSubject;
    /**
     * The only field with a default value. All the others start as null.
     */
    private String mSubjectPrecision = "";
    private String mMessage;

    private String mProductPhone;
    private String mOsVersion;
    private String mHardwareVersion;
    private String mManufacturer;
    private String mPhoneModel;

    private static final String TIMESTAMP_KEY           = "ts";
    private static final String UID_KEY                 = "uid";
    private static final String GLASSES_SN_KEY          = "glasses";
    private static final String SESSION_ID_KEY          = "sid";
    /**
     * Holds the value of mSubject, while the subject key below holds mSubjectPrecision. The
     * Firebase names differ from the field names.
     */
    private static final String CATEGORY_KEY            = "category";
    private static final String SUBJECT_KEY             = "subject";
    private static final String MESSAGE_KEY             = "message";

    /**
     * Key of the nested dictionary holding the device details listed below.
     */
    private static final String PHONE_SUBDIR_KEY        = "phone";

    private static final String PRODUCT_KEY             = "product";
    private static final String OS_VERSION_KEY          = "os_version";
    private static final String HARDWARE_VERSION_KEY    = "hardware_version";
    private static final String MANUFACTURER_KEY        = "manufacturer";
    private static final String PHONE_MODEL_KEY         = "model";

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getGlassesSerialNumber() {
        return mGlassesSerialNumber;
    }

    public void setGlassesSerialNumber(String glassesSerialNumber) {
        mGlassesSerialNumber = glassesSerialNumber;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSubjectPrecision() {
        return mSubjectPrecision;
    }

    public void setSubjectPrecision(String subjectPrecision) {
        mSubjectPrecision = subjectPrecision;
    }

    public String getProductPhone() {
        return mProductPhone;
    }

    public void setProductPhone(String productPhone) {
        mProductPhone = productPhone;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        mHardwareVersion = hardwareVersion;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public String getPhoneModel() {
        return mPhoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        mPhoneModel = phoneModel;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * The unchecked warning is suppressed because the nested phone dictionary uses a raw type.
     * Hashtable rejects null values with a NullPointerException, so every field except
     * mSubjectPrecision must be set before this is called, including the boxed mTimestamp. The
     * result is a new pair of Hashtables on each call.
     */
    @SuppressWarnings("unchecked")
    public Dictionary<String, Object> convertForFirebase() {
        Dictionary<String, Object> ticket = new Hashtable<>();

        ticket.put(TIMESTAMP_KEY, mTimestamp);
        ticket.put(UID_KEY, mUid);
        ticket.put(GLASSES_SN_KEY, mGlassesSerialNumber);
        ticket.put(SESSION_ID_KEY, mSessionId);
        ticket.put(CATEGORY_KEY, mSubject);
        ticket.put(SUBJECT_KEY, mSubjectPrecision);
        ticket.put(MESSAGE_KEY, mMessage);

        Dictionary phone = new Hashtable<>();
        phone.put(PRODUCT_KEY, mProductPhone);
        phone.put(OS_VERSION_KEY, mOsVersion);
        phone.put(HARDWARE_VERSION_KEY, mHardwareVersion);
        phone.put(MANUFACTURER_KEY, mManufacturer);
        phone.put(PHONE_MODEL_KEY, mPhoneModel);
        ticket.put(PHONE_SUBDIR_KEY, phone);

        return ticket;
    }
}
