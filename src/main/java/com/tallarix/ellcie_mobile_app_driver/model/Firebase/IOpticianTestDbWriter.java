package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.google.firebase.database.DataSnapshot;

/**
 * Writes for the optician test flow, keyed by user id, serial number and test timestamp.
 * Timestamps are passed as strings, and test parameters come back through the callback.
 */
public interface IOpticianTestDbWriter
{
    void writeStartOpticianTestTimestamp(String userId, String serialNumber, String testTimestamp, String firmwareVersion, String startTs);
    void writeStopOpticianTestTimestamp(String userId, String serialNumber, String testTimestamp, String stopTs);
    void writeStopReasonOpticianTest(String userId, String serialNumber, String testTimestamp, String stopReason);
    void writeErrorCodeOpticianTest(String userId, String serialNumber, String testTimestamp, String errorCode);
    void writeResultOpticianTest(String userId, String serialNumber, String testTimestamp, int blinksExpected, int blinksDetectedByGlasses, String success);
    void writeOpticianAction(String userId, String serialNumber, String testTimestamp, String actionId, String actionTs);
    void getOpticianTestParameters(final EllcieCallbackGetGeneric<DataSnapshot> callback);
}
