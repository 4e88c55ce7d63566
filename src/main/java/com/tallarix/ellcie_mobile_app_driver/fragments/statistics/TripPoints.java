package com.tallarix.ellcie_mobile_app_driver.fragments.statistics;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Point of a trip. It contains a risk and a time. The time must
 * always be proportionate to the start time of the journey.
 * <p>
 * Example if the start trip time was: 2:30 pm and to start the trip  you are in 2:45 pm you have to write 15:00 minutes for time attribute.
 */
public class TripPoints implements Comparable<TripPoints>, Cloneable {

    /**
     * The risk level.
     */
    public int level;

    /**
     * The time in millisecond
     */
    public long time;

    /**
     * Instantiate an object and put the proportionate time at the start of the trip passed as an argument.
     *
     * @param time a proportionate time to the departure of the trip
     * @param level a risk level from 0 to 5
     */
    public TripPoints(long time, int level) {
        // The level is not range-checked here. The chart's Y axis only spans 0 to 5.
        this.level = level;
        this.time = time;
    }

    /**
     * @return proportionate time
     */
    public long getTime() {
        // StatisticsPage subtracts the earliest time before charting, so absolute and relative
        // times give the same offsets.
        return time;
    }

    /**
     * For testing don't use in the prod.
     */
    public static List<TripPoints> getFakeList() {
		List<TripPoints> tripPointsList = new ArrayList<>();

        // The points are 30000 ms apart, one per 30 s label step on the chart's x axis.
        tripPointsList.add(new TripPoints(1512997160000l, 3));

        tripPointsList.add(new TripPoints(1512997190000l, 4));

        tripPointsList.add(new TripPoints(1512997220000l, 3));

        tripPointsList.add(new TripPoints(1512997250000l, 3));

        tripPointsList.add(new TripPoints(1512997280000l, 2));

        tripPointsList.add(new TripPoints(1512997310000l, 5));

        tripPointsList.add(new TripPoints(1512997340000l, 3));

        tripPointsList.add(new TripPoints(1512997370000l, 4));

        tripPointsList.add(new TripPoints(1512997400000l, 3));

        tripPointsList.add(new TripPoints(1512997430000l, 3));

        tripPointsList.add(new TripPoints(1512997460000l, 2));

        tripPointsList.add(new TripPoints(1512997490000l, 5));

        return tripPointsList;
    }

	/**
	 * Permit to compare the TripPoints object (compare the time attribute)
	 *
	 * @param o the object to be compared.
	 * @return if the time of the object o is smaller than the time of the currently running object, it returns 1.
	 * If the time of the object o is greater than the time of the currently running object, it returns -1.
	 * If time is equals it returns 0.
	 */
	@Override
	public int compareTo(@NonNull TripPoints o) {
    	// This orders points by ascending time. Equal times compare as 0.
    	return Long.compare(time, o.time);
	}

	@Override
	public Object clone() {
		TripPoints tripPoints = null;
		try{
			// A shallow copy is complete because both fields are primitives. The class is
			// Cloneable, so the catch should not run; if it did, null would be returned.
			tripPoints = (TripPoints)super.clone();
		} catch(CloneNotSupportedException cnse) {
			cnse.printStackTrace(System.err);
		}
		return tripPoints;
	}

    public static List<TripPoints> getFakeList2() {
		List<TripPoints> tripPointsList = new ArrayList<>();

        tripPointsList.add(new TripPoints(0, 3));
        tripPointsList.add(new TripPoints(30000, 4));
        tripPointsList.add(new TripPoints(1000 * 60, 3));
        tripPointsList.add(new TripPoints(1000 * 90, 3));
        tripPointsList.add(new TripPoints(1000 * 120, 2));
        // This point is earlier than the ones before it, so sorting moves it to second place: 0,
        // 15000, 30000 and so on.
        tripPointsList.add(new TripPoints(15000, 5));

        return tripPointsList;
    }
}
