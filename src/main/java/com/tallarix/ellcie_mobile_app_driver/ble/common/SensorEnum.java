package com.tallarix.ellcie_mobile_app_driver.ble.common;

import android.support.annotation.NonNull;

/**
 * Sensors whose data the glasses can stream. The text is the value stored in the user's
 * configuration as the streaming type.
 */
public enum SensorEnum {
    EYE_SENSOR("EyeSensor"),
    IMU_ACCELERO_NORM("ImuAcceleroNorm"),
    IMU_GYRO_NORM("ImuGyroNorm"),
    PRESSURE("Pressure");

    // Keep private mText attribute.
    private String mText;

    /**
     * Constructor
     * @param text : the stored value
     */
    SensorEnum(@NonNull String text) {
        mText = text;
    }

    /**
     * To String : the stored value
     * @return String
     */
    @NonNull
    @Override
    public String toString() {
        return mText;
    }

    /**
     * Sensor streamed when the configuration names none.
     * @return SensorEnum
     */
    public static SensorEnum getDefault() {
        return EYE_SENSOR;
    }

    /**
     * Get SensorEnum from its stored value; an unknown or null value gives the default.
     * @param str : String
     * @return SensorEnum, never null
     */
    @NonNull
    public static SensorEnum getSensorEnumByValue(String str) {
        for (SensorEnum elem : SensorEnum.values()) {
            if (elem.toString().equals(str)) {
                return elem;
            }
        }
        return getDefault();
    }
}
