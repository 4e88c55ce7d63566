package com.tallarix.ellcie_mobile_app_driver.model;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A person the app alerts by SMS when the driver is drowsy. Stored in the profile, under
 * "contacts" in Firebase, keyed by its id.
 */
public class Contact {

    private static final String FIRST_NAME_KEY = "firstName";
    private static final String LAST_NAME_KEY = "lastName";
    private static final String PHONE_NUMBER_KEY = "phoneNumber";

    @Expose
    private String mContactId;

    @Expose
    private String mFirstName = "";

    @Expose
    private String mLastName = "";

    @Expose
    private String mPhoneNumber = "";

    /**
     * A new contact, with an id of its own.
     */
    public Contact() {
        mContactId = UUID.randomUUID().toString();
    }

    /**
     * @param dataSnapshot a contact's node; its key is the contact's id.
     */
    public Contact(DataSnapshot dataSnapshot) {
        mContactId = dataSnapshot.getKey();
        if (dataSnapshot.hasChild(FIRST_NAME_KEY))
            mFirstName = dataSnapshot.child(FIRST_NAME_KEY).getValue().toString();
        if (dataSnapshot.hasChild(LAST_NAME_KEY))
            mLastName = dataSnapshot.child(LAST_NAME_KEY).getValue().toString();
        if (dataSnapshot.hasChild(PHONE_NUMBER_KEY))
            mPhoneNumber = dataSnapshot.child(PHONE_NUMBER_KEY).getValue().toString();
    }

    public String getContactId() {
        return mContactId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    /**
     * @return the fields stored under the contact's id in Firebase.
     */
    public Map<String, Object> convertForFirebase() {
        Map<String, Object> map = new HashMap<>();
        map.put(FIRST_NAME_KEY, mFirstName);
        map.put(LAST_NAME_KEY, mLastName);
        map.put(PHONE_NUMBER_KEY, mPhoneNumber);
        return map;
    }
}
