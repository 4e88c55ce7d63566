package com.tallarix.ellcie_mobile_app_driver.ble.model;

import android.support.annotation.NonNull;

public class ServiceDataTrip
{
    private String mTripId = "0000";
    /**
     * Starts at 1, the lowest value setRiskLevel accepts.
     */
    private int mRiskLevel = 1;

    /**
     * Get the last risk level to display.
     *
     * @return int Last risk level computed.
     */
    public int getLastRiskLevel()
    {
        return mRiskLevel;
    }

    /**
     * Retrieve the current trip id.
     *
     * @return String Trip id.
     */
    public String getTripId()
    {
        return mTripId;
    }

    /**
     * Set the risk level to display.
     * @param riskLevel Risk level computed by the Ellcie.
     */
    public void setRiskLevel( int riskLevel )
    {
        // Values outside 1..5 are ignored and the previous level is kept. For example, 0 or 6
        // leaves it unchanged.
        if ( riskLevel > 0 && riskLevel <= 5 )
        {
            mRiskLevel = riskLevel;
        }
    }

    /**
     * Set the trip id.
     * @param tripId Trip id.
     */
    public void setTripId( @NonNull final String tripId )
    {
        mTripId = tripId;
    }
}
