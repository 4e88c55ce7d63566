package com.tallarix.ellcie_mobile_app_driver.ble.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version comparison that gates the firmware features and updates, and the hex forms that
 * name trips and store the glasses' logs.
 */
public class ConvertersTest {

    @Test
    public void comparesDottedVersionsNumberByNumber() {
        assertTrue(Converters.isLowerVersion("1.0.9", "1.0.18"));
        assertTrue(Converters.isUpperVersion("5.1.0", "1.0.21"));
        assertFalse(Converters.isLowerVersion("1.0.18", "1.0.18"));
        assertFalse(Converters.isUpperVersion("1.0.18", "1.0.18"));
        assertFalse(Converters.isLowerVersion("2.0", "2.0.0"));
        // "0.0" is the firmware of glasses not read yet; null counts as "0"
        assertTrue(Converters.isLowerVersion("0.0", "1.0.18"));
        assertTrue(Converters.isLowerVersion(null, "1.0.21"));
        assertFalse(Converters.isUpperVersion(null, "0.0"));
        assertTrue(Converters.isUpperVersion("3.1.0", null));
    }

    @Test
    public void writesBytesAsHex() {
        // a trip id is the reply's high byte then low byte
        assertEquals("0A01", Converters.getHexValue((byte) 0x0A) + Converters.getHexValue((byte) 0x01));
        assertEquals("03", Converters.getHexValueForDb(new byte[]{0x03}));
        assertEquals("0AFF", Converters.getHexValueForDb(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("0A-FF", Converters.getHexValue(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("", Converters.getHexValue((byte[]) null));
        assertEquals("255", Converters.getDecimalValue((byte) 0xFF));
    }
}
