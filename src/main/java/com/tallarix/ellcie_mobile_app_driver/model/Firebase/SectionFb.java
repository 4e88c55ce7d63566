/*
 * Models a trip section as a start and a stop SectionPointFb, plus a section timestamp taken from
 * the snapshot key. The map holds the two point objects themselves under "start" and "stop", not
 * their own dictionaries, and the timestamp is never put in it. convertFromFirebase rebuilds a
 * section by handing each endpoint child to SectionPointFb.convertFromFirebase.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SectionFb
{
    //region Private variables
    private static final String TAG = "SectionFb";
    static private final String START = "start";
    static private final String STOP = "stop";

    private SectionPointFb mStart;
    private SectionPointFb mStop;
    private long mSectionTimestamp;
    private Map<String, Object> mDictionary;
    //endregion

    //region Getters and Setters
    public long getSectionTimestamp()
    {
        return mSectionTimestamp;
    }

    /**
     * Only updates the field; the section timestamp is not mirrored in the dictionary.
     */
    public void setSectionTimestamp(long sectionTimestamp)
    {
        mSectionTimestamp = sectionTimestamp;
    }
    public SectionPointFb getStart()
    {
        return mStart;
    }

    public void setStart(SectionPointFb start)
    {
        mStart = start;
        mDictionary.put(START, mStart);
    }

    public SectionPointFb getStop()
    {
        return mStop;
    }

    public void setStop(SectionPointFb stop)
    {
        mStop = stop;
        mDictionary.put(STOP, mStop);
    }

    public Map<String, Object> getDictionary()
    {
        return mDictionary;
    }

    //endregion

    //region Constructors
    public SectionFb()
    {
        // A HashMap accepts null values, so setStart or setStop with null is allowed after this
        // constructor.
        mDictionary = new HashMap<String, Object>();
    }

    /**
     * This constructor uses a Hashtable, which rejects null values, so a null start or stop throws
     * NullPointerException here.
     */
    public SectionFb(SectionPointFb start, SectionPointFb stop)
    {
        mStart = start;
        mStop = stop;
        mSectionTimestamp = 0;

        mDictionary = new Hashtable<String, Object>();
        mDictionary.put(START, mStart);
        mDictionary.put(STOP, mStop);
    }
    //endregion

    //region Static methods
    public static SectionFb convertFromFirebase(DataSnapshot datas)
    {
        Logger.d(TAG, "Create section from firebase");

        SectionFb section = new SectionFb();

        // The section timestamp comes from the node's key, not from a child: key "1500" gives
        // 1500, and a non-numeric key leaves it at 0.
        if (datas.exists())
        {
            try
            {
                section.setSectionTimestamp(Long.parseLong(datas.getKey()));
            }
            catch(Exception e)
            {}
        }
        // A missing or unreadable endpoint stays null, which is why toString checks both before
        // printing them.
        if (datas.child(START).exists())
        {
            try
            {
                section.setStart(SectionPointFb.convertFromFirebase(datas.child(START)));
            }
            catch (Exception e)
            {

            }
        }
        if (datas.child(STOP).exists())
        {
            try
            {
                section.setStop(SectionPointFb.convertFromFirebase(datas.child(STOP)));
            }
            catch (Exception e)
            {

            }
        }
        return section;
    }
    //endregion

    //region Object
    @Override
    public String toString()
    {
        if (mStart == null || mStop == null)
        {
            return "Section";
        }
        return "Section : Start = " + mStart.toString() + ", Stop = " + mStop.toString();
    }
    //endregion
}
