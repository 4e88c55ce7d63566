package com.tallarix.ellcie_mobile_app_driver.ble.common;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Utils class to parse data retrieved from ellcie.
 *
 */
public class ParserUtils {

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Return the character string representation of the bytes array passed into.
     *
     * @param characteristic
     *            the device characteristic
     * @return the character bytes array converted to string
     */
    public static String parse(final BluetoothGattCharacteristic characteristic) {
        return parse(characteristic.getValue());
    }

    /**
     * Return the character string representation of the bytes array passed into.
     *
     * @param descriptor
     *            the device descriptor
     * @return the character bytes array converted to string
     */
    public static String parse(final BluetoothGattDescriptor descriptor) {
        return parse(descriptor.getValue());
    }

    /**
     * Return the character string representation of the bytes array passed into.
     *
     * @param data
     *            the character bytes array
     * @return the character string representation of the bytes array
     */
    public static String parse(final byte[] data) {
        // Null or empty input returns "" with no "(0x) " prefix; it also avoids sizing the array
        // to -1.
        if (data == null || data.length == 0)
            return "";

        // Two hex digits per byte plus one dash between bytes and none after the last, so {0x0A,
        // 0xFF} gives "0A-FF", 5 chars.
        final char[] out = new char[data.length * 3 - 1];
        for (int j = 0; j < data.length; j++) {
            // Masking keeps negative bytes in 0..255 so both nibble lookups stay inside HEX_ARRAY.
            final int v = data[j] & 0xFF;
            out[j * 3] = HEX_ARRAY[v >>> 4];
            out[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
            // The last byte has no slot for a trailing dash.
            if (j != data.length - 1) {
                out[j * 3 + 2] = '-';
            }
        }
        return "(0x) " + new String(out);
    }

    /**
     * Return the character string representation of the bytes array passed into.
     *
     * @param data
     *            the character bytes array
     * @return the character string representation of the bytes array
     */
    public static String parseDebug(final byte[] data) {
        if (data == null || data.length == 0)
            return "";

        // No separators: {0x0A, 0xFF} gives "0x0AFF".
        final char[] out = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            final int v = data[j] & 0xFF;
            out[j * 2] = HEX_ARRAY[v >>> 4];
            out[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return "0x" + new String(out);
    }
}
