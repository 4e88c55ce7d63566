/*
 * Describes one trip's summary: the serial number under "glasses", departure and arrival
 * timestamps, the maximum risk and a streaming flag. These are mirrored into a Hashtable-backed
 * Dictionary, while the trip id, taken from the node key, is kept outside it. Every setter except
 * setTripId updates both the field and the dictionary. convertFromFirebase rebuilds a trip from a
 * snapshot by starting from the empty constructor and applying a setter for each child that is
 * present.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * The annotation tells Firebase's class mapping to ignore snapshot properties that have no
 * matching member.
 */
@IgnoreExtraProperties public class TripFb
{
    private static final String TAG = "TripFb";

    private static final String DEPARTURE_TS = "departureTS";
    private static final String ARRIVAL_TS = "arrivalTS";
    private static final String GLASSES = "glasses";
    private static final String MAX_RISK = "maxRisk";
    private static final String STREAMING_MODE = "streamingMode";

    private String mTripId = "";
    private String mSerialNumber;
    private long mDepartureTs;
    private long mArrivalTs;
    private int mMaximumRisk;
    private boolean mStreamingMode;
    private Dictionary<String, Object> mDictionary;

    public TripFb()
    {
        // The dictionary starts empty, so it holds only the keys whose setters have run since; a
        // trip read from a snapshot with no maxRisk child has no maxRisk entry.
        mDictionary = new Hashtable<>();
        mArrivalTs = 0;
        mDepartureTs = 0;
    }

    /**
     * All five keys are put at once; a null serialNumber throws NullPointerException because
     * Hashtable rejects null values.
     */
    public TripFb(String key, String serialNumber, long departureTs, long arrivalTs, int maximumRisk, boolean streamingMode)
    {
        mSerialNumber = serialNumber;
        mDepartureTs = departureTs;
        mArrivalTs = arrivalTs;
        mMaximumRisk = maximumRisk;
        mStreamingMode = streamingMode;
        mTripId = key;

        mDictionary = new Hashtable<String, Object>();
        mDictionary.put(DEPARTURE_TS, mDepartureTs);
        mDictionary.put(ARRIVAL_TS, mArrivalTs);
        mDictionary.put(GLASSES, mSerialNumber);
        mDictionary.put(MAX_RISK, mMaximumRisk);
        mDictionary.put(STREAMING_MODE, mStreamingMode);
    }

    public Dictionary<String, Object> getDictionary()
    {
        return mDictionary;
    }

    @Override
    public String toString()
    {
        return "TripFb{" +
                "tripId = " + mTripId +
                ", serialNumber = '" + mSerialNumber + '\'' +
                ", timeStart = " + mDepartureTs +
                ", timeEnd = " + mArrivalTs +
                ", maximumRisk = " + mMaximumRisk +
                ", streaming mode =  " + mStreamingMode +
                '}';
    }

    public String getTripId()
    {
        return mTripId;
    }

    /**
     * Only the field changes; the trip id is not part of the dictionary.
     */
    public void setTripId(String tripId)
    {
        mTripId = tripId;
    }

    public String getSerialNumber()
    {
        return mSerialNumber;
    }

    /**
     * A null serial number throws NullPointerException from the Hashtable.
     */
    public void setSerialNumber(String serialNumber)
    {
        mSerialNumber = serialNumber;
        mDictionary.put(GLASSES, mSerialNumber);
    }

    public long getDepartureTs()
    {
        return mDepartureTs;
    }

    public void setDepartureTs(long departureTs)
    {
        mDepartureTs = departureTs;
        mDictionary.put(DEPARTURE_TS, mDepartureTs);
    }

    public long getArrivalTs()
    {
        return mArrivalTs;
    }

    public void setArrivalTs(long arrivalTs)
    {
        mArrivalTs = arrivalTs;
        mDictionary.put(ARRIVAL_TS, mArrivalTs);
    }

    public int getMaximumRisk()
    {
        return mMaximumRisk;
    }

    public void setMaximumRisk(int maximumRisk)
    {
        mMaximumRisk = maximumRisk;
        mDictionary.put(MAX_RISK, mMaximumRisk);
    }

    public boolean isStreamingMode()
    {
        return mStreamingMode;
    }

    public void setStreamingMode(boolean streamingMode)
    {
        mStreamingMode = streamingMode;
        mDictionary.put(STREAMING_MODE, mStreamingMode);
    }

    public static TripFb convertFromFirebase(DataSnapshot datas)
    {
        Logger.d(TAG, "Create trip from firebase");
        Logger.d(TAG, "convertFromFirebase: " + datas);

        TripFb trip = new TripFb();

        // The trip id is the node's own key rather than a child value.
        trip.setTripId(datas.getKey());

        if (datas.child(DEPARTURE_TS).exists())
        {
            try
            {
                trip.setDepartureTs(Long.parseLong(datas.child(DEPARTURE_TS).getValue().toString()));
            }
            catch (Exception  e)
            {
            }
        }

        if (datas.child(ARRIVAL_TS).exists())
        {
            try
            {
                trip.setArrivalTs(Long.parseLong(datas.child(ARRIVAL_TS).getValue().toString()));
            }
            catch (Exception e)
            {
            }
        }

        if (datas.child(GLASSES).exists())
        {
            // Taken as a plain string with no parsing, so it needs no try block.
            trip.setSerialNumber(datas.child(GLASSES).getValue().toString());
        }

        if (datas.child(MAX_RISK).exists())
        {
            try
            {
                // maxRisk "3" gives 3; non-integer text such as "3.5" throws inside the try, the
                // exception is swallowed, and the risk stays 0.
                trip.setMaximumRisk(Integer.parseInt(datas.child(MAX_RISK).getValue().toString()));
            }
            catch (Exception e)
            {

            }
        }

        if (datas.child(STREAMING_MODE).exists())
        {
            try
            {
                // Boolean.parseBoolean never throws: "true" in any letter case gives true, and any
                // other text, for example "1", gives false.
                trip.setStreamingMode(Boolean.parseBoolean(datas.child(STREAMING_MODE).getValue().toString()));
            }
            catch (Exception e)
            {

            }
        }
        return trip;
    }
}
