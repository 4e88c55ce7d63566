package com.tallarix.ellcie_mobile_app_driver.ble.common;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How the eye sensor is streamed: the left and right infrared signals apart, or their sum.
 * The text is what the settings list shows.
 */
public enum EyeSensorTypeEnum {
    IR_LEFT_RIGHT("IR left/right"),
    IR_SUM("IR sum");

    // Keep private mText attribute.
    private String mText;

    /**
     * Constructor
     * @param text : the text to display
     */
    EyeSensorTypeEnum(@NonNull String text) {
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
     * Type used when the configuration names none.
     * @return EyeSensorTypeEnum
     */
    public static EyeSensorTypeEnum getDefault() {
        return IR_LEFT_RIGHT;
    }

    /**
     * Types offered to ALPHA profiles: all of them.
     * @return List of EyeSensorTypeEnum
     */
    public static List<EyeSensorTypeEnum> getEyeSensorListAlpha() {
        return Arrays.asList(values());
    }

    /**
     * Types offered to the other profiles: the default one only.
     * @return List of EyeSensorTypeEnum
     */
    public static List<EyeSensorTypeEnum> getEyeSensorListDefault() {
        return Collections.singletonList(getDefault());
    }
}
