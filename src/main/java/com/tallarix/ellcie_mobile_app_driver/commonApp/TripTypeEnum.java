package com.tallarix.ellcie_mobile_app_driver.commonApp;

import android.support.annotation.NonNull;

public enum TripTypeEnum {
    TRIP_START("TripStart"),
    TRIP_STOP("TripStop"),
    DROWSINESS_LEVEL_CHANGE("DrowsinessLevelChange"),
    DROWSINESS_ALERT_BY_APP("DrowsinessAlertByApp"),
    DROWSINESS_ALERT_BY_GLASSES("DrowsinessAlertByGlasses");

    // Keep private mText attribute.
    private String mText;

    /**
     * Constructor
     * @param text : the text to display
     */
    TripTypeEnum(@NonNull String text) {
        mText = text;
    }

    /**
     * To String : Display mText content
     * @return String
     */
    @NonNull
    @Override
    public String toString() {
        return mText;
    }

    /**
     * Get TripTypeEnum from its string value.
     * @param str : String
     * @return TripTypeEnum
     */
    public static TripTypeEnum getTripTypeEnumByValue(@NonNull String str) {
        // The match is exact and case-sensitive against the display text, for example "TripStop",
        // not "TRIP_STOP". A null argument throws NullPointerException.
        for (TripTypeEnum elem : TripTypeEnum.values()) {
            if (str.equals(elem.toString())) {
                return elem;
            }
        }
        // Text that matches nothing falls back to this value, so the method never returns null.
        return DROWSINESS_LEVEL_CHANGE;
    }
}
