package com.tallarix.ellcie_mobile_app_driver.ble;

import static org.junit.Assert.assertEquals;

import com.tallarix.ellcie_mobile_app_driver.ble.common.EyeSensorTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.ble.common.SensorEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The sensor frames that the glasses stream, read into the graphs' values.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDataStreamManagerTest {

    @Test
    public void readsTheSamplesOfEyeImuAndPressureFrames() {
        // IR: a 5-byte header, then a 2-byte big-endian sample every 4 bytes; with left and right,
        // only the left eye (12) goes to the first graph.
        SensorDataStreamManager manager = new SensorDataStreamManager();
        manager.setEyeSensorType(EyeSensorTypeEnum.IR_LEFT_RIGHT);
        manager.parseEyeSensor((byte) 12, bytes(12, 0, 0, 0, 0, 0x01, 0x2C, 0, 0, 0x0F, (byte) 0xA0, 0, 0));
        manager.parseEyeSensor((byte) 11, bytes(11, 0, 0, 0, 0, 0x00, 0x07, 0, 0));
        assertEquals(Arrays.asList(300.0, 4000.0), manager.getSensorsDataValues());

        // IMU: accelerometer x, y, z from byte 5, gyroscope from byte 13, signed big-endian in
        // hundredths; the graph shows the norm.
        byte[] imu = bytes(50, 0, 0, 0, 0, 0x01, 0x2C, (byte) 0xFE, 0x70, 0, 0, 0, 0, 0, 0, 0, 0x0C, (byte) 0xFF, (byte) 0xFB);
        manager = new SensorDataStreamManager();
        manager.setGraphSelected(SensorEnum.IMU_ACCELERO_NORM);
        manager.parseImuAg(imu);
        manager.setGraphSelected(SensorEnum.IMU_GYRO_NORM);
        manager.parseImuAg(imu);
        assertEquals(Arrays.asList(5.0, 0.13), manager.getSensorsDataValues());

        // Pressure: a 3-byte sample every 5 bytes, in thousandths.
        manager = new SensorDataStreamManager();
        manager.setGraphSelected(SensorEnum.PRESSURE);
        manager.parsePressureSensor(bytes(28, 0, 0, 0, 0, 0x01, (byte) 0xE2, 0x40, 0, 0, 0x0F, 0x42, 0x40, 0, 0));
        assertEquals(Arrays.asList(123.0, 1000.0), manager.getSensorsDataValues());
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
