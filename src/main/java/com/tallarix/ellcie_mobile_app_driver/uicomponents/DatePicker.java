/*
 * Shows the platform date picker dialog, opened on today's date, and reports the chosen date to an
 * optional listener as a zero-padded day/month/year string.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickedListener datePickedListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so it is
        // passed without adjustment.
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, this, year, month, day);
        return dialog;
    }

    @Override
    public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based, hence month + 1; the "00" pattern pads day and month
        // to two digits, so day 7 with month index 0 gives 07 and 01, and leaves a four-digit year
        // whole. Without a listener the pick is dropped.
        DecimalFormat formatter = new DecimalFormat("00");
        if (datePickedListener != null)
            datePickedListener.onDataPicked(formatter.format(day) + "/" + formatter.format((month + 1)) + "/" + formatter.format(year));
    }

    public void setDatePickedListener(DatePickedListener listener) {
        this.datePickedListener = listener;
    }

    public interface DatePickedListener {
        void onDataPicked(String date);

        void onDataPicked(int year, int month, int day);
    }
}
