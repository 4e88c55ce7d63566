/*
 * Carries one filter label and makes it Parcelable so it can be the child type of the expandable
 * list's groups. writeToParcel writes the single string and the Parcel constructor reads it back
 * in the same position; describeContents returns 0 because no file descriptors are held.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.history;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterItem implements Parcelable {

    public String filter;

    public FilterItem(String filter) {
        this.filter = filter;
    }

    protected FilterItem(Parcel in) {
        filter = in.readString();
    }

    public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel in) {
            return new FilterItem(in);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.filter);
    }
}
