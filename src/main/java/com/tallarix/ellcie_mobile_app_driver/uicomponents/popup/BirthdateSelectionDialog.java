/*
 * Lets the user pick a birthdate with three spinners for day, month and year, and hands it to a
 * callback as a zero-padded day/month/year string when OK is pressed. onCreateDialog inflates the
 * layout, looks up each spinner and fills it, so the spinners exist only after that call.
 * getFormatedBirthdate reads the current selections. It turns the localized month name back into a
 * number and limits the day to the length of that month in the chosen year. An image view next to
 * each spinner opens that spinner when clicked, and pressing OK asks PopUpManager for the next
 * dialog.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BirthdateSelectionDialog extends EllciePopup implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "BirhtDateSelectDialog";

    private EllcieCallbackGetString mCbBirthdateDone;

    private Spinner mSpinnerDay;
    private Spinner mSpinnerMonth;
    private Spinner mSpinnerYear;

    /**
     * Both selection callbacks do nothing, because the choices are only read when OK is pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }
    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    // Fill the spinner with day values
    private void fillDaySpinner() {
        List<String> days = new ArrayList<>();
        // Days run from 1 to 31 for every month. The day is clamped to the length of the chosen
        // month when OK is pressed.
        for (int i = 1; i < 32; i++)
            days.add(String.valueOf(i));

        // The closed spinner uses the app's item layout, and its open list uses the platform's
        // one-line layout.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, days);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mSpinnerDay.setAdapter(dataAdapter);
    }

    // Fill the spinner with months values
    private void fillMonthsSpinner() {
       // Month names come from the default locale, and getFormatedBirthdate parses them with the
       // same locale, so both must stay in step. getMonths may return a 13th, empty entry for the
       // Gregorian calendar, so only the first 12 are shown.
       DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
       String[] months = Arrays.copyOf(dfs.getMonths(), 12);

       ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
               R.layout.spinner_item, months);
       dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
       mSpinnerMonth.setAdapter(dataAdapter);
    }

    // Fill hte spinner with years value.
    private void fillYearsSpinner() {
        List<String> years = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // The list starts at the current year minus 15 and counts down to 1901. 1900 itself is
        // left out because the loop stops on a strict greater-than test.
        int onboardingAge = 15;
        int currentYear = c.get(Calendar.YEAR) - onboardingAge;
        final int earliestPossibleYear = 1900;
        for (int i = currentYear; i > earliestPossibleYear; i--)
            years.add(String.valueOf(i));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.spinner_item, years);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mSpinnerYear.setAdapter(dataAdapter);
    }


    // Set the callback to associate with the OK button.
    public void setCallbackBirthdateSelected(@Nullable EllcieCallbackGetString cbBirthdateDone) {
        mCbBirthdateDone = cbBirthdateDone;
    }


    // Turn the selected date into a correctly formed string.
    @NonNull
    private String getFormatedBirthdate() {
        StringBuilder formattedDate = new StringBuilder();

        // Day
        int day = Integer.valueOf(mSpinnerDay.getSelectedItem().toString());

        // Month
        Date date;
        try {
            // Parsing only a month name gives a Date with just that month set. Calendar.MONTH is
            // zero-based, so "March" gives 2, and adding 1 makes month 3.
            date = new SimpleDateFormat("MMMM",
                    Locale.getDefault()).parse(mSpinnerMonth.getSelectedItem().toString());
        } catch (ParseException e) {
            e.printStackTrace();
            // If the month name cannot be parsed, this fixed fallback is returned and the user's
            // selection is ignored.
            return "01/01/1970";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int month = cal.get(Calendar.MONTH) + 1;
        // Setting the calendar to day 1 of the chosen month and year lets getActualMaximum return
        // that month's real length, leap years included. For example, day 31 with February 2001
        // becomes 28, and with February 2000 it becomes 29.
        cal.set(Integer.valueOf(mSpinnerYear.getSelectedItem().toString()), month - 1, 1);
        day = Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH));

        Logger.d(TAG, "getFormatedBirthdate: month: " + month);
        // "%02d" pads to two digits, so day 5 and month 3 give "05/03/", and the year is then
        // added as shown, for example "05/03/1990".
        formattedDate.append(String.format("%02d", day)).append("/");
        formattedDate.append(String.format("%02d", month)).append("/");

        // Year
        formattedDate.append(mSpinnerYear.getSelectedItem().toString());


        return formattedDate.toString();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogLayout = inflater.inflate(R.layout.dialog_alert_birthdate_european_selection,
                null);

        // Configure day spinner
        mSpinnerDay = (Spinner) dialogLayout.findViewById(R.id.birthdate_day_spinner);
        // The listener is this dialog, whose selection callbacks are empty.
        mSpinnerDay.setOnItemSelectedListener(this);
        fillDaySpinner();
        // Clicking the image calls performClick on the spinner, which opens the same list as
        // tapping the spinner itself.
        dialogLayout.findViewById(R.id.select_day_imageview)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSpinnerDay.performClick();
                    }
                });

        // Configure month spinner
        mSpinnerMonth = (Spinner) dialogLayout.findViewById(R.id.birthdate_month_spinner);
        mSpinnerMonth.setOnItemSelectedListener(this);
        fillMonthsSpinner();
        dialogLayout.findViewById(R.id.select_month_imageview)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSpinnerMonth.performClick();
                    }
                });

        // Configure year spinner
        mSpinnerYear = (Spinner) dialogLayout.findViewById(R.id.birthdate_year_spinner);
        mSpinnerYear.setOnItemSelectedListener(this);
        fillYearsSpinner();
        dialogLayout.findViewById(R.id.select_year_imageview)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSpinnerYear.performClick();
                    }
                });

        // OK button
        dialogLayout.findViewById(R.id.button_ok_birthdate)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When no callback is set, the date is not built at all, but the next
                        // dialog is still requested.
                        if (mCbBirthdateDone != null) {
                            mCbBirthdateDone.done(getFormatedBirthdate());
                        }
                        // Display the next dialog
                        PopUpManager.getInstance(mActivity).forceShowNextDialog();
                    }
                });

        builder.setView(dialogLayout);

        return builder.create();
    }
}
