package com.tallarix.ellcie_mobile_app_driver.commonApp;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Turns the app's timestamps and durations into the texts it shows.
 */
public class ConvertersApp {

    private ConvertersApp() {
    }

    /**
     * @param timestamp a time, in ms.
     * @return its date in the phone's short date format, such as "31/12/2019".
     */
    public static String convertTimestampToDate(long timestamp, Context context) {
        return DateFormat.getDateFormat(context).format(new Date(timestamp));
    }

    /**
     * @param duration a duration, in ms.
     * @return it in hours and minutes, such as "1 h 05 min", or "45 min" under an hour.
     */
    public static String convertTimestampToHourMinVerbose(Context context, long duration) {
        Locale locale = context.getResources().getConfiguration().locale;
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
        if (hours == 0) {
            return String.format(locale, "%d min", minutes);
        }
        return String.format(locale, "%d h %02d min", hours, minutes);
    }
}
