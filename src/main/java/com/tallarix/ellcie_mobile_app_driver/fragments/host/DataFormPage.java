/*
 * Collects the driver's profile (names, gender, birthday, phone, address, country and, when not
 * yet accepted, the terms checkbox) and hands a Profile to DataFormController on save.
 * onViewCreated binds the fields, pre-fills the email from the current Firebase user, and wires
 * focus styling, the date picker, the spinners and the phone display switch. The save click
 * refreshes the formatted phone and runs checkDataForm, which stops at the first failing field
 * with a toast; only if every check passes does buildProfileFromFields run. mBirthdayTs is shared
 * state that onDateSet writes and buildProfileFromFields reads, and the phone is toggled between
 * an editable input and a formatted read-only view.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.DataFormController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.utils.Country;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.PhoneUtils;
import com.hbb20.CountryCodePicker;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DataFormPage extends BaseFragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
    private static final String TAG = "DataFormPage";

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mBirthdayEditText;
    private EditText mPhoneNumberEditText;
    private AppCompatTextView mPhoneNumberParsed;
    private LinearLayout mPhoneParsedLayout;
    private LinearLayout mPhoneInputLayout;
    private CountryCodePicker mCountryCodePicker;
    private EditText mAddressEditText;
    private EditText mZipCodeEditText;
    private EditText mCityEditText;
    private EditText mAddressMailEditText;
    private CheckBox mCguCheckbox;
    /**
     * Country display names in the default locale. buildProfileFromFields maps the selected name
     * back to an ISO code with Locale.getDefault() too, so both sides must use the same locale or
     * the lookup will not match.
     */
    private List<String> mCountries;
    private MyButton mButtonSave;
    private Spinner mGenderSpinner;
    private Spinner mCountrySpinner;
    /**
     * Birthday in epoch milliseconds, written by onDateSet and 0 until a date is picked.
     * checkDataForm tests the birthday text rather than this value.
     */
    private long mBirthdayTs;
    /**
     * Receives focus when Done is pressed in the city field, so the city input loses focus and its
     * focus styling is reverted.
     */
    private TextView tv_focus;

    private TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
        }
    };


    /**
     * Shared by the inputs that register it. Gaining focus gives the parent layout the accent
     * colour and turns the text and label black; losing focus restores the translucent background,
     * accent-coloured text and a secondary-colour label. It assumes each EditText's parent is a
     * ViewGroup and that the label, if there is one, is that parent's first child.
     */
    private View.OnFocusChangeListener editFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            ViewGroup parentLayout = (ViewGroup) v.getParent();
            // Set background colour of parent layout
            parentLayout.setBackgroundColor(hasFocus ?
                    ContextCompat.getColor(getActivity(), R.color.colorAccent) :
                    ContextCompat.getColor(getActivity(), R.color.black_tr_input));

            // Set text colour of Edit Text
            ((EditText) v).setTextColor(hasFocus ?
                    ContextCompat.getColor(getActivity(), R.color.black) :
                    ContextCompat.getColor(getActivity(), R.color.colorAccent));

            // Set text colour of Text View label
            if (parentLayout.getChildAt(0) instanceof TextView)
            {
                TextView label = (TextView) parentLayout.getChildAt(0);
                label.setTextColor(hasFocus ?
                        ContextCompat.getColor(getActivity(), R.color.black) :
                        ContextCompat.getColor(getActivity(), R.color.colorSecondary));
            }
            switch (v.getId())
            {
                // The formatted number shown here is what validation and the saved profile read.
                // It refreshes when the phone input loses focus and when the form is saved.
                case R.id.phone_input:
                    // Show the formatted number once the phone input loses focus
                    if (!hasFocus)
                    {
                        mPhoneInputLayout.setVisibility(View.GONE);
                        mPhoneParsedLayout.setVisibility(View.VISIBLE);
                        // The CountryCodePicker builds this string from the chosen country code
                        // and the carrier number field registered with it.
                        mPhoneNumberParsed.setText(mCountryCodePicker.getFormattedFullNumber());
                    }
                    break;
            }
        }
    };

    // =============================================================================================
    // Lifecycle
    // =============================================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_data_form, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.data_save).setOnClickListener(this);
        tv_focus = view.findViewById(R.id.request_focus);

        final ScrollView scrollview = view.findViewById(R.id.scrollview_data_form_page);

        mFirstNameEditText = view.findViewById(R.id.first_name_input);
        mFirstNameEditText.addTextChangedListener(mTextWatcher);

        mLastNameEditText = view.findViewById(R.id.last_name_input);
        mLastNameEditText.addTextChangedListener(mTextWatcher);

        mBirthdayEditText = view.findViewById(R.id.birthday_input);
        mBirthdayEditText.addTextChangedListener(mTextWatcher);

        mPhoneNumberEditText = view.findViewById(R.id.phone_input);
        mCountryCodePicker = view.findViewById(R.id.data_form_ccp);
        mPhoneNumberParsed = view.findViewById(R.id.data_form_phone_parsed);
        mPhoneParsedLayout = view.findViewById(R.id.data_form_phone_parsed_layout);
        mPhoneInputLayout = view.findViewById(R.id.data_form_phone_input_layout);

        // Reset each time the view is created, so a timestamp from an earlier view does not reach
        // the new profile before a date is picked.
        mBirthdayTs = 0;
        // Links the phone EditText to the picker, so the picker's formatted number reflects what
        // the user types.
        mCountryCodePicker.registerCarrierNumberEditText(mPhoneNumberEditText);

        mAddressEditText = view.findViewById(R.id.address_input);
        mZipCodeEditText = view.findViewById(R.id.cp_input);
        mCityEditText = view.findViewById(R.id.city_input);
        mAddressMailEditText = view.findViewById(R.id.mail_input);

        // Get user on firebase
        String email = FirebaseAuthHelper.getInstance(getHomeActivity()).getCurrentUser().getEmail();
        // getCurrentUser() is dereferenced directly, so this page expects a signed-in user when
        // its view is created.
        mAddressMailEditText.setText(email);

        mFirstNameEditText.setOnFocusChangeListener(editFocusChangeListener);
        mLastNameEditText.setOnFocusChangeListener(editFocusChangeListener);
        mBirthdayEditText.setOnFocusChangeListener(editFocusChangeListener);
        mPhoneNumberEditText.setOnFocusChangeListener(editFocusChangeListener);
        mAddressEditText.setOnFocusChangeListener(editFocusChangeListener);
        mZipCodeEditText.setOnFocusChangeListener(editFocusChangeListener);
        mCityEditText.setOnFocusChangeListener(editFocusChangeListener);

        // Done on the city field ends editing: focus moves to tv_focus, the keyboard is hidden and
        // the scroll view jumps to the bottom of the form.
        mCityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    tv_focus.requestFocus();
                    InputMethodManager inputManager =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mCityEditText.getWindowToken(), 0);
                    scrollview.fullScroll(View.FOCUS_DOWN);
                }
                // Returning false leaves the event unconsumed, so default Done handling also runs.
                return false;
            }
        });

        mCguCheckbox = view.findViewById(R.id.checkbox_cgu_dataform);
        TextView tv_cgu = view.findViewById(R.id.textview_cgu_dataform);

        tv_cgu.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.inscription_terms));
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                String url = getString(R.string.cgu_link);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        };

        // Only the characters from index 14 up to, but not including, the last character are
        // clickable and open the terms link; the span relies on the string being at least that
        // long.
        str.setSpan(clickableSpan, 14, str.length()-1, 0);
        tv_cgu.setText(str);

        mCguCheckbox.setChecked(false);

        // A non-zero terms timestamp in the stored profile means the terms were already accepted,
        // so the text and checkbox are hidden. Their visibility then decides, in checkDataForm,
        // whether the box must be ticked and, in buildProfileFromFields, whether a new timestamp
        // is stored.
        if (ProfileManager.getInstance(getHomeActivity()).getProfile().getCguTimestamp() != 0)
        {
            tv_cgu.setVisibility(View.GONE);
            mCguCheckbox.setVisibility(View.GONE);
        }

        // Focuses the first name field and asks for the keyboard as soon as the form opens.
        focusOnEditText(mFirstNameEditText);

        mButtonSave = view.findViewById(R.id.data_save);
        mButtonSave.setEnabled(true);

        // Date picker configuration
        final Calendar cal = Calendar.getInstance();
        // The dialog opens on today's date and its maximum is the current time, so no future
        // birthday can be picked. It reports the chosen date to this fragment's onDateSet.
        final DatePickerDialog datePickerDialog =
                new DatePickerDialog(getContext(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());

        mBirthdayEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                hideKeyboard();
                datePickerDialog.show();
                // Half a second after the dialog is shown, clicks the first touchable view inside
                // its date picker from the main thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((View) datePickerDialog.getDatePicker().getTouchables().get(0)).performClick();
                    }
                }, 500);
            }
        });

        LinearLayout returnButton = view.findViewById(R.id.back_data_form_linearlayout);
        returnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Back navigation is left to the controller rather than handled by the fragment.
                DataFormController.getInstance(getHomeActivity()).onBackPressedByUser();
            }
        });

        // Gender selection
        String male = getString(R.string.man);
        String female = getString(R.string.woman);

        mGenderSpinner = view.findViewById(R.id.gender_spinner);
        // Index 0 is the man label and index 1 the woman label. buildProfileFromFields compares
        // the selected text with the man string, so any other selection becomes F.
        List<String> spinnerArray = Arrays.asList(male, female);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_item, spinnerArray);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mGenderSpinner.setAdapter(spinnerArrayAdapter);

        // Hides the keyboard on touch but returns false, so the spinner still receives the touch
        // and opens its dropdown.
        mGenderSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                hideKeyboard();
                return false;
            }
        });

        // Tapping anywhere in the gender row opens the spinner's dropdown as well.
        view.findViewById(R.id.gender_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mGenderSpinner.performClick();
                hideKeyboard();
            }
        });

        // Country selection
        mCountries = Country.getListOfCountries(Locale.getDefault());

        mCountrySpinner = view.findViewById(R.id.country_spinner);
        ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(
                getActivity(), R.layout.spinner_item, mCountries);

        spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mCountrySpinner.setAdapter(spinnerArrayAdapter2);


        mCountrySpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                hideKeyboard();
                return false;
            }
        });

        view.findViewById(R.id.country_spinner_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mCountrySpinner.performClick();
                hideKeyboard();
            }
        });

        // Tapping the formatted number swaps back to the editable input and focuses it. When that
        // input later loses focus, editFocusChangeListener swaps the views back again.
        mPhoneParsedLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mPhoneParsedLayout.setVisibility(View.GONE);
                mPhoneInputLayout.setVisibility(View.VISIBLE);
                mPhoneNumberEditText.requestFocus();
            }
        });
    }

    // =============================================================================================
    // Rest
    // =============================================================================================

    private void focusOnEditText(EditText editText)
    {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this an implicit request, so the system may decline to show the
        // keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void focusChangeOnPhoneInput(boolean hasFocus)
    {
        Logger.d(TAG, "focusChangeOnPhoneInput()");
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.data_save:
                // Refreshed before validating because checkDataForm and the profile both read
                // mPhoneNumberParsed, and save may be pressed while the phone input still has
                // focus and has not yet updated it.
                mPhoneNumberParsed.setText(mCountryCodePicker.getFormattedFullNumber());
                if (checkDataForm())
                {
                    hideKeyboard();
                    Profile profile = buildProfileFromFields();
                    // Reached only when every check passed; the controller takes over from here.
                    DataFormController.getInstance(getHomeActivity()).dataFormCompleted(profile);
                }
                break;
        }
    }

    /**
     * Builds a fresh Profile from the form. It runs only after checkDataForm has passed, and the
     * mail field is not copied into the profile.
     */
    private Profile buildProfileFromFields()
    {
        Profile profile = new Profile();

        profile.setFirstName(mFirstNameEditText.getText().toString());
        profile.setLastName(mLastNameEditText.getText().toString());
        if (mGenderSpinner.getSelectedItem().toString().equals(getString(R.string.man)))
        {
            profile.setGender("M");
        }
        else
        {
            profile.setGender("F");
        }

        // The terms timestamp is set only when the checkbox is shown, which checkDataForm has
        // already required to be ticked; otherwise the new profile keeps its default value.
        if (mCguCheckbox.getVisibility() == View.VISIBLE)
        {
            profile.setCguTimestamp(System.currentTimeMillis());
        }
        profile.setBirthDay(mBirthdayTs);
        profile.setCellPhone(mPhoneNumberParsed.getText().toString());
        // Converts the selected display name back to an ISO country code using the same default
        // locale that built mCountries.
        profile.setCountry(Country.getIsoCodeByCountryName(Locale.getDefault(), mCountrySpinner.getSelectedItem().toString()));

        profile.setAddress(mAddressEditText.getText().toString());
        profile.setPostCode(mZipCodeEditText.getText().toString());
        profile.setCity(mCityEditText.getText().toString());

        return profile;
    }

    private boolean checkDataForm()
    {
        // In graphic mode every check is skipped and the form always passes.
        if (graphicMode())
        {
            return true;
        }

        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mLastNameEditText.getText().toString();
        String birthday = mBirthdayEditText.getText().toString();
        // The phone is read from the formatted view, not from the raw input field.
        String cellPhone = mPhoneNumberParsed.getText().toString();
        String address = mAddressEditText.getText().toString();
        String postcode = mZipCodeEditText.getText().toString();
        String city = mCityEditText.getText().toString();

        // Checks run in a fixed order and stop at the first failure, which shows its toast and
        // moves focus to that field. For example, an empty first name together with a too-short
        // city reports only the first name.
        if (firstName.length() <= 0)
        {
            Toast.makeText(getActivity(), R.string.first_name_mandatory_toast_data_form,
                    Toast.LENGTH_LONG).show();
            focusOnEditText(mFirstNameEditText);
            return false;
        }
        if (lastName.length() <= 0)
        {
            Toast.makeText(getActivity(), R.string.last_name_mandatory_toast_data_form,
                    Toast.LENGTH_LONG).show();
            focusOnEditText(mLastNameEditText);
            return false;
        }
        // The number must be valid and then also a mobile number. On either failure the raw input
        // is shown again and focused so it can be corrected.
        if ((!PhoneUtils.isValidNumber(cellPhone)))
        {
            Toast.makeText(getActivity(), R.string.invalid_phone_number,
                    Toast.LENGTH_LONG).show();
            mPhoneParsedLayout.setVisibility(View.GONE);
            mPhoneInputLayout.setVisibility(View.VISIBLE);
            mPhoneNumberEditText.requestFocus();
            return false;
        }
        if ((!PhoneUtils.isMobilePhone(cellPhone)))
        {
            Toast.makeText(getActivity(), R.string.not_mobile_phone_number,
                    Toast.LENGTH_LONG).show();
            mPhoneParsedLayout.setVisibility(View.GONE);
            mPhoneInputLayout.setVisibility(View.VISIBLE);
            mPhoneNumberEditText.requestFocus();
            return false;
        }
        // Minimum lengths are 5 characters for the address, 1 for the postcode and 2 for the city;
        // for example, a 4-character address fails here.
        if (address.length() < 5)
        {
            Toast.makeText(getActivity(), R.string.address_mandatory_toast_data_form,
                    Toast.LENGTH_LONG).show();
            focusOnEditText(mAddressEditText);
            return false;
        }
        if (postcode.length() < 1)
        {
            Toast.makeText(getActivity(), R.string.zipcode_mandatory_toast_data_form,
                    Toast.LENGTH_LONG).show();
            focusOnEditText(mZipCodeEditText);
            return false;
        }
        if (city.length() < 2)
        {
            Toast.makeText(getActivity(), R.string.city_mandatory_toast_data_form,
                    Toast.LENGTH_LONG).show();
            focusOnEditText(mCityEditText);
            return false;
        }
        // The checkbox must be ticked only while it is visible, that is, when no terms timestamp
        // is stored yet.
        if (mCguCheckbox.getVisibility() == View.VISIBLE)
        {
            if (!mCguCheckbox.isChecked())
            {
                Toast.makeText(getActivity(), R.string.cgu_mandatory_toast_data_form,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // The birthday is checked last and by its displayed text, which only onDateSet fills.
        if (birthday.isEmpty())
        {
            Toast.makeText(getActivity(), R.string.birthday_mandatory_toast_data_form,
                    Toast.LENGTH_LONG).show();
            focusOnEditText(mBirthdayEditText);
            return false;
        }
        return true;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        // Formats the date in the default locale's short style for display, while mBirthdayTs
        // keeps the same instant in milliseconds. cal starts at the current time and only its
        // year, month and day are replaced, so the timestamp carries the current time of day.
        // month is zero-based, as both DatePicker and Calendar use it.
        java.text.DateFormat df = java.text.DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);

        String date = df.format(cal.getTime());

        mBirthdayTs = cal.getTimeInMillis();
        // set selected date into textview
        mBirthdayEditText.setText(date);
    }
}
