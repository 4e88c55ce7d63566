package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.google.firebase.database.DataSnapshot;

/**
 * Writes for the optician test flow, keyed by serial number, accessory id and optician id.
 * Timestamps are passed as strings, and test parameters come back through the callback.
 */
public interface IOpticianTestDbWriter
{
    void writeStartOpticianTestTimestamp(String lastSerialNumber, String accessoryId, String opticianId, String timeStamp, String stringValue);
    void writeStopOpticianTestTimestamp(String lastSerialNumber, String accessoryId, String opticianId, String timeStamp);
    void writeStopReasonOpticianTest(String lastConnectedSerialNumber, String accessoryid, String opticianId, String stringExtra);
    void writeErrorCodeOpticianTest(String lastConnectedSerialNumber, String accessoryid, String opticianId, String stringExtra);
    void writeResultOpticianTest(String serialNumber, String accessoryId, String opticianId, int accel, int light, String time);
    void writeOpticianAction(String serialNumber, String accessoryId, String opticianId, String type, String timeStamp);
    void getOpticianTestParameters(final EllcieCallbackGetGeneric<DataSnapshot> callback);
}
