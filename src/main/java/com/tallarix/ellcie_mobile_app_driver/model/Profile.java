/*
 * Holds one user's profile in memory and moves it to and from the Firebase Realtime Database.
 * setProfileFromFirebaseData reads data in. It matches each child snapshot's key against the
 * strings in Field and fills the matching field; options, configuration, contacts and devices are
 * built from their own sub-trees. convertForFirebase goes the other way: it writes the same keys
 * into a nested map, asking Options, Contact, DeviceConfiguration and Configuration to convert
 * their own parts. update copies another Profile's values, and addDevice adds glasses
 * configurations keyed by serial number without duplicates.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.UserStatus;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Profile {

    /**
     * Inner (non-static) class wrapping one Insurance object stored under the EUROP_ASSISTANCE_KEY
     * child of the options node. Both constructors assign mInsurance, so toString and
     * convertForFirebase can dereference it.
     */
    public class Options{
        @Override
        public String toString(){
            String res = "";

            res += mInsurance.toString() + "\n";

            return res;
        }

        private class Insurance {
            /**
             * Gson writes this field as "status" and, when reading, also accepts "mStatus" as an
             * alternate name; the other two fields follow the same pattern.
             */
            @SerializedName(alternate = "mStatus", value="status")
            @Expose
            private String mStatus="";

            @SerializedName(alternate = "mFrom", value="from")
            @Expose
            private String mFrom="";

            @SerializedName(alternate = "mUntil", value="until")
            @Expose
            private String mUntil="";

            /**
             * These child keys are shared by the snapshot constructor and convertForFirebase, so
             * reading and writing use the same names.
             */
            private static final String FROM_DATE_KEY = "fromDate";
            private static final String TO_DATE_KEY = "toDate";
            private static final String STATUS_KEY = "status";

            public Insurance() {}

            /**
             * Each of the three children must exist with a value. For a missing child getValue()
             * returns null, and the toString call then throws a NullPointerException. Note that
             * mUntil is read from the "toDate" child.
             */
            public Insurance(@NonNull DataSnapshot insurance) {
                mFrom = insurance.child(FROM_DATE_KEY).getValue().toString();
                mUntil = insurance.child(TO_DATE_KEY).getValue().toString();
                mStatus = insurance.child(STATUS_KEY).getValue().toString();
            }

            @Override
            public String toString(){
                String res="";

                res += "Insurance:\n";
                res += "from: " + mFrom + "\n";
                res += "until: " + mUntil + "\n";
                res += "status: " + mStatus + "\n";

                return res;
            }

            /**
             * This function converts "Insurance" option for firebase format
             */
            public Object convertForFirebase(){
                // Hashtable rejects null keys and values, so this relies on the three fields being
                // non-null; both constructors guarantee that. The result is a small map with keys
                // fromDate, toDate and status.
                Dictionary<String, Object> insurance;
                insurance = new Hashtable<>();

                insurance.put(FROM_DATE_KEY, mFrom);
                insurance.put(TO_DATE_KEY, mUntil);
                insurance.put(STATUS_KEY, mStatus);

                return insurance;
            }
        }

        @Expose
        private Insurance mInsurance;

        private static final String EUROP_ASSISTANCE_KEY = "ea";

        /**
         * Expects the snapshot of the whole options node and descends one level to the insurance
         * sub-tree.
         */
        public Options(@NonNull DataSnapshot options) {
            mInsurance = new Insurance(options.child(EUROP_ASSISTANCE_KEY));
        }

        public Options() {
            mInsurance = new Insurance();
        }

        /**
         * This function converts "Options" for firebase format
         */
        public @NonNull Dictionary<String, Object> convertForFirebase(){
            Dictionary<String, Object> options;
            options = new Hashtable<>();

            // The result nests the insurance map one level down, mirroring the tree that the
            // snapshot constructor reads.
            options.put(EUROP_ASSISTANCE_KEY, mInsurance.convertForFirebase());

            return options;
        }
    }

    private static final String TAG = "Profile";
    @Deprecated
    private String mUsername = "";
    @Expose
    private String mMail = "";
    /**
     * Set only through setIdUser; neither setProfileFromFirebaseData nor convertForFirebase
     * touches it.
     */
    @SuppressWarnings("WeakerAccess")
    private String mIdUser = "";
    @Expose
    private String mAddress = "";
    /**
     * Filled by parsing the stored value's string form as a long, and written back as a number.
     */
    @Expose
    private Long mBirthDay = 0L;
    @Expose
    private String mCellPhone = "";
    @Expose
    private String mCity = "";
    @Expose
    private String mGender = "";
    /**
     * Replaced wholesale each time a contacts sub-tree is read, so contacts removed in the
     * database disappear locally.
     */
    @Expose
    private List<Contact> mContactsCellPhone = new ArrayList<>();
    @Expose
    private String mCountry = "";
    /**
     * Holds device configurations, each identified by its serial number. addDevice never adds a
     * second entry with the same serial.
     */
    @Expose
    private List<DeviceConfiguration> mDevicesBleAddress = new ArrayList<>();
    @Expose
    private String mFirstName = "";
    @Expose
    private String mLastName = "";
    /**
     * Through setCguTimestamp this value can only grow; a snapshot read or update can still set
     * any value.
     */
    @Expose
    private Long mCguTimestamp = 0L;
    @Expose
    private Options mOptions = new Options();
    @Expose
    private Configuration mConfiguration = new Configuration();
    @Expose
    private String mPostCode = "";
    /**
     * Starts as the RELEASE status string, and falls back to it when the database sends an empty
     * role.
     */
    @Expose
    private String mProfileStatus = UserStatus.RELEASE.toString();
    @Expose
    private Boolean mAllowMails = false;
    /**
     * Seeded from the app version name in the constructor, then overwritten by any revision stored
     * in the database.
     */
    @Expose
    private int mRevision=0;
    @Expose
    private String mAppVersion = "";

     // enum associated to fields of the dictionary
    public enum Field{
        /**
         * Each constant's string is the exact child key used when reading snapshots and when
         * building the map in convertForFirebase. Renaming one changes the database layout.
         */
        ADDRESS_KEY("address"), MAIL_KEY("mail"), GENDER_KEY("gender"), BIRTHDAY_KEY("birthDate"), CELLPHONE_KEY("phoneNumber"),
        NEWLETTER_KEY("allowMails"),
        CITY_KEY("city"), COUNTRY_KEY("country"), FIRST_NAME_KEY("firstName"), LAST_NAME_KEY("lastName"), POST_CODE_KEY("postCode"),
        STATUS_KEY("role"), CGU_KEY("acceptTerms"), REVISION_KEY("revision"), TIMESTAMP_KEY("timestamp"), CONFIGURATION_KEY("config"),
        OPTIONS_KEY("options"), CONTACTS_KEY("contacts"), DEVICES_KEY("glasses"), ANDROID_APP_VERSION_KEY("androidAppVersion");

        private String mKey;
        Field(String key){
            mKey = key;
        }
        public String value() {return mKey;}
    }

    /**
     * Flag switched only by blockUpdateTimestamp and releaseUpdateTimestamp. AtomicBoolean lets
     * different threads toggle it without extra locking.
     */
    private AtomicBoolean mLockUpdateTimestamp = new AtomicBoolean(false);


    /**
     * The revision is the third dot-separated part of the build's version name. For example,
     * "2.3.14" splits into three parts, and "14" parses to 14. The version name must have at least
     * three parts and a numeric third part, otherwise construction throws.
     */
    public Profile(){
        //Initialize revision with the current version of the application
        mRevision=Integer.valueOf(BuildConfig.VERSION_NAME.split("\\.")[2]);
    }

    /**
     * This function is called to update Profile instance with the profile information contains inside "dataSnapshot"
     * which was received from firebase
     */
    public void setProfileFromFirebaseData(@NonNull DataSnapshot dataSnapshot){
        // If profile exists in database
        Logger.d(TAG, "setProfileFromFirebaseData()");
        // A snapshot that does not exist leaves every field unchanged. getCurrentUser() must
        // return a signed-in user, or the key comparison below throws.
        if (dataSnapshot.exists()) {
            String key;
            Iterator<DataSnapshot> iterator;

            // The dataSnapshot is from "profile" or is a user sub-tree ?
            // If "profile" sub-tree then we're using the shortcut "userId"
            if (dataSnapshot.getKey().equals(FirebaseAuthHelper.getInstance().getCurrentUser().getUid())) {
                // The snapshot is the user's own node, so each child (firstName, city, contacts,
                // and so on) is matched separately.
                iterator = dataSnapshot.getChildren().iterator();
            }
            else {
                // In this case we create fictive "stack" to iterate only one time with iterator
                List<DataSnapshot> snapshotList = new ArrayList<>();
                snapshotList.add(dataSnapshot);
                // Any other snapshot is treated as a single field: it is wrapped in a one-element
                // list so the loop below runs once and matches on the snapshot's own key. For
                // example, a snapshot keyed "city" updates only mCity.
                iterator = snapshotList.iterator();
            }
            Logger.d(TAG, "setProfileFromFirebaseData: snapshot is:" + dataSnapshot.toString());

            // In first case, iterate over "userId" tree
            // in second case, iterate once with the fictive stack
            while (iterator.hasNext()) {
                DataSnapshot singleSnapshot = iterator.next();

                key = singleSnapshot.getKey();
                Logger.d(TAG, "setProfileFromFirebaseData: key is: " + key);
                // Only a snapshot at the database root has a null key; it is skipped rather than
                // compared.
                if (key == null) {
                    Logger.d(TAG, "setProfileFromFirebaseData: key is null");
                    continue;
                }

                // Independent ifs compare the key against each Field string; at most one branch
                // sets a field. Keys with no branch, including the mail key, leave the profile
                // unchanged.
                if (key.equals(Field.FIRST_NAME_KEY.value())) {
                    mFirstName = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.LAST_NAME_KEY.value())) {
                    mLastName = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.GENDER_KEY.value())) {
                    mGender = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.ADDRESS_KEY.value())) {
                    mAddress = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.GENDER_KEY.value())) {
                    mGender = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.BIRTHDAY_KEY.value())) {
                    // The stored value must print as a whole number, e.g. 123 becomes 123L;
                    // anything else throws NumberFormatException and stops the whole read.
                    mBirthDay = Long.valueOf(singleSnapshot.getValue().toString());
                }
                if (key.equals(Field.CELLPHONE_KEY.value())) {
                    mCellPhone = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.CITY_KEY.value())) {
                    mCity = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.COUNTRY_KEY.value())) {
                    mCountry = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.CGU_KEY.value())) {
                    mCguTimestamp = Long.valueOf(singleSnapshot.getValue().toString());
                }
                if (key.equals(Field.POST_CODE_KEY.value())) {
                    mPostCode = singleSnapshot.getValue().toString();
                }
                if (key.equals(Field.NEWLETTER_KEY.value())) {
                    // parseBoolean gives true only for "true" in any letter case; any other value,
                    // such as "yes" or 1, gives false.
                    mAllowMails = Boolean.parseBoolean(singleSnapshot.getValue().toString());
                }
                if (key.equals(Field.STATUS_KEY.value())) {
                    mProfileStatus = singleSnapshot.getValue().toString();
                    Logger.d(TAG, "setProfileFromFirebaseData: role received: " + mProfileStatus);
                    // An empty role would leave the profile with no status, so it falls back to
                    // RELEASE, matching the field's initial value.
                    if (mProfileStatus.equals("")) {
                        mProfileStatus = UserStatus.RELEASE.toString();
                    }
                }
                if (key.equals(Field.OPTIONS_KEY.value())) {
                    // Replaces the whole Options object; the Insurance constructor requires all
                    // three insurance children to be present.
                    mOptions = new Options(singleSnapshot);
                }
                if (key.equals(Field.REVISION_KEY.value())) {
                    // Overrides the revision derived from the version name in the constructor.
                    mRevision = Integer.valueOf(singleSnapshot.getValue().toString());
                }
                if (key.equals(Field.CONFIGURATION_KEY.value())) {
                    // Unlike options, the existing Configuration object is updated in place, so
                    // references obtained from getConfiguration stay current.
                    updateConfiguration(singleSnapshot);
                }
                if (key.equals(Field.CONTACTS_KEY.value())) {
                    updateContactsCellPhone(singleSnapshot);
                }
                if (key.equals(Field.DEVICES_KEY.value())) {
                    updateDevicesSerialNumber(singleSnapshot);
                }
            }
        }
        else {
            Logger.e(LogEnum.EF004, TAG);
        }
    }

    /**
     * Rebuilds the list from scratch, one configuration per child in snapshot order;
     * configurations previously added locally and not in the snapshot are dropped.
     */
    private void updateDevicesSerialNumber(@NonNull DataSnapshot deviceDataSnapshot) {
        Logger.d(TAG, "updateDevicesSerialNumber");
        mDevicesBleAddress = new ArrayList<>();

        for(DataSnapshot device : deviceDataSnapshot.getChildren()) {
            mDevicesBleAddress.add(new DeviceConfiguration(device));
        }
    }

    private void updateContactsCellPhone(@NonNull DataSnapshot dataSnapshot) {
        Logger.d(TAG, "updateContactsCellPhone");
        // A fresh list replaces the old one, so a list obtained earlier from getContactsCellPhone
        // keeps the stale contacts.
        mContactsCellPhone = new ArrayList<>();

        for (DataSnapshot contact : dataSnapshot.getChildren()) {
            // Each contact child must have a value, since toString is called on it before the
            // Contact is built.
            Logger.d("updateContactsCellPhone", contact.getValue().toString());
            mContactsCellPhone.add(new Contact(contact));
        }
    }

    private void updateConfiguration(@NonNull DataSnapshot dataSnapshot){
        Logger.d(TAG, "updateConfiguration()");
        Logger.d(TAG, "updateConfiguration: dataSnapshot: " + dataSnapshot);
        // Delegates parsing to Configuration, which owns the layout of the config sub-tree.
        mConfiguration.setConfigurationFromFirebaseData(dataSnapshot);
    }


    @Deprecated
    public String getUsername() {
        return mUsername;
    }

    public String getMail() {
        return mMail;
    }

    @SuppressWarnings("WeakerAccess")
    public String getIdUser() {
        return mIdUser;
    }

    @Deprecated
    public void setUsername(@NonNull String username) {
        // The setters below return early when the value is unchanged and otherwise just assign it;
        // they do nothing else, such as notifying listeners.
        if (username.equals(mUsername)) {
            return;
        }
        mUsername = username;
    }

    public void setAppVersion(String mAppVersion) {
        this.mAppVersion = mAppVersion;
    }

    public void setMail(@NonNull String mail) {
        if (mail.equals(mMail)) {
            return;
        }
        mMail = mail;
    }

    @SuppressWarnings("WeakerAccess")
    public void setIdUser(@NonNull String idUser) {
        if (idUser.equals(mIdUser)) {
            return;
        }
        mIdUser = idUser;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(@NonNull String address) {
        if (address.equals(mAddress)) {
            return;
        }
        mAddress = address;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(@NonNull String gender) {
        Logger.d(TAG, "setGender()");
        Logger.d(TAG, "setGender: gender is "+ gender);
        if (gender.equals(mGender)) {
            return;
        }
        mGender = gender;
    }

    public boolean isNewletterAllowed() {
        return mAllowMails;
    }

    public void setNewletterAllowed(boolean allow) {
        if (allow ==  mAllowMails) {
            return;
        }
        mAllowMails = allow;
    }

    public Long getCguTimestamp() { return mCguTimestamp; }

    /**
     * Only moves the acceptance time forward. For example, with a stored 1000, passing 900 keeps
     * 1000 and passing 1200 stores 1200.
     */
    public void setCguTimestamp(@NonNull long cguAcceptTimestamp) {
        if (cguAcceptTimestamp > mCguTimestamp) {
            mCguTimestamp = cguAcceptTimestamp;
        }
    }

    public Long getBirthDay() {
        return mBirthDay;
    }

    public void setBirthDay(@NonNull Long birthDay) {
        if (birthDay == mBirthDay) {
            return;
        }
        mBirthDay = birthDay;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public void setCellPhone(@NonNull String cellPhone) {
        if (cellPhone.equals(mCellPhone)) {
            return;
        }
        mCellPhone = cellPhone;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(@NonNull String city) {
        if (city.equals(mCity)) {
            return;
        }
        mCity = city;
    }

    public List<Contact> getContactsCellPhone() {
        return mContactsCellPhone;
    }

    public void setContactsCellPhone(@NonNull List<Contact> contactsCellPhone) {
        // Stores the caller's list itself, so later changes made by the caller show in this
        // profile and in convertForFirebase.
        mContactsCellPhone = contactsCellPhone;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(@NonNull String country) {
        Logger.d(TAG, "setCountry()");
        Logger.d(TAG, "setCountry: "+country);

        if (country.equals(mCountry)) {
            return;
        }
        mCountry = country;
    }

    public List<DeviceConfiguration> getDevicesBleAddress() {
        return mDevicesBleAddress;
    }

    public void setDevicesBleAddress(@NonNull List<DeviceConfiguration> devicesBleAddress) {
        // Same sharing as for contacts: the caller's list becomes this profile's device list.
        mDevicesBleAddress = devicesBleAddress;
    }

    public int getRevision() {
        return mRevision;
    }
        
    /**
     * Unlike the other setters, this accepts any value, including a lower revision.
     */
    public void setRevision(int revision) {
        if (mRevision != revision) {
            mRevision = revision;
        }
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(@NonNull String firstName) {
        if (firstName.equals(mFirstName)) {
            return;
        }
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(@NonNull String lastName) {
        if (lastName.equals(mLastName)) {
            return;
        }
        mLastName = lastName;
    }

    public Options getOptions() {
        return mOptions;
    }

    /**
     * Stores the given object by reference; its Insurance is what convertForFirebase will write.
     */
    public void setOptions(@NonNull Options options) {
        mOptions = options;
    }

    public String getPostCode() {
        return mPostCode;
    }

    public void setPostCode(@NonNull String postCode) {
        if (postCode.equals(mPostCode)) {
            return;
        }
        mPostCode = postCode;
    }

    /**
     * Returns the live object, which setProfileFromFirebaseData updates in place.
     */
    public Configuration getConfiguration() { return mConfiguration; }

    public String getProfileStatus() {
        return mProfileStatus;
    }

    public void setProfileStatus(@NonNull String profileStatus) {
        if (profileStatus.equals(mProfileStatus)) {
            return;
        }
        mProfileStatus = profileStatus;
    }

    /**
     * This function locks the update of the timestamp of the user.
     */
    public void blockUpdateTimestamp() {
        // compareAndSet only changes the flag when it is false, so calling this twice has the same
        // effect as once.
        mLockUpdateTimestamp.compareAndSet(false, true);
    }

    /**
     * This function unlocks the update of the timestamp of the user.
     */
    public void releaseUpdateTimestamp() {
        // Likewise only clears the flag when it is set; calling it while unlocked does nothing.
        mLockUpdateTimestamp.compareAndSet(true, false);
    }

    /**
     * This function adds a device configuration (it copies the default values) and then it can be modified locally
     * @param serialNumber : serial number of the glasses
     */
    public void addDevice(@NonNull Context context, @NonNull String serialNumber) {
        // Builds a complete configuration first and checks for duplicates last, so a serial number
        // that is already known keeps its existing settings.
        Logger.d(TAG, "addDevice()");

        DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
        DeviceConfiguration defaultGlassesConfiguration = SharedPreferencesController.getInstance()
                .getDefaultGlassesConfiguration(context);

        // Uses the default glasses settings stored in shared preferences when available, copying
        // the four buzzer and light values.
        if (defaultGlassesConfiguration != null) {
            Logger.d(TAG, "addDevice: default glasses conf was downloaded");
            deviceConfiguration.setBuzzerVolume(defaultGlassesConfiguration.getBuzzerVolume());
            deviceConfiguration.setLightIntensity(defaultGlassesConfiguration.getLightIntensity());
            deviceConfiguration.setLightNotification(defaultGlassesConfiguration.getLightNotification());
            deviceConfiguration.setBuzzerVolumeNotification(defaultGlassesConfiguration.getBuzzerVolumeNotification());
        }
        else {
            Logger.d(TAG, "addDevice: default glasses conf wasnt downloaded");
            // Fallback values used when no stored default configuration exists.
            deviceConfiguration.setBuzzerVolume(5);
            deviceConfiguration.setLightIntensity(50);
            deviceConfiguration.setBuzzerVolumeNotification(5);
            deviceConfiguration.setLightNotification(50);
        }
        // The serial number is the identity used by hasDeviceConfiguration, getDeviceConfiguration
        // and as the map key in convertForFirebase.
        deviceConfiguration.setSerialNumber(serialNumber);

        Logger.d(TAG, "addDevice: address: "+deviceConfiguration.getSerialNumber());
        Logger.d(TAG, "addDevice: buzzer volume: "+ deviceConfiguration.getBuzzerVolume());
        Logger.d(TAG, "addDevice: light intensity: "+deviceConfiguration.getLightIntensity());

        // When the serial is already listed, the configuration built above is discarded.
        if (hasDeviceConfiguration(deviceConfiguration.getSerialNumber()) == false) {
            Logger.d(TAG, "addDevice: added!");
            mDevicesBleAddress.add(deviceConfiguration);
        } else {
            Logger.d(TAG, "addDevice: already added");
        }
    }

    @Nullable
    /**
     * This function retrieve the device configuration associated to the serial number
     * @return DeviceConfiguration instance, null if no device configuration is associated to the serial number
     */
    public DeviceConfiguration getDeviceConfiguration(@Nullable String serialNumber) {
        // Linear scan that returns the first configuration whose serial matches. A null argument
        // matches nothing and yields null.
        for(DeviceConfiguration device : mDevicesBleAddress) {
            if (device.getSerialNumber().equals(serialNumber)) {
                return device;
            }
        }
        return null;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * Tells if a device configuration is associated to the given serial number
     *
     * @param serialNumber : serial number of the glasses
     * @return true if a device configuration is associated to the given serial number
     */
    public boolean hasDeviceConfiguration(String serialNumber) {
        // Same scan as getDeviceConfiguration, returning whether any entry matched.
        for(DeviceConfiguration device : mDevicesBleAddress) {
            if (device.getSerialNumber().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This function encode the profile into dictionary, with simplified key, using above enum
     */
    public Map<String, Object> convertForFirebase(){
        // Produces the map written back to the user's node, using Field keys so it mirrors what
        // setProfileFromFirebaseData reads.
        Logger.d(TAG, "convertForFirebase()");
        // HashMap accepts null values, so a null scalar field would be written as-is, unlike the
        // Hashtable-based sub-maps below.
        Map<String, Object> attributesDictionary = new HashMap<>();

        // Mail, user id and username are not part of this map; only the fields below reach the
        // database through it.
        attributesDictionary.put(Field.ADDRESS_KEY.value(), mAddress);
        attributesDictionary.put(Field.BIRTHDAY_KEY.value(), mBirthDay);
        attributesDictionary.put(Field.GENDER_KEY.value(), mGender);
        attributesDictionary.put(Field.NEWLETTER_KEY.value(), mAllowMails);
        attributesDictionary.put(Field.CELLPHONE_KEY.value(), mCellPhone);
        attributesDictionary.put(Field.CITY_KEY.value(), mCity);
        attributesDictionary.put(Field.COUNTRY_KEY.value(), mCountry);
        attributesDictionary.put(Field.FIRST_NAME_KEY.value(), mFirstName);
        attributesDictionary.put(Field.LAST_NAME_KEY.value(), mLastName);
        attributesDictionary.put(Field.POST_CODE_KEY.value(), mPostCode);
        attributesDictionary.put(Field.STATUS_KEY.value(), mProfileStatus);
        attributesDictionary.put(Field.CGU_KEY.value(), mCguTimestamp);
        attributesDictionary.put(Field.REVISION_KEY.value(), mRevision);
        attributesDictionary.put(Field.ANDROID_APP_VERSION_KEY.value(), mAppVersion);

        Logger.d(TAG, "convertForFirebase: nb devices: "+ mDevicesBleAddress.size());

        // Iterate through "contacts" variable (composed by list of the contacts object)
        Dictionary<String, Object> contactsDictionary = new Hashtable<>();
        // Contacts are keyed by their contact id. Hashtable throws on a null id or a null
        // converted value, and two contacts with the same id leave only the later one.
        for(Contact contact: mContactsCellPhone) {
            contactsDictionary.put(contact.getContactId() , contact.convertForFirebase());
        }
        // And enter new values
        attributesDictionary.put(Field.CONTACTS_KEY.value(), contactsDictionary);

        // Iterate through "devices" variable (composed of the devices list)
        Dictionary<String, Object> lastDevicesDictionary = new Hashtable<>();
        // Devices are keyed by serial number, matching how updateDevicesSerialNumber reads each
        // child. A repeated serial keeps only the last configuration.
        for(DeviceConfiguration device : mDevicesBleAddress) {
            Logger.d(TAG, "convertForFirebase: device address: "+device.getSerialNumber());
            lastDevicesDictionary.put(device.getSerialNumber(), device.convertForFirebase());
        }
        //And enter them
        attributesDictionary.put(Field.DEVICES_KEY.value(), lastDevicesDictionary);

        //Iterate through "options" variable (composed by the options dictionary)
        Dictionary<String, Object> optionsDictionary = mOptions.convertForFirebase();
        //And enter them
        attributesDictionary.put(Field.OPTIONS_KEY.value(), optionsDictionary);

        // Enter the converted configuration
        attributesDictionary.put(Field.CONFIGURATION_KEY.value(), mConfiguration.convertForFirebase());

        return attributesDictionary;
    }

    @Override
    public String toString(){
        // Logs on every call. Unlike convertForFirebase, the text includes the mail address.
        Logger.d(TAG, "toString()");

        StringBuilder profile = new StringBuilder();

        profile.append("address: ").append(mAddress).append("\n");
        profile.append("birthday: ").append(mBirthDay).append("\n");
        profile.append("cell phone: ").append(mCellPhone).append("\n");
        profile.append("mail: ").append(mMail).append("\n");
        profile.append("city: ").append(mCity).append("\n");
        profile.append("country: ").append(mCountry).append("\n");
        profile.append("first name: ").append(mFirstName).append("\n");
        profile.append("last name: ").append(mLastName).append("\n");
        profile.append("post code: ").append(mPostCode).append("\n");
        profile.append("cgu timestamp: ").append(mCguTimestamp).append("\n");
        profile.append("profile status: ").append(mProfileStatus).append("\n");
        profile.append("app version: ").append(mAppVersion).append("\n");

        profile.append("Contacts\n");
        // Each contact becomes a line of the form "-> first, last, phone".
        for(Contact contact: mContactsCellPhone) {
            profile.append("-> ").append(contact.getFirstName());
            profile.append(", ");
            profile.append(contact.getLastName()).append(", ");
            profile.append(contact.getPhoneNumber() ).append("\n");
        }

        profile.append("Devices associated\n");
        for(DeviceConfiguration device : mDevicesBleAddress) {
            profile.append("-> ").append(device.toString()).append("\n");
        }

        profile.append(mOptions.toString());

        return profile.toString();
    }

    /**
     * This function updates the profile from another profile. All fields are copied
     * except the user id and the username.
     *
     * @param newProfile : profile that will be used to update
     */
    public void update(@NonNull Profile newProfile) {
        // Copies references, not copies: afterwards this profile shares its Options, Configuration
        // and both lists with newProfile, so a change made through either profile shows in both.
        Logger.d(TAG, "update()");

        mAddress = newProfile.getAddress();
        mGender = newProfile.getGender();
        mAllowMails = newProfile.isNewletterAllowed();
        mAppVersion = newProfile.getAppVersion();

        mBirthDay = newProfile.getBirthDay();
        mCellPhone = newProfile.getCellPhone();
        mMail = newProfile.getMail();

        mCity = newProfile.getCity();
        mCountry = newProfile.getCountry();
        mFirstName = newProfile.getFirstName();
        mLastName = newProfile.getLastName();
        mPostCode = newProfile.getPostCode();
        mCguTimestamp = newProfile.getCguTimestamp();
        mProfileStatus = newProfile.getProfileStatus();
        mOptions = newProfile.getOptions();
        mConfiguration = newProfile.getConfiguration();
        // Because the lists are shared, adding a device to either profile afterwards adds it to
        // both.
        mContactsCellPhone = newProfile.getContactsCellPhone();
        mDevicesBleAddress = newProfile.getDevicesBleAddress();
        mRevision = newProfile.getRevision();


    }
}
