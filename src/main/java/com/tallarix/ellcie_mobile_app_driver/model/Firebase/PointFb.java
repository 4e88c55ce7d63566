/*
 * Holds one timestamped trip point (risk value, latitude, longitude and trip type) and mirrors
 * those fields into a map under short keys. Every setter updates both the field and the map, so
 * getDictionary reflects the latest values; the map is returned as the live instance, not a copy.
 * convertFromFirebase builds a point from a snapshot: it starts from the no-argument constructor
 * and applies a setter for each child that exists and parses.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.tallarix.ellcie_mobile_app_driver.commonApp.TripTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

public class PointFb
{
    private static final String TAG = "PointFb";

    /**
     * These short names serve both as map keys when writing through getDictionary and as child
     * names read back in convertFromFirebase, so both sides must keep the same spelling.
     */
    private static final String TIMESTAMP = "t";
    private static final String VALUE = "v";
    private static final String LAT = "lat";
    private static final String LONG = "long";
    private static final String TYPE = "type";


    private long mTimestamp;
    private int mRiskLevel;
    private float mLat;
    private float mLong;
    private String mType;
    private Map<String, Object> mDictionary;

    /**
     * Only lat and long, both 0, are put in the map here; t, v and type appear only once their
     * setters run.
     */
    public PointFb()
    {
        mDictionary = new HashMap<String, Object>();
        mLat = 0.0f;
        mLong = 0.0f;
        mDictionary.put(LAT, mLat);
        mDictionary.put(LONG, mLong);
    }

    /**
     * Fills all five map entries at once; type must be non-null because its toString is called.
     */
    public PointFb(long timestamp, int riskLevel, float lat, float lon, TripTypeEnum type)
    {
        mTimestamp = timestamp;
        mRiskLevel = riskLevel;
        mLat = lat;
        mLong = lon;
        mType = type.toString();
        mDictionary = new HashMap<String, Object>();
        mDictionary.put(TIMESTAMP, mTimestamp);
        mDictionary.put(VALUE, mRiskLevel);
        mDictionary.put(LAT, mLat);
        mDictionary.put(LONG, mLong);
        mDictionary.put(TYPE, mType);
    }

    public String getType()
    {
        return mType;
    }

    public void setType(TripTypeEnum type)
    {
        mType = type.toString();
        mDictionary.put(TYPE, mType);
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
        mDictionary.put(TIMESTAMP, mTimestamp);
    }

    public int getRiskLevel()
    {
        return mRiskLevel;
    }

    public void setRiskLevel(int riskLevel)
    {
        mRiskLevel = riskLevel;
        mDictionary.put(VALUE, mRiskLevel);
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

    public Map<String, Object> getDictionary()
    {
        return mDictionary;
    }

    /**
     * Each child is parsed from its value's string form, and a parse failure is swallowed so the
     * field keeps its default. For example v = "42" gives risk 42, while v = "3.5" makes
     * Integer.parseInt throw and risk stays 0. Only t, v, lat and long are read, so type stays
     * null.
     */
    public static PointFb convertFromFirebase(DataSnapshot datas)
    {
        Logger.d(TAG, "Create section from firebase");
        PointFb point = new PointFb();

        if (datas.child(TIMESTAMP).exists())
        {
            try
            {
                point.setTimestamp(Long.parseLong(datas.child(TIMESTAMP).getValue().toString()));
            }
            catch (Exception e)
            {
            }
        }
        if (datas.child(VALUE).exists())
        {
            try
            {
                point.setRiskLevel(Integer.parseInt(datas.child(VALUE).getValue().toString()));
            }
            catch (Exception e)
            {

            }
        }
        if (datas.child(LAT).exists())
        {
            try
            {
                point.setLat(Float.parseFloat(datas.child(LAT).getValue().toString()));
            }
            catch (Exception e)
            {
            }
        }
        if (datas.child(LONG).exists())
        {
            try
            {
                point.setLong(Float.parseFloat(datas.child(LONG).getValue().toString()));
            }
            catch (Exception e)
            {

            }
        }
        return point;
    }

    /**
     * Only the timestamp and risk level are printed; coordinates and type are left out.
     */
    @Override
    public String toString()
    {
        return "Ts : " + mTimestamp + ", Risk level : "+ mRiskLevel;
    }
}
