package com.tallarix.ellcie_mobile_app_driver.fragments.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the contact lists: a contact's names, phone number and alert type. The model's
 * contact, stored in the profile, is {@link com.tallarix.ellcie_mobile_app_driver.model.Contact}.
 */
public class Contact implements Parcelable {

    public String fname;
    public String lname;
    public String phone;
    private int mAlertType;

    public Contact(String fname, String lname, String phone, int alertType) {
        this.fname = fname;
        this.lname = lname;
        this.phone = phone;
        mAlertType = alertType;
    }

    private Contact(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt());
    }

    /**
     * @return the alert type, as the row shows it.
     */
    public String getAlertType() {
        return String.valueOf(mAlertType);
    }

    @Override
    public String toString() {
        return fname + " " + lname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fname);
        dest.writeString(lname);
        dest.writeString(phone);
        dest.writeInt(mAlertType);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
