/*
 * Defines the byte codes for messages and events reported by the glasses, plus nested trip-status
 * values and the reasons a trip status changed. Many codes share a value, such as TRIP_STATUS and
 * SILENT_MODE_ENABLED at 0x01, so each is only meaningful within the field it is read from.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.common;

/**
 * Class holding all BLE Events IDs and specifics values for parameters and states.
 *
 */
public class EventCode {

    // Messages
    public static final byte SHUTDOWN_INITIATED = (byte) 0xFF;
    /**
     * The message codes lie between 0xF0 and 0xFF and are stored as negative bytes, e.g. 0xFF
     * becomes -1 and 0xFE becomes -2.
     */
    public static final byte REBOOT_INITIATED = (byte) 0xFE;
    public static final byte HARDWARE_FAULT = (byte) 0xF1;
    public static final byte SOFTWARE_ERROR = (byte) 0xF2;
    public static final byte WARNING = (byte) 0xF0;

    // Events
    public static final byte TRIP_STATUS = (byte) 0x01;
    public static final byte SILENT_MODE_ENABLED = (byte) 0x01;
    public static final byte SILENT_MODE_DISABLED = (byte) 0x00;
    public static final byte SILENT_MODE = (byte) 0x02;
    public static final byte LOW_BATTERY_SHUTDOWN = (byte) 0x00;
    public static final byte TEMP_LOW_SHUTDOWN = (byte) 0x01;
    public static final byte TEMP_LOW_WARNING = (byte) 0x01;
    public static final byte TEMP_HIGH_SHUTDOWN = (byte) 0x02;
    public static final byte TEMP_HIGH_WARNING = (byte) 0x02;
    public static final byte TEMP_LOW_CHARGE_DISABLE = (byte) 0x03;
    public static final byte TEMP_HIGH_CHARGE_DISABLE = (byte) 0x04;

    public static final byte FIND_MY_PHONE = (byte)0xA5;

    /**
     * Running is 0x01 here, while Command.Response.TripStatusGet uses 0x00 for running, so event
     * values and response values are not interchangeable.
     */
    public class TripStatusChanged {
        public static final byte TRIP_STOPPED = (byte)0x00;
        public static final byte TRIP_RUNNING = (byte)0x01;
        public static final byte TRIP_CALIBRATION = (byte)0x02;
        public static final byte TRIP_BAD_QUALITY_SIGNAL = (byte)0x03;

        public class Reason {
            public static final byte USER_TAPS = 0x00;
            public static final byte USER_PAIRING = 0x02;
            /**
             * MAKE_UP shares 0xA5 with FIND_MY_PHONE; the reasons written without a cast are all
             * at or below 0x7F, the byte maximum.
             */
            public static final byte MAKE_UP = (byte)0xA5;
            public static final byte CHARGER_PLUGGED = 0x01;
            public static final byte GLASSES_REMOVED = (byte)0xA4;
            public static final byte RECALIBRATION_TIMEOUT = (byte)0xA2;
            public static final byte SENSOR_ERROR = (byte)0xA3;
            @Deprecated
            public static final byte SIMPLE_BLINK_CALIBRATION_ERROR = (byte)0xA1;
            public static final byte NOISE_CALIBRATION_ERROR = (byte)0xA0;
            public static final byte DIAGNOSTIC = (byte)0x04;
            public static final byte STOP_OTA = (byte)0x03;
        }

    }

}
