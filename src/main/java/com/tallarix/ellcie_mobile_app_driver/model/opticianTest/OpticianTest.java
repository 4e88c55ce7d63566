/*
 * Tracks one blink test: the expected blink count, a counter of blinks seen by the optician, and
 * the user, serial number and timestamp ids it belongs to.
 */
package com.tallarix.ellcie_mobile_app_driver.model.opticianTest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class OpticianTest {

    private int mNbExpectedBlink, mNbBlinkDetectedByOptician;
    private String mSerialNumber;
    private String mUserId;
    private String mTimestampId;

    public OpticianTest(int nbExpected, @NonNull String userId, @NonNull String serialNumber, @NonNull String timestampId) {
        mNbExpectedBlink = nbExpected;
        mNbBlinkDetectedByOptician = 0;
        mUserId = userId;
        mSerialNumber = serialNumber;
        mTimestampId = timestampId;
    }

    /**
     * The counter starts at zero and only goes up.
     */
    public void addOneBlinkDetectedByOptician() {
        mNbBlinkDetectedByOptician++;
    }

    /**
     * Success compares the count passed in by the user, not the optician counter. For example,
     * with 5 expected, 5 blinks passes and 4 fails.
     */
    public boolean isTestSuccessful(int nbBlinksByUser) {
        return nbBlinksByUser >= mNbExpectedBlink;
    }

    public int getNbBlinksDetectedByOptician() {
        return mNbBlinkDetectedByOptician;
    }
    @Nullable
    public String getTimestampId() {
        return mTimestampId;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getUserId() {
        return mUserId;
    }

    public int getNbExpectedBlinks() {
        return mNbExpectedBlink;
    }
}
