/*
 * Checks ParserUtils' two hex forms on the same bytes: parse prints dashed pairs after "(0x) ",
 * and parseDebug joins them after "0x". Both give "" for empty or null input.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

/**
 * The hex forms in which the glasses' frames are logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParserUtilsTest {

    @Test
    public void formatsBytesOfACharacteristicAsDashedAndPlainHex() {
        // A characteristic with a random UUID and no properties or permissions is enough to carry
        // a value.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(new byte[]{0x0A, (byte) 0xFF, 0x00});
        assertEquals("(0x) 0A-FF-00", ParserUtils.parse(c));
        assertEquals("0x0AFF00", ParserUtils.parseDebug(c.getValue()));
        assertEquals("", ParserUtils.parse(new byte[0]));
        assertEquals("", ParserUtils.parseDebug(null));
    }
}
