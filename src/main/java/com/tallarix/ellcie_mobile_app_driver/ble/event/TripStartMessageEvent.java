package com.tallarix.ellcie_mobile_app_driver.ble.event;

/**
 * Event to Warn HomeFragment that it should notify user that the trip failed to start
 *
 */
public class TripStartMessageEvent {

    private byte mErrorCode;

    /**
     * Default constructor
     *
     * @param errorCode Error code to display
     */
    public TripStartMessageEvent(byte errorCode) {
        // The error code stays a signed byte, so codes above 0x7F read back negative unless masked
        // with 0xFF.
        this.mErrorCode = errorCode;
    }

    public byte getErrorCode() {
        return mErrorCode;
    }
}
