package com.tallarix.ellcie_mobile_app_driver.model;

import com.google.gson.annotations.Expose;

/**
 * A firmware of the glasses offered for an update over the air, as found in Firebase, kept in the
 * shared preferences until it is installed.
 */
public class FirmwareOta {

    @Expose
    private String mMobileVersion;

    @Expose
    private String mNote;

    @Expose
    private String mUrl;

    @Expose
    private String mFirmwareVersion;

    /**
     * Role of the user for whom the firmware was fetched, such as "RELEASE".
     */
    @Expose
    private String mCurrentRole;

    public FirmwareOta(String mobileVersion, String note, String url, String firmwareVersion, String currentRole) {
        mMobileVersion = mobileVersion;
        mNote = note;
        mUrl = url;
        mFirmwareVersion = firmwareVersion;
        mCurrentRole = currentRole;
    }

    public String getNote() {
        return mNote;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getCurrentRole() {
        return mCurrentRole;
    }

    @Override
    public String toString() {
        return "firmware version: " + mFirmwareVersion + ", mobile version: " + mMobileVersion
                + ", role: " + mCurrentRole + ", url: " + mUrl + ", note: " + mNote;
    }
}
