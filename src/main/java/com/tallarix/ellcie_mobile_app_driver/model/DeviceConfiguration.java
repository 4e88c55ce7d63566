package com.tallarix.ellcie_mobile_app_driver.model;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one pair of glasses, stored in the profile under "glasses", keyed by the glasses'
 * serial number: the light and buzzer intensities of the alerts and of the notifications.
 */
public class DeviceConfiguration {

    /**
     * Firebase keys of a glasses' node. BLE_KEY holds the connection status that the service
     * writes.
     */
    public enum Field {
        BLE_KEY("ble"),
        BUZZER_INTENSITY_KEY("buzzerIntensity"),
        BUZZER_INTENSITY_NOTIFICATION_KEY("buzzerIntensityNotification"),
        LIGHT_INTENSITY_KEY("lightIntensity"),
        LIGHT_INTENSITY_NOTIFICATION_KEY("lightIntensityNotification");

        private String mKey;

        Field(String key) {
            mKey = key;
        }

        public String value() {
            return mKey;
        }
    }

    @Expose
    private String mSerialNumber = "";

    /**
     * Buzzer volume of the alerts, 0 to 10.
     */
    @Expose
    private int mBuzzerVolume;

    @Expose
    private int mBuzzerVolumeNotification;

    /**
     * Light intensity of the alerts, in percent.
     */
    @Expose
    private int mLightIntensity;

    @Expose
    private int mLightNotification;

    public DeviceConfiguration() {
    }

    /**
     * @param dataSnapshot a glasses' node; its key is the serial number.
     */
    public DeviceConfiguration(DataSnapshot dataSnapshot) {
        setDeviceConfigurationFromFirebaseData(dataSnapshot.getKey(), dataSnapshot);
    }

    /**
     * Sets the serial number, and each intensity found in the snapshot; the others stay.
     */
    public void setDeviceConfigurationFromFirebaseData(String serialNumber, DataSnapshot dataSnapshot) {
        mSerialNumber = serialNumber;
        mBuzzerVolume = readInt(dataSnapshot, Field.BUZZER_INTENSITY_KEY, mBuzzerVolume);
        mBuzzerVolumeNotification = readInt(dataSnapshot, Field.BUZZER_INTENSITY_NOTIFICATION_KEY, mBuzzerVolumeNotification);
        mLightIntensity = readInt(dataSnapshot, Field.LIGHT_INTENSITY_KEY, mLightIntensity);
        mLightNotification = readInt(dataSnapshot, Field.LIGHT_INTENSITY_NOTIFICATION_KEY, mLightNotification);
    }

    private static int readInt(DataSnapshot dataSnapshot, Field field, int defaultValue) {
        if (!dataSnapshot.hasChild(field.value())) {
            return defaultValue;
        }
        return Integer.parseInt(dataSnapshot.child(field.value()).getValue().toString());
    }

    /**
     * @return the intensities under their Firebase keys.
     */
    public Map<String, Object> convertForFirebase() {
        Map<String, Object> map = new HashMap<>();
        map.put(Field.BUZZER_INTENSITY_KEY.value(), mBuzzerVolume);
        map.put(Field.BUZZER_INTENSITY_NOTIFICATION_KEY.value(), mBuzzerVolumeNotification);
        map.put(Field.LIGHT_INTENSITY_KEY.value(), mLightIntensity);
        map.put(Field.LIGHT_INTENSITY_NOTIFICATION_KEY.value(), mLightNotification);
        return map;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public int getBuzzerVolume() {
        return mBuzzerVolume;
    }

    public void setBuzzerVolume(int buzzerVolume) {
        mBuzzerVolume = buzzerVolume;
    }

    public int getBuzzerVolumeNotification() {
        return mBuzzerVolumeNotification;
    }

    public void setBuzzerVolumeNotification(int buzzerVolumeNotification) {
        mBuzzerVolumeNotification = buzzerVolumeNotification;
    }

    public int getLightIntensity() {
        return mLightIntensity;
    }

    public void setLightIntensity(int lightIntensity) {
        mLightIntensity = lightIntensity;
    }

    public int getLightNotification() {
        return mLightNotification;
    }

    public void setLightNotification(int lightNotification) {
        mLightNotification = lightNotification;
    }

    @Override
    public String toString() {
        return mSerialNumber + ": buzzer " + mBuzzerVolume + ", buzzer notification " + mBuzzerVolumeNotification
                + ", light " + mLightIntensity + ", light notification " + mLightNotification;
    }
}
