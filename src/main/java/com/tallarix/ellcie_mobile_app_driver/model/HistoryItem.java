/*
 * An immutable history entry that can be written to a Parcel and rebuilt from one. writeToParcel
 * writes the date as epoch milliseconds, then the message, then the risk level's constant name.
 * The private Parcel constructor reads them back in that same order, so the two must change
 * together.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.tallarix.ellcie_mobile_app_driver.uicomponents.GaugeView;

import java.util.Date;

/**
 * One entry of the history: when it happened, its message and its risk level.
 */
public class HistoryItem implements Parcelable {

    private final Date mDate;
    private final String mMessage;
    private final GaugeView.LevelRisk mCategory;

    public HistoryItem(Date date, String message, GaugeView.LevelRisk category) {
        mDate = date;
        mMessage = message;
        mCategory = category;
    }

    private HistoryItem(Parcel in) {
        // valueOf throws IllegalArgumentException when the name read matches no LevelRisk
        // constant.
        this(new Date(in.readLong()), in.readString(), GaugeView.LevelRisk.valueOf(in.readString()));
    }

    public Date getDate() {
        return mDate;
    }

    public String getMessage() {
        return mMessage;
    }

    public GaugeView.LevelRisk getCategory() {
        return mCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mDate and mCategory must not be null here, or getTime and name throw
        // NullPointerException; a null message is allowed by writeString.
        dest.writeLong(mDate.getTime());
        dest.writeString(mMessage);
        dest.writeString(mCategory.name());
    }

    /**
     * Android finds this field by its name, CREATOR, when it rebuilds items from a Parcel.
     */
    public static final Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };
}
