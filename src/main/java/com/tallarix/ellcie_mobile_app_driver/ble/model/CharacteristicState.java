package com.tallarix.ellcie_mobile_app_driver.ble.model;

/**
 * Notification state of a glasses characteristic, as last confirmed by its descriptor write.
 */
public enum CharacteristicState {
    NOTIFICATION_DISABLED,
    NOTIFICATION_ENABLED
}
