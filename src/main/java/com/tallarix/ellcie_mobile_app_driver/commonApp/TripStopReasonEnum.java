/*
 * Turns a stop-reason byte into one of these constants, whose display text comes back from
 * toString; any byte not matched by the switch yields UNKNOWN.
 */
package com.tallarix.ellcie_mobile_app_driver.commonApp;

import android.support.annotation.NonNull;

public enum TripStopReasonEnum {
    USER_TAPS("Taps user"),
    USER_CHARGER("Charger"),
    USER_PAIRING("User pairing"),
    OTA("OTA request"),
    DIAGNOSTIC("Diagnostic request"),
    CALIBRATION_TIMEOUT("Calibration timeout"),
    NO_BLINK("No blink"),
    SENSOR_ERROR("Sensor error"),
    GLASSES_REMOVED("Glasses removed"),
    MAKE_UP("Make up"),
    /**
     * UNKNOWN carries an empty text, so it prints as an empty string.
     */
    UNKNOWN("");

    // Keep private mText attribute.
    private String mText;

    /**
     * Constructor
     * @param text : the text to display
     */
    TripStopReasonEnum(@NonNull String text) {
        mText = text;
    }

    /**
     * To String : Display mText content
     * @return String
     */
    @NonNull
    @Override
    public String toString() {
        // Returns the display text, not the constant name, so SENSOR_ERROR prints as "Sensor
        // error".
        return mText;
    }

    /**
     * Get TripStopReasonEnum from its value.
     * @param value : byte
     * @return TripStopReasonEnum
     */
    public static TripStopReasonEnum getTripStopReasonEnumByValue(byte value) {
        // A Java byte is signed (-128 to 127), so some cases are written as negatives; unlisted
        // values, such as -95 or 5, fall through to UNKNOWN.
        switch (value) {
            case 0:
                return USER_TAPS;
            case 1:
                return USER_CHARGER;
            case 2:
                return USER_PAIRING;
            case 3:
                return OTA;
            case 4:
                return DIAGNOSTIC;
            case -96:
                return CALIBRATION_TIMEOUT;
            case -94:
                return NO_BLINK;
            case -93:
                return SENSOR_ERROR;
            case -92:
                return GLASSES_REMOVED;
            case -91:
                return MAKE_UP;
            default:
                return UNKNOWN;
        }
    }
}
