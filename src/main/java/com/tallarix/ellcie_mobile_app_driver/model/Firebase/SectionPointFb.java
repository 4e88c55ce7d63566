/*
 * Stores one endpoint of a section: a timestamp and a latitude/longitude pair, mirrored into a
 * Hashtable under "ts", "lat" and "long". Setters keep field and map in step. convertFromFirebase
 * rebuilds an endpoint from a snapshot child by starting from the no-argument constructor and
 * applying a setter for each child that parses; SectionFb calls it for both its start and its
 * stop.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.google.firebase.database.DataSnapshot;

import java.util.Hashtable;
import java.util.Map;

public class SectionPointFb
{
    //region Private variables
    private static final String TS = "ts";
    private static final String LAT = "lat";
    private static final String LONG = "long";

    private long mTimestamp;
    private float mLat;
    private float mLong;
    private Map<String, Object> mDictionary;
    //endregion

    //region Constructors
    public SectionPointFb()
    {
        // The timestamp starts at 0 but is not put in the map, so "ts" exists only after
        // setTimestamp; lat and long are stored as 0.
        mTimestamp = 0;
        mLat = 0.0f;
        mLong = 0.0f;
        mDictionary = new Hashtable<String, Object>();
        mDictionary.put(LAT, mLat);
        mDictionary.put(LONG, mLong);
    }

    /**
     * Each parse failure is swallowed and leaves that field at its default. For example lat
     * "48.85" gives 48.85f, while ts "1500.0" makes Long.parseLong throw and the timestamp stays
     * 0.
     */
    public static SectionPointFb convertFromFirebase(DataSnapshot datas)
    {
        SectionPointFb spfb = new SectionPointFb();

        if (datas.child(TS).exists())
        {
            try
            {
                spfb.setTimestamp(Long.parseLong(datas.child(TS).getValue().toString()));
            }
            catch (Exception e)
            {
            }
        }
        if (datas.child(LAT).exists())
        {
            try
            {
                spfb.setLat(Float.parseFloat(datas.child(LAT).getValue().toString()));
            }
            catch (Exception e)
            {
            }
        }
        if (datas.child(LONG).exists())
        {
            try
            {
                spfb.setLong(Float.parseFloat(datas.child(LONG).getValue().toString()));
            }
            catch (Exception e)
            {

            }
        }
        return spfb;
    }

    /**
     * Unlike the no-argument constructor, all three keys are present in the map from the start.
     */
    public SectionPointFb(long timestamp, float lat, float lon)
    {
        mTimestamp = timestamp;
        mLat = lat;
        mLong = lon;

        mDictionary = new Hashtable<String, Object>();
        mDictionary.put(TS, mTimestamp);
        mDictionary.put(LAT, mLat);
        mDictionary.put(LONG, mLong);
    }
    //endregion

    //region Getters and Setters
    public Map<String, Object> getDictionary()
    {
        return mDictionary;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
        mDictionary.put(TS, mTimestamp);
    }

    public float getLat()
    {
        return mLat;
    }

    public void setLat(float lat)
    {
        mLat = lat;
        mDictionary.put(LAT, mLat);
    }

    public float getLong()
    {
        return mLong;
    }

    public void setLong(float aLong)
    {
        mLong = aLong;
        mDictionary.put(LONG, mLong);
    }

    @Override
    public String toString()
    {
        return "SectionPointFb{" +
                "Timestamp=" + mTimestamp +
                ", Lat=" + mLat +
                ", Long=" + mLong +
                '}';
    }

    //endregion
}
