/*
 * Defines the single-byte codes for commands sent to the glasses, the on/off and start/stop
 * arguments those commands take, and, in nested classes, the status bytes read back in a response.
 * Codes are Java bytes, so any value above 0x7F needs an explicit cast and is stored as a negative
 * number. Several values repeat, so a code's meaning depends on which command or response field it
 * is compared with.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.common;

/**
 * Class holding all BLE Commands IDs and specifics values for parameters and states.
 *
 */
public class Command {

    /**
     * The (byte) cast is required because 0xD3 is 211, above the byte maximum of 127; the stored
     * value is 211 - 256 = -45, so compare against these constants rather than against int
     * literals.
     */
    public static final byte COMMAND_SEND_LEVEL_RISK = (byte) 0xD3;
    public static final byte COMMAND_FULL_CONFIG = (byte) 0xBF;
    public static final byte DATA_STREAMING_CONTROL = (byte) 0xDF;
    public static final byte COMMAND_MUTE_ALARM = (byte) 0xD0;
    public static final byte COMMAND_UNMUTE_ALARM = (byte) 0xD1;
    public static final byte COMMAND_ALARM_VOLUME = (byte) 0xB3;
    public static final byte COMMAND_ALARM_LUMINOSITY = (byte) 0xB5;
    public static final byte COMMAND_NOTIF_VOLUME = (byte) 0xB4;
    public static final byte COMMAND_NOTIF_LUMINOSITY = (byte) 0xB6;
    public static final byte COMMAND_OTA_STOPPED = (byte) 0xC1;
    /**
     * Holds the same value 0xBB as COMMAND_GET_BEST_MEAN_VALUE, so the two cannot be told apart by
     * value and cannot both be case labels in one switch.
     */
    public static final byte COMMAND_GET_CALIBRATION_STATUS = (byte) 0xBB;
    public static final byte DATA_DEBUG_CONTROL = (byte) 0xE0;
    /**
     * Together with SEQ_NB_MAX_GET_LOG this bounds a span of 0x92 - 0x82 = 16; as signed bytes
     * they are -126 and -110, so a signed comparison still keeps the minimum below the maximum.
     */
    public static final byte SEQ_NB_MIN_GET_LOG = (byte) 0x82;
    public static final byte SEQ_NB_MAX_GET_LOG = (byte) 0x92;
    public static final byte COMMAND_GET_LOGS = (byte) 0xB2;
    public static final byte COMMAND_SHUTDOWN = (byte) 0xC0;
    public static final byte COMMAND_LOCALIZE = (byte) 0xA3;
    public static final byte COMMAND_LOCK_TAPS = (byte) 0x1F;
    public static final byte COMMAND_SILENT_MODE = (byte) 0xB7;
    public static final byte COMMAND_GET_TRIP_STATUS = (byte) 0xB9;
    public static final byte COMMAND_SET_TRIP_STATUS = (byte) 0xB8;
    public static final byte COMMAND_SET_CURRENT_USER_ID = (byte) 0xA5;
    public static final byte COMMAND_GET_DEVICE_STATE = (byte) 0xCE;
    public static final byte COMMAND_GET_BEST_MEAN_VALUE = (byte) 0xBB;
    public static final byte COMMAND_TIME = (byte) 0xBA;
    public static final byte COMMAND_CALL_NOTIFICATIONS = (byte) 0xA1;
    public static final byte COMMAND_ALWAYS_ALERT = (byte) 0xDD;
    public static final byte COMMAND_RESET_CALIBRATION = (byte) 0xA4;
    public static final byte COMMAND_GENERATE_ALARM = (byte) 0xD2;
    public static final byte COMMAND_OPTICIAN_TEST = (byte) 0xCD;

    // Data Streaming Control Commands
    public static final byte ENABLE = (byte)0x01;
    public static final byte DISABLE = (byte)0x00;

    // Commands Parameters
    public static final int MUTE_VOLUME = 0;
    public static final int MUTE_LUMINOSITY = 0;
    public static final byte SEQ_NB_NOT_CRITIC = (byte)0x78;
    public static final byte ENABLE_LOCK_TAPS = (byte)0x01;
    public static final byte DISABLE_LOCK_TAPS = (byte)0x00;

    public static final byte SILENT_MODE_ENABLED = (byte)0x01;
    public static final byte SILENT_MODE_DISABLED = (byte)0x00;

    /**
     * Start is 0x01 and stop is 0x00 here, the reverse of Response.TripStatusGet, where 0x00 means
     * running.
     */
    public static final byte START_TRIP = (byte)0x01;
    public static final byte STOP_TRIP = (byte)0x00;
    public static final byte SEQ_NB_GET_TRIP_STATUS = (byte)0x79;

    public static final byte OPTICIAN_TEST_STOP = (byte)0x00;
    public static final byte OPTICIAN_TEST_START = (byte)0x01;

    public static final byte DISABLE_ALWAYS_ALERT = (byte)0x00;
    public static final byte ENABLE_ALWAYS_ALERT = (byte)0x01;

    /**
     * Values overlap between groups, e.g. 0x01 is LAST_LOG here but TRIP_ALREADY_RUNNING in
     * TripStatusSet, so a status byte must be read against the command that produced it.
     */
    public class Response {
        // Responses Status
        public static final byte OK = (byte) 0x00;
        public static final byte BAD_ARGUMENTS = (byte) 0xF1;
        public static final byte NOT_IMPEMENTED = (byte) 0xF2;
        public static final byte KO = (byte) 0xFF;
        public static final byte LAST_LOG = (byte) 0x01;
        public static final byte LAST_TWO_LOGS = (byte) 0x02;
        public static final byte NO_MORE_LOG = (byte) 0x03;
        public static final byte BATTERY_UNPLUGGED = (byte) 0x6E;
        public static final byte BATTERY_PLUGGED_AND_CHARGING = (byte) 0x7B;

        public class TripStatusSet {
            public static final byte TRIP_ALREADY_RUNNING = (byte) 0x01;
            public static final byte TRIP_ALREADY_STOPPED = (byte) 0x02;
            public static final byte TRIP_GLASSES_IN_CHARGE =(byte) 0x03;
        }

        public class TripStatusGet {
            public static final byte TRIP_RUNNING = (byte) 0x00;
            public static final byte TRIP_STOPPED = (byte) 0x01;
            public static final byte TRIP_CALIBRATION = (byte) 0x02;
            public static final byte TRIP_BAD_QUALITY_SIGNAL = (byte) 0x03;

        }

    }
}
