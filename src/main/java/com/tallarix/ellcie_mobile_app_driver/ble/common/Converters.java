package com.tallarix.ellcie_mobile_app_driver.ble.common;

import android.support.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversions of the glasses' bytes to text, and comparison of dotted version numbers.
 */
public class Converters {

    /**
     * Two upper-case hex digits, e.g. 0x0A gives "0A".
     */
    public static String getHexValue(byte value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * Bytes as hex pairs joined with dashes, e.g. "0A-FF-00"; null gives "".
     */
    public static String getHexValue(@Nullable byte[] values) {
        return join(values, "-");
    }

    /**
     * Bytes as hex pairs with no separator, e.g. "0AFF00", the form stored in the database.
     */
    public static String getHexValueForDb(@Nullable byte[] values) {
        return join(values, "");
    }

    /**
     * Unsigned decimal value of a byte, e.g. 0xFF gives "255".
     */
    public static String getDecimalValue(byte value) {
        return String.valueOf(value & 0xFF);
    }

    /**
     * Bytes read as ASCII text.
     */
    public static String getAsciiValue(byte[] values) {
        return new String(values, StandardCharsets.US_ASCII);
    }

    /**
     * True when version is strictly lower than reference, comparing the dotted numbers one by one
     * ("1.0.9" is lower than "1.0.18"; "1.0" equals "1.0.0"). A null version counts as "0".
     */
    public static boolean isLowerVersion(@Nullable String version, @Nullable String reference) {
        return compareVersions(version, reference) < 0;
    }

    /**
     * True when version is strictly upper than reference; see isLowerVersion.
     */
    public static boolean isUpperVersion(@Nullable String version, @Nullable String reference) {
        return compareVersions(version, reference) > 0;
    }

    /**
     * Copy of the items of an iterable into a list.
     */
    public static <T> List<T> makeCollection(Iterable<T> iterable) {
        List<T> list = new ArrayList<>();
        for (T item : iterable) {
            list.add(item);
        }
        return list;
    }

    private static String join(@Nullable byte[] values, String separator) {
        if (values == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(getHexValue(values[i]));
        }
        return builder.toString();
    }

    private static int compareVersions(@Nullable String version, @Nullable String reference) {
        String[] parts = version == null ? new String[0] : version.trim().split("\\.");
        String[] refParts = reference == null ? new String[0] : reference.trim().split("\\.");
        for (int i = 0; i < Math.max(parts.length, refParts.length); i++) {
            long a = i < parts.length ? leadingNumber(parts[i]) : 0;
            long b = i < refParts.length ? leadingNumber(refParts[i]) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    /** Number at the start of a version part ("2-rc" gives 2, "" gives 0). */
    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
