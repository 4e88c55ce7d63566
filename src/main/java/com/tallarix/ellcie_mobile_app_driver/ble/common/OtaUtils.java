package com.tallarix.ellcie_mobile_app_driver.ble.common;

/**
 * Values of the glasses' over-the-air update protocol.
 */
public class OtaUtils {

    /** Error field (bytes 2-3) of an expected-sequence-number notification when all went well. */
    public static final byte[] OTA_SUCCESS = {0x00, 0x00};

    /**
     * Start address (big endian) of flash slot 0, as read from the OTA image characteristic. Any
     * other address is slot 1.
     */
    public static final byte[] OTA_SLOT_0_ADDRESS = {0x00, 0x01, 0x00, 0x00};
}
