/*
 * Holds one device record as strings and converts it between a Firebase database snapshot and a
 * nested map ready to be written back. createDeviceFbFromDataSnapshot starts from an all-empty
 * record and copies each known child that exists, flattening the nested "firmware" node into the
 * firmware and updateTS fields. convertForFirebase does the reverse, rebuilding that nested
 * "firmware" map beside the top-level keys. The getters and setters simply read and write the same
 * public fields.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import android.support.annotation.NonNull;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.Dictionary;
import java.util.Hashtable;

@Deprecated
public class DeviceFb
{
    private static final String TAG = "DeviceFb";

    /**
     * Every field starts as an empty string, so a record built from a missing or partial snapshot
     * holds "" rather than null for anything absent, which also keeps convertForFirebase from
     * failing on it.
     */
    public String serialNumber = "";
    public String mac = "";
    public String activationTS = "";
    public String purchaseTS = "";
    public String status = "";
    public String retailer = "";
    public String hardwareVersion = "";
    public String updateTS = "";
    public String firmware = "";

    /**
     * Leaves every field at its empty default; createDeviceFbFromDataSnapshot builds on this
     * before filling in whatever children exist.
     */
    public DeviceFb()
    {

    }

    /**
     * Argument order differs from field order: the third argument goes into firmware and mac comes
     * fifth. Passing null for any argument stores null, which convertForFirebase cannot put into
     * its map.
     */
    public DeviceFb(String serialNumber,
                    String activationTS,
                    String firmwarenRF,
                    String hardwareVersion,
                    String mac,
                    String purchaseTS,
                    String retailer,
                    String status,
                    String updateTS)
    {
        this.serialNumber = serialNumber;
        this.activationTS = activationTS;
        this.firmware = firmwarenRF;
        this.hardwareVersion = hardwareVersion;
        this.mac = mac;
        this.purchaseTS = purchaseTS;
        this.retailer = retailer;
        this.status = status;
        this.updateTS = updateTS;
    }

    /**
     * Never returns null: a snapshot that does not exist yields the all-empty record. Each present
     * value goes through toString, so a numeric child such as purchaseTS 1546300800 is stored as
     * the string "1546300800".
     */
    @NonNull
    public static DeviceFb createDeviceFbFromDataSnapshot(DataSnapshot deviceSnap) {
        Logger.d(TAG, "createDeviceFbFromDataSnapshot()");
        DeviceFb deviceFb = new DeviceFb();
        if (!deviceSnap.exists())
        {
            Logger.d(TAG, "createDeviceFbFromDataSnapshot: deviceSnap doesn't exist");
            return deviceFb;
        }

        // Each child is checked with exists before getValue, so a missing key keeps its "" default
        // instead of calling toString on null.
        if (deviceSnap.child("serialNumber").exists()) {
            deviceFb.setSerialNumber(deviceSnap.child("serialNumber").getValue().toString());
        }
        if (deviceSnap.child("mac").exists()) {
            deviceFb.setMac(deviceSnap.child("mac").getValue().toString());
        }
        if (deviceSnap.child("purchaseTS").exists()) {
            deviceFb.setPurchaseDate(deviceSnap.child("purchaseTS").getValue().toString());
        }
        if (deviceSnap.child("activationTS").exists()) {
            deviceFb.setActivationDate(deviceSnap.child("activationTS").getValue().toString());
        }
        if (deviceSnap.child("hardwareVersion").exists()) {
            deviceFb.setHardwareVersion(deviceSnap.child("hardwareVersion").getValue().toString());
        }
        if (deviceSnap.child("retailer").exists()) {
            deviceFb.setRetailer(deviceSnap.child("retailer").getValue().toString());
        }
        if (deviceSnap.child("status").exists()) {
            deviceFb.setStatus(deviceSnap.child("status").getValue().toString());
        }
        // Only versionnRF (or version when versionnRF is absent) and updateTS are read from the nested firmware node.
        if (deviceSnap.child("firmware").exists()) {
            DataSnapshot firmWareSnap = deviceSnap.child("firmware");
            if (firmWareSnap.child("versionnRF").exists()) {
                deviceFb.setFirmwareVersion(firmWareSnap.child("versionnRF").getValue().toString());
            } else if (firmWareSnap.child("version").exists()) {
                deviceFb.setFirmwareVersion(firmWareSnap.child("version").getValue().toString());
            }
            if (firmWareSnap.child("updateTS").exists()) {
                deviceFb.setUpdateDate(firmWareSnap.child("updateTS").getValue().toString());
            }
        }
        return deviceFb;
    }

    /**
     * Hashtable rejects null values, so put throws NullPointerException if any field was set to
     * null. The firmware version is written under "version", while reading takes it from
     * "versionnRF", or from "version" when "versionnRF" is absent.
     */
    public @NonNull Dictionary<String, Object> convertForFirebase()
    {
        // Top-level keys match the names the factory reads, so a record written here and read back
        // keeps these seven fields.
        Dictionary<String, Object> map = new Hashtable<>();
        map.put("serialNumber", this.serialNumber);
        map.put("mac", this.mac);
        map.put("activationTS", this.activationTS);
        map.put("hardwareVersion", this.hardwareVersion);
        map.put("purchaseTS", this.purchaseTS);
        map.put("retailer", this.retailer);
        map.put("status", this.status);

        // Nested map so the written shape matches the "firmware" child from which the factory
        // reads updateTS.
        Dictionary<String, Object> firmWareMap = new Hashtable<>();
        firmWareMap.put("updateTS", this.updateTS);
        firmWareMap.put("version", this.firmware);

        map.put("firmware", firmWareMap);
        return map;
    }

    public String getActivationDate()
    {
        return this.activationTS;
    }

    public void setActivationDate(String activationTS) {
        this.activationTS = activationTS;
    }

    /**
     * Returns the same field as getFirmwareVersion; both read what setFirmwareVersion or the
     * constructor's firmware argument stored.
     */
    public String getFirmwarenRF() {
        return this.firmware;
    }

    public void setFirmwareVersion(String firmwarenRF) {
        this.firmware = firmwarenRF;
    }

    public String getFirmwareVersion() {
        return this.firmware;
    }

    public String getHardwareVersion() {
        return this.hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public String getMac() {
        return this.mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPurchaseDate() {
        return this.purchaseTS;
    }

    public void setPurchaseDate(String purchaseTS) {
        this.purchaseTS = purchaseTS;
    }

    public String getRetailer() {
        return this.retailer;
    }

    public void setRetailer(String retailer) {
        this.retailer = retailer;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdateDate() {
        return this.updateTS;
    }

    public void setUpdateDate(String updateTS) {
        this.updateTS = updateTS;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Puts each field on its own line for logging; updateTS is not included in the text.
     */
    @Override
    public String toString() {
        String ret = "DeviceFb: { \n";
        ret += "Serial number: " + serialNumber + "\n";
        ret += "Mac address: " + mac + "\n";
        ret += "activationDate: " + activationTS + "\n";
        ret += "purchaseDate: " + purchaseTS + "\n";
        ret += "status: " + status + "\n";
        ret += "Retailer: " + retailer + "\n";
        ret += "Hardware Version: " + hardwareVersion + "\n";
        ret += "Firmware NRF: " + firmware + "\n";
        ret += "}";
        return ret;
    }
}
