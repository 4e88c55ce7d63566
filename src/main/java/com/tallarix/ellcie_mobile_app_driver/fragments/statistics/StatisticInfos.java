/*
 * Describes one row of the statistics list: an icon resource id, a label, a value string, a
 * TypeInfo category and four display flags that StatisticsInfosAdapter reads when binding the row.
 * Each constructor overload sets one more flag than the previous one and leaves the rest at false.
 * Parceling carries only the icon, label, value and type name, so a copy rebuilt through CREATOR
 * has every display flag false.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.statistics;

import android.os.Parcel;
import android.os.Parcelable;

public class StatisticInfos implements Parcelable {
    /**
     * Drawable resource id for the row icon; the adapter hides the icon when this is -1.
     */
    public int icone;
    public String text;
    public String infos;
    /**
     * Category of the row; it crosses the parcel as its enum name.
     */
    public TypeInfo typeInfo;
    /**
     * Display flags default to false and are set only by the longer constructors; of these, the
     * adapter reads bold and white_layer.
     */
    public boolean small = false;
    public boolean showBorder = false;
    public boolean bold = false;
    public boolean white_layer = false;


    public enum TypeInfo {
        DROWSINESS_INDEX,
        TOTAL_DRIVING_TIME,
        AIR_TEMPERATURE,
        HUMIDITY,
        PRESSURE,
        STEP,
        BATTERY,
        WEARING_TIME,
        REST_DURATION,
        LAST_UPDATE,
        FW_VERSION,
        SERIAL_NUMBER,
        APP_VERSION,
        DEFAULT
    }

    ;

    public StatisticInfos(TypeInfo typeInfo, int icone, String text, String infos) {
        this.typeInfo = typeInfo;
        this.icone = icone;
        this.text = text;
        this.infos = infos;
    }

    public StatisticInfos(TypeInfo typeInfo, int icone, String text, String infos, boolean small) {
        this.typeInfo = typeInfo;
        this.icone = icone;
        this.text = text;
        this.small = small;
        this.infos = infos;
    }

    public StatisticInfos(TypeInfo typeInfo, int icone, String text, String infos, boolean small, boolean showBorder) {
        this.typeInfo = typeInfo;
        this.icone = icone;
        this.text = text;
        this.small = small;
        this.infos = infos;
        this.showBorder = showBorder;
    }

    public StatisticInfos(TypeInfo typeInfo, int icone, String text, String infos, boolean small, boolean showBorder, boolean bold) {
        this.typeInfo = typeInfo;
        this.icone = icone;
        this.text = text;
        this.infos = infos;
        this.small = small;
        this.showBorder = showBorder;
        this.bold = bold;
    }

    public StatisticInfos(TypeInfo typeInfo, int icone, String text, String infos, boolean small, boolean showBorder, boolean bold, boolean white_layer) {
        this.typeInfo = typeInfo;
        this.icone = icone;
        this.text = text;
        this.infos = infos;
        this.small = small;
        this.showBorder = showBorder;
        this.bold = bold;
        this.white_layer = white_layer;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: an int, two strings, then the type
     * name turned back into the enum by valueOf, which throws IllegalArgumentException for a name
     * it does not know. The flags are not read and stay false.
     */
    protected StatisticInfos(Parcel in) {
        icone = in.readInt();
        text = in.readString();
        infos = in.readString();
        typeInfo = TypeInfo.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(icone);
        dest.writeString(text);
        dest.writeString(infos);
        // Stored by name rather than ordinal, so the read side matches on the constant's name.
        dest.writeString(typeInfo.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StatisticInfos> CREATOR = new Creator<StatisticInfos>() {
        @Override
        public StatisticInfos createFromParcel(Parcel in) {
            return new StatisticInfos(in);
        }

        @Override
        public StatisticInfos[] newArray(int size) {
            return new StatisticInfos[size];
        }
    };
}
