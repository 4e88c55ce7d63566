/*
 * Collects the points of one trip, keyed by their timestamp written as a decimal string, together
 * with a session id and a contact list. The dictionary holds the points map itself under "points",
 * so points added later through addPoint show up in it without another put. Contacts are kept only
 * in the field and never enter the dictionary.
 */
package com.tallarix.ellcie_mobile_app_driver.model.Firebase;

import com.tallarix.ellcie_mobile_app_driver.commonApp.TripTypeEnum;
import com.tallarix.ellcie_mobile_app_driver.model.Contact;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TripDetailsFb
{
    private static final String TAG = "TripDetailsFb";

    private static final String POINTS = "points";
    private static final String SESSION_ID = "sessionId";

    private List<Contact> mContacts;

    private Map<String, PointFb> mPoints;
    private String mSessionId;
    private Map<String, Object> mDictionary;

    public TripDetailsFb()
    {
        mPoints = new Hashtable<String, PointFb>();
        mDictionary = new Hashtable<String, Object>();
        mDictionary.put(POINTS, mPoints);
        mSessionId = "";
        mDictionary.put(SESSION_ID, mSessionId);
        mContacts = new ArrayList<Contact>();
    }

    /**
     * A second point with the same timestamp replaces the first; for example two calls with 1500
     * leave one entry under "1500".
     */
    public void addPoint(long timestamp, int riskLevel, float lat, float lon, TripTypeEnum type)
    {
        PointFb point = new PointFb(timestamp, riskLevel, lat, lon, type);
        mPoints.put("" + timestamp, point);
    }
    public void addContact(Contact contact)
    {
        mContacts.add(contact);
    }

    /**
     * Session id and contacts are not set here and stay null; points must be non-null because a
     * Hashtable rejects null values.
     */
    public TripDetailsFb(Map<String, PointFb> points)
    {
        mPoints = points;
        mDictionary = new Hashtable<String, Object>();
        mDictionary.put(POINTS, mPoints);
    }

    public Map<String, PointFb> getPoints()
    {
        return mPoints;
    }

    public String getSessionId()
    {
        return mSessionId;
    }

    /**
     * A null session id throws NullPointerException from the Hashtable.
     */
    public void setSessionId(String sessionId)
    {
        mSessionId = sessionId;
        mDictionary.put(SESSION_ID, mSessionId);
    }

    public void setPoints(Map<String, PointFb> points)
    {
        mPoints = points;
        mDictionary.put(POINTS, mPoints);
    }

    public Map<String, Object> getDictionary()
    {
        return mDictionary;
    }

    @Override
    public String toString()
    {
        // Points are appended with no separator, in the Hashtable's iteration order rather than by
        // timestamp.
        StringBuilder points = new StringBuilder();
        for (PointFb point : mPoints.values())
        {
            points.append(point.toString());
        }
        return "Trip details : " + "\n" +
                "session id : " + mSessionId + "\n" +
                " Points : " + points + "\n";
    }

    public List<Contact> getContacts() {
        return mContacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.mContacts = contacts;
    }
}
