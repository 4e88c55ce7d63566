/*
 * Keeps one shared driver profile in memory, saves it to shared preferences and syncs it with
 * Firebase through FirebaseDataHelper, and tells registered subscribers whenever it changes. At
 * startup, loadProfile reads the locally saved copy, and fetchProfileFirebase then merges the
 * remote profile, migrates it with ProfileUpgrader and writes it back when needed. Every push
 * method saves the whole profile locally before sending data to Firebase. Remote field snapshots
 * go through onDataSnapshotReceived and onProfilUpdated to notifySubscribers. softReset, which
 * onDestroy also calls, drops the subscribers, the Firebase listeners and the singleton.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility.ProfileUpgrader;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.IProfileSubscriber;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
    Class helper for profile
*/
public class ProfileManager implements INetworkSubscriber, ILifeAppCycleListener {

    private static final String TAG = "ProfileManager";

    /**
     * Replaced on every getInstance call. It is used only for shared-preferences reads and writes,
     * and a null value makes storeProfile do nothing.
     */
    private Context                         mContext;
    /**
     * Starts as an empty Profile. loadProfile replaces the object, but Firebase updates change it
     * in place, so a reference from getProfile taken before loadProfile keeps pointing at the old
     * object.
     */
    private Profile                         mProfile;
    /**
     * A concurrent queue, so subscribers can be added or removed while notifySubscribers iterates,
     * without a ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<IProfileSubscriber>  mProfileSubscribers;

    private static ProfileManager           sProfileManager = null;

    /**
     * Builds the instance on first use. Every call, including the first, swaps in the given
     * context, so the context from the most recent caller is the one used to store data.
     */
    public static ProfileManager getInstance(Context context) {
        if (sProfileManager == null) {
            sProfileManager = new ProfileManager(context);
        }
        sProfileManager.setContext(context);
        return sProfileManager;
    }

    /**
     * Once the static reference is cleared, the next getInstance builds a new manager with a fresh
     * empty Profile. Callers still holding this instance keep working on the old one.
     */
    public void softReset() {
        Logger.d(TAG, "softReset()");
        removeAllSubscribers();
        removeAllListeners();
        sProfileManager = null;
    }

    /**
     * Runs softReset first. The stored profile can still be removed afterwards because this
     * instance keeps its own mContext.
     */
    public void hardReset() {
        softReset();
        SharedPreferencesController.getInstance().removeProfile(mContext);
    }

    /**
     * The contains check keeps duplicates out, so each subscriber gets exactly one
     * onProfileChanged per change.
     */
    public void addSubscriber(IProfileSubscriber subscriber) {
        if (mProfileSubscribers.contains(subscriber) == false) {
            mProfileSubscribers.add(subscriber);
        }
    }

    public void removeSubscriber(IProfileSubscriber subscriber) {
        if (mProfileSubscribers.contains(subscriber) == true) {
            mProfileSubscribers.remove(subscriber);
        }
    }

    public void removeAllSubscribers() { mProfileSubscribers.clear();}

    /**
     * Runs on the caller's thread and passes every subscriber the same live mProfile object, not a
     * copy.
     */
    private void notifySubscribers() {
        for (IProfileSubscriber subscriber: mProfileSubscribers) {
            subscriber.onProfileChanged(mProfile);
        }
    }

    private ProfileManager(Context context) {
        mContext = context;
        mProfile= new Profile();
        mProfileSubscribers = new ConcurrentLinkedQueue<>();
    }

    /**
     * Returns false and leaves the current profile untouched when nothing is saved in shared
     * preferences.
     */
    public boolean loadProfile() {
        boolean returnValue = false;
        Logger.d(TAG, "loadProfile()");

        Profile profile = SharedPreferencesController.getInstance().getProfile(mContext);
        if (profile != null) {
            Logger.d(TAG, "loadProfile: profile loaded exist");
            mProfile = profile;
            returnValue = true;
        }
        return returnValue;
    }

    public Profile getProfile() {
        return mProfile;
    }

    /**
     * Saves the whole profile even when a caller pushes only one field, so the local copy always
     * matches memory.
     */
    private void storeProfile() {
        if (mContext != null) {
            SharedPreferencesController.getInstance().storeProfile(mContext, mProfile);
        }
    }

    /**
     * Saves locally first, then overwrites the whole remote profile with the in-memory one.
     */
    public void pushProfileEntirely() {
        storeProfile();
        FirebaseDataHelper.getInstance().pushProfileEntirely(mProfile);
    }

    /**
     * Complete means the terms were accepted (a nonzero CGU timestamp) and all eight identity and
     * address fields are non-null and non-empty. For example, a profile with every field filled
     * but an empty city returns false.
     */
    public boolean isProfileComplete() {
        Logger.d(TAG, "isProfileComplete()");
        String firstName    = mProfile.getFirstName();
        String lastName     = mProfile.getLastName();
        String birthDay     = String.valueOf(mProfile.getBirthDay());
        String phoneNumber  = mProfile.getCellPhone();
        String country      = mProfile.getCountry();
        String address      = mProfile.getAddress();
        String postCode     = mProfile.getPostCode();
        String city         = mProfile.getCity();
        long cguTimestamp   = mProfile.getCguTimestamp();

        boolean isProfileCompleted = false;

        // An accepted-terms timestamp of 0 fails the check at once, however fully the other fields
        // are filled.
        if (cguTimestamp == 0) {
            Logger.d(TAG, "isProfileComplete: false");
            return false;
        }
        if (firstName != null   &&
            lastName != null    &&
            birthDay != null    &&
            phoneNumber != null &&
            country != null     &&
            address != null     &&
            postCode != null    &&
            city != null) {

            if (firstName.length() > 0      &&
                lastName.length() > 0       &&
                birthDay.length() > 0       &&
                phoneNumber.length() > 0    &&
                country.length() > 0        &&
                address.length() > 0        &&
                postCode.length() > 0       &&
                city.length() > 0) {
                isProfileCompleted = true;
            }
        }

        Logger.d(TAG, "isProfileComplete: " + isProfileCompleted);
        return isProfileCompleted;
    }

    /**
     * Enables the Firebase profile listener with a callback that first switches the listener off,
     * so it acts on one result only. If no remote profile exists, the local one is upgraded and
     * pushed as the new remote copy. Otherwise the remote data is merged into mProfile and
     * subscribers are notified. cbDone always receives true.
     */
    public void fetchProfileFirebase(final EllcieCallbackGetBoolean cbDone) {
        EllcieCallbackGetGeneric<Profile> cb = new EllcieCallbackGetGeneric<Profile>() {
            @Override
            public void done(Profile profile) {
                // The listener is disabled before the profile is handled, so the pushes made below
                // are not delivered back into this callback.
                FirebaseDataHelper.getInstance().disableProfileEventListener();
                if (profile == null) {
                    // A new profile is written at the app's revision, so it is not migrated later.
                    ProfileUpgrader.update(mProfile);
                    pushProfileEntirely();
                } else {
                    mProfile.update(profile);
                    // A profile of an older revision is migrated and written back whole.
                    if (ProfileUpgrader.update(mProfile)) {
                        pushProfileEntirely();
                    }
                    onProfilUpdated();
                }
                cbDone.done(true);
            }
        };

        FirebaseDataHelper.getInstance().enableProfileEventListener(cb);
    }

    /**
     * Reads one field once. A snapshot that does not exist leaves the profile and subscribers
     * untouched, but cbDone still receives true.
     */
    public void readSpecificProfileField(@NonNull Profile.Field whichField, final EllcieCallbackGetBoolean cbDone) {
        EllcieCallbackGetGeneric<DataSnapshot> cb = new EllcieCallbackGetGeneric<DataSnapshot>() {
            @Override
            public void done(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    onDataSnapshotReceived(dataSnapshot);
                }
                cbDone.done(true);
            }
        };

        FirebaseDataHelper.getInstance().readProfileField(whichField.value(), cb);
    }

    /**
     * A null list is ignored. Each field gets its own listener, and its snapshots are applied with
     * no exists check, unlike readSpecificProfileField.
     */
    public void listenSpecificProfileFields(@Nullable List<Profile.Field> whichFields) {
        Logger.d(TAG, "listenSpecificProfileFields()");
        if (whichFields == null) {
            return;
        }
        Logger.d(TAG, "listenSpecificProfileFields: list len: " + whichFields.size());
        for (Profile.Field aWhichFields : whichFields) {
            Logger.d(TAG, "listenSpecificProfileFields: field: " + aWhichFields.name());
            FirebaseDataHelper.getInstance().addListenerForSpecificFieldProfile(aWhichFields, new EllcieCallbackGetGeneric<DataSnapshot>() {
                @Override
                public void done(DataSnapshot dataSnapshot) {
                    onDataSnapshotReceived(dataSnapshot);
                }
            });
        }
    }

    public void removeAllListeners() {
        Logger.d(TAG, "removeAllListeners()");
        FirebaseDataHelper.getInstance().removeAllListeners();
        return;
    }

    /**
     * Joins first and last name with one space. A null part shows up as the text "null", because
     * that is how StringBuilder appends null.
     */
    public String getFirstNameLastName() {
        Logger.d(TAG, "getFirstNameLastName()");
        String firstNameLastName = new StringBuilder().append(mProfile.getFirstName())
                .append(" ")
                .append(mProfile.getLastName()).toString();
        Logger.d(TAG, "getFirstNameLastName: " + firstNameLastName);
        return firstNameLastName;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Only logs the new state. Network changes trigger no sync here.
     */
    @Override
    public void onNetworkStateChanged(boolean isOnline) {
        Logger.d(TAG, "onNetworkStateChanged: connected ? " + isOnline);
    }

    /**
     * The map is sent to Firebase as given and is not applied to mProfile. Only the existing
     * in-memory profile is saved locally.
     */
    public void pushSpecificFields(Map<String, Object> fields) {
        storeProfile();
        FirebaseDataHelper.getInstance().pushSpecificProfileFields(fields);
    }

    /**
     * The profile is saved locally even when no configuration exists for this serial number. In
     * that case nothing is pushed.
     */
    public void pushDeviceConfig(String serialNumber) {
        storeProfile();
        if (mProfile.hasDeviceConfiguration(serialNumber) == false) {
            Logger.d(TAG, "pushDeviceConfig: configuration not found for " + serialNumber);
            return;
        }
        Map<String, Object> deviceConfigMap = mProfile.getDeviceConfiguration(serialNumber).convertForFirebase();
        FirebaseDataHelper.getInstance().pushDeviceConfig(serialNumber, deviceConfigMap);
    }

    /**
     * Converts the whole device configuration to its Firebase map, then sends only the value
     * stored under the chosen field's key.
     */
    public void pushSpecificDeviceConfig(DeviceConfiguration.Field deviceConfField, String serialNumber) {
        storeProfile();
        Map<String, Object> deviceConfiguration = mProfile.getDeviceConfiguration(serialNumber).convertForFirebase();
        Object value = deviceConfiguration.get(deviceConfField.value());
        FirebaseDataHelper.getInstance().pushSpecificDeviceConfig(deviceConfField, serialNumber, value);
    }

    /**
     * Same pattern for the profile-wide configuration: convert the whole dictionary, then push the
     * single value under the field's key.
     */
    public void pushSpecificConfig(Configuration.Field whichField) {
        storeProfile();
        Dictionary<String, Object> configurationMap = mProfile.getConfiguration().convertForFirebase();
        Object value = configurationMap.get(whichField.value());
        FirebaseDataHelper.getInstance().pushSpecificProfileConfig(whichField, value);
    }

    /**
     * Picks the one value out of the full Firebase conversion of the profile, so each field is
     * sent in the same form a full push uses.
     */
    public void pushSpecificField(Profile.Field whichField) {
        storeProfile();
        Map<String, Object> profileMap = mProfile.convertForFirebase();
        Object value = profileMap.get(whichField.value());
        FirebaseDataHelper.getInstance().pushSpecificProfileField(whichField, value);
    }

    /**
     * A looser check than isProfileComplete: it looks only at first name, last name and birthday,
     * and ignores the accepted-terms timestamp.
     */
    private boolean profileIsCompleted(Profile profile) {
        String firstName    = profile.getFirstName();
        String lastName     = profile.getLastName();
        String birthDay     = String.valueOf(profile.getBirthDay());

        boolean profileIsCompleted = false;

        if (firstName != null   &&
                lastName != null    &&
                birthDay != null) {

            if (firstName.length() > 0      &&
                    lastName.length() > 0   &&
                    birthDay.length() > 0    &&
                    birthDay.length() > 0) {
                profileIsCompleted = true;
            }
        }
        return profileIsCompleted;
    }

    /**
     * Writes the snapshot into the existing Profile object, then notifies, so subscribers see the
     * change on the same object they already hold.
     */
    private void onDataSnapshotReceived(DataSnapshot dataSnapshot) {
        Logger.d(TAG, "ProfileManager: done: " + dataSnapshot.toString());
        mProfile.setProfileFromFirebaseData(dataSnapshot);
        onProfilUpdated();
    }

    /**
     * Public, so code that edits the profile directly can trigger the same logging and subscriber
     * notification.
     */
    public void onProfilUpdated() {
        Logger.d(TAG, "onProfilUpdated()");
        Logger.d(TAG, "onProfilUpdated: firstName: " + mProfile.getFirstName());
        Logger.d(TAG, "onProfilUpdated: lastName: " + mProfile.getLastName());
        Logger.d(TAG, "onProfilUpdated: role: " + mProfile.getProfileStatus());
        Logger.d(TAG, "onProfilUpdated: config: " + mProfile.getConfiguration().toString());

        notifySubscribers();
    }

    public Configuration getProfileConfiguration() {
        return mProfile.getConfiguration();
    }

    /**
     * Null when the profile has no configuration for this serial number.
     */
    public @Nullable
    DeviceConfiguration getDeviceConfiguration(String serialNumber) {
        return mProfile.getDeviceConfiguration(serialNumber);
    }

    /**
     * The lifecycle callbacks below do nothing, except onDestroy.
     */
    @Override
    public void onCreate() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Tears down subscribers, Firebase listeners and the singleton when the app's lifecycle ends.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        softReset();
    }
}
