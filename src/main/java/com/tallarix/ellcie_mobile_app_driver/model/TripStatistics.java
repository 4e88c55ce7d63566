/*
 * Collects the statistics of one drive: start and end timestamps, trip id, glasses serial number,
 * risk tracking, a count of drowsiness alerts and a list of timed risk-level points. Departure,
 * arrival and average risk are all computed from the point list in its current order.
 * getTripDuration formats the time between the timestamps for display. clearTrip resets the
 * per-trip values, and clone makes a copy whose point list is separate from the original's.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.TripPoints;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TripStatistics implements Cloneable {

    private static final String TAG = "TripStatistics";

    private long                    mDepartureTimestamp;
    private long                    mArrivalTimestamp;
    private String                  mTripId;
    private String                  mSerialNumber;
    private int                     mMaxRisk;
    /**
     * Only stored and read back through its accessors. Nothing in this class compares it or
     * updates it.
     */
    private int                     mPreviousRisk;
    private int                     nbDrowsinessAlerts;
    private boolean                 mStreamingMode;

    private List<TripPoints> mTripPoints;

    /**
     * The starting value for both risk fields, and what getArrivalRisk returns when no points
     * exist.
     */
    public static final int MINIMUM_RISK = 1;

    public TripStatistics() {
        mDepartureTimestamp = 0;
        mArrivalTimestamp = 0;
        mTripId = "";
        mSerialNumber = "";
        mMaxRisk = MINIMUM_RISK;
        mPreviousRisk = MINIMUM_RISK;
        nbDrowsinessAlerts = 0;
        mStreamingMode = false;
        this.mTripPoints = new ArrayList<>();
    }

    public void addTripPoint(long time, int level) {
        mTripPoints.add(new TripPoints(time, level));
    }

    @Override
    public String toString() {

        String points = "Points : \n";

        for (TripPoints point : mTripPoints) {
            points += ( " Time = " + point.time);
            points += (", Level = " + point.level + "\n");
        }

        return "TripFb{" +
                ", timeStart = " + mDepartureTimestamp +
                ", timeEnd = " + mArrivalTimestamp +
                ", trip id = " + mTripId +
                ", maximumRisk = " + mMaxRisk +
                ", riskDeparture = " + getDepartureRisk() +
                ", riskArrival = " + getArrivalRisk() +
                ", " + points +
                "}";
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect these statistics.
     * getCurrentTripPoints returns the same list.
     */
    public List<TripPoints> getTripPoints() {
        return mTripPoints;
    }

    public void setTripPoints(List<TripPoints> tripPoints) {
        mTripPoints = tripPoints;
    }

    /**
     * Returns a new list of seven fixed points. It does not read or change this object's state.
     */
    public List<TripPoints> getFakeList() {
        List<TripPoints> list = new ArrayList<>();
        list.add(new TripPoints(1512997124150L, 1));
        list.add(new TripPoints(1512997160000L, 4));
        list.add(new TripPoints(1512997190000L, 3));
        list.add(new TripPoints(1512997290000L, 3));
        list.add(new TripPoints(1512997335000L, 2));
        list.add(new TripPoints(1512997400000L, 5));
        list.add(new TripPoints(1512997510000L, 2));
        return list;
    }

    /**
     * The serial number and streaming mode are left as they are, so the same glasses and mode
     * carry into the next trip.
     */
    public void clearTrip() {
        mTripPoints.clear();
        mArrivalTimestamp = 0;
        nbDrowsinessAlerts = 0;
        mMaxRisk = MINIMUM_RISK;
        mPreviousRisk = MINIMUM_RISK;
        mDepartureTimestamp = 0;
        mTripId = "";
    }

    public List<TripPoints> getCurrentTripPoints() {
        return mTripPoints;
    }

    public long getDepartureTimestamp() {
        return mDepartureTimestamp;
    }

    public void setDepartureTimestamp(long departureTimestamp) {
        Logger.d(TAG, "setDepartureTimestamp()");
        Logger.d(TAG, "setDepartureTimestamp: departureTimestamp: " + departureTimestamp);

        mDepartureTimestamp = departureTimestamp;
    }

    public long getArrivalTimestamp() {
        return mArrivalTimestamp;
    }

    public void setArrivalTimestamp(long arrivalTimestamp) {
        mArrivalTimestamp = arrivalTimestamp;
    }

    /**
     * Returns "--" when either timestamp is 0. Math.abs makes the argument order irrelevant.
     * Seconds are shown only when the span is under a minute. For example, a gap of 5,430,000 ms
     * gives 1 hour, 30 minutes and 30 seconds, shown as "1h30min". A gap of 45,000 ms gives "45s".
     * A gap of exactly 7,200,000 ms gives "2h".
     */
    public static String getTripDuration(long arrivalTimestamp, long departureTimestamp) {
        if (arrivalTimestamp == 0 || departureTimestamp == 0) {
            return "--";
        }
        long millSec = Math.abs(arrivalTimestamp - departureTimestamp);

        long hours = millSec / (1000 * 60 * 60);
        long minute = (millSec % (1000 * 60 * 60)) / (1000* 60);
        long seconds = ((millSec % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        Logger.d(TAG, "hours : " + hours + ", minute : " + minute + ", seconds : " + seconds);
        String tripDuration;
        if (hours > 0) {
            tripDuration = hours + "h";
            if (minute > 0) {
                tripDuration+= minute + "min";
            }
        } else {
            if (minute > 0) {
                tripDuration = minute + "min";
            } else {
                tripDuration = seconds + "s";
            }
        }
        return tripDuration;
    }

    public String getTripDuration() {
        return getTripDuration(mArrivalTimestamp, mDepartureTimestamp);
    }

    /**
     * Unlike getTripDuration, this has no zero check and no Math.abs, so it is negative while the
     * arrival timestamp is still 0.
     */
    public long getTripDurationInMilliseconds()
    {
        return mArrivalTimestamp - mDepartureTimestamp;
    }


    /**
     * Uses the natural ordering of TripPoints. This can change which points the departure and
     * arrival risks read.
     */
    public void sortTripPoints() {
        Collections.sort(mTripPoints);
    }

    public int getMaxRisk() {
        return mMaxRisk;
    }

    public void setMaxRisk(int maxRisk) {
        mMaxRisk = maxRisk;
    }

    public int getPreviousRisk() {
        return mPreviousRisk;
    }

    public void setPreviousRisk(int previousRisk) {
        mPreviousRisk = previousRisk;
    }

    /**
     * Reads the first point in list order. An empty list gives 0, while getArrivalRisk gives
     * MINIMUM_RISK.
     */
    public int getDepartureRisk() {
        if (mTripPoints.size() > 0) {
            return mTripPoints.get(0).level;
        } else {
            return 0;
        }
    }

    public int getArrivalRisk() {
        if (mTripPoints.size() > 0) {
            return mTripPoints.get(mTripPoints.size() - 1).level;
        } else {
            return MINIMUM_RISK;
        }
    }

    public boolean isStreamingMode() {
        return mStreamingMode;
    }

    public void setStreamingMode(boolean streamingMode) {
        mStreamingMode = streamingMode;
    }

    /**
     * Casts to float before dividing to avoid integer division. For example, levels 1, 4 and 3
     * give 8 / 3, about 2.67. An empty list returns 0 instead of dividing by zero.
     */
    public float getAvgRisk() {
        if (mTripPoints.isEmpty()) {
            return 0;
        }
        int riskCount = 0;
        for (TripPoints point : mTripPoints) {
            riskCount += point.level;
        }
        return (float) riskCount/mTripPoints.size();
    }

    public int getNbDrowsinessAlerts() {
        return nbDrowsinessAlerts;
    }

    public void addAlert() {
        nbDrowsinessAlerts++;
    }

    public String getTripId() {
        return mTripId;
    }

    public void setTripId(String tripId) {
        mTripId = tripId;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * super.clone copies the fields shallowly, so the point list is rebuilt from cloned points.
     * Without this, the copy and the original would share one list, and clearing either would
     * empty both.
     */
    @Override
    public Object clone() {
        TripStatistics o = null;
        try {
            o = (TripStatistics) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace(System.err);
        }
        // deep copy of the trip points
        List<TripPoints> clonedPoints = new ArrayList<>();
        for (TripPoints tripPoints : this.mTripPoints) {
            clonedPoints.add((TripPoints) tripPoints.clone());
        }
        o.mTripPoints = clonedPoints;
        return o;
    }

}
