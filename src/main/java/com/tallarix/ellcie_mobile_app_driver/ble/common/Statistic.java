package com.tallarix.ellcie_mobile_app_driver.ble.common;

import java.util.List;

/**
 * Class dedicated to compute statistic
 *
 */
public class Statistic {

    /**
     * Compute the mean from a list of value passed into
     *
     * @param list
     *        List of value
     * @return Mean
     */
    private static double getMean(List<Long> list) {
        double sum = 0.0;
        // Each Long is unboxed to double, so a null element throws NullPointerException.
        for (double value : list) {
            sum += value;
        }

        // An empty list gives 0.0 / 0, which is NaN.
        return sum / list.size();
    }

    /**
     * Compute the standard deviation
     *
     * @param list
     *        List of value
     * @return Standard deviation
     */
    public static double getStandardDeviation(List<Long> list) {
        double mean = getMean(list);
        double sum = 0.0;

        for (double value : list) {
            double diff = value - mean;
            sum += diff * diff;
        }

        // Sample deviation divides by n - 1, so {1, 3} has mean 2, squared sum 2 and result
        // sqrt(2) ≈ 1.414. A single value gives NaN.
        return Math.sqrt(sum / (list.size() - 1));
    }

    /**
     * Retrieve the minimum value from a list.
     *
     * @param list
     *        List of value to find the minimum
     * @return Lowest value
     */
    public static double getMinimumValue(List<Double> list) {
        // An empty list throws IndexOutOfBoundsException here.
        double min = list.get(0);

        for (double value : list) {
            if (min > value) {
                min = value;
            }
        }
        return min;
    }

    /**
     * Retrieve the max value from a list.
     *
     * @param list
     *        List of value to find the maximum
     * @return Max value
     */
    public static double getMaximumValue(List<Double> list) {
        double max = list.get(0);

        for (double value : list) {
            if (max < value) {
                max = value;
            }
        }
        return max;
    }
}
