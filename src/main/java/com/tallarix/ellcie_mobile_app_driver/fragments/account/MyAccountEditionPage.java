/*
 * Shows the stored profile as a list of editable rows, keeps the user's edits in a scratch profile
 * and, when the page pauses, copies accepted changes into the stored profile and pushes only those
 * fields. onViewCreated creates the scratch profile and the text-change callback, then
 * updateFields builds one AccountItem per Field and hands the callback to the adapter. Each edit
 * reaches onTextChanged, which writes only to temporaryProfile. onPause compares each scratch
 * value with the stored one, applies a per-field check, records accepted changes in mFieldUpdated
 * and passes that map to ProfileManager.pushSpecificFields.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Country;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.PhoneUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Edition page of the user account: displays the profile fields as editable items
 */
public class MyAccountEditionPage extends BaseFragment {

    private static final String TAG = "MyAccountEditionPage";

    /**
     * Scratch profile that only onTextChanged fills and that onPause reads. A new one is created
     * in each onViewCreated, so edits from an earlier view are not carried over.
     */
    private Profile temporaryProfile;
    private RecyclerView mRecyclerView;
    /**
     * Callback given to the adapter. Each call carries one edited field with its new text and is
     * forwarded to onTextChanged.
     */
    private EllcieCallbackGetGeneric<Map.Entry<Field, String>> mCbTextChanged;
    /**
     * Key/value pairs that the current onPause wrote into the stored profile. The map is cleared
     * at the start of each onPause, so a push sends only that pass's changes.
     */
    private Map<String, Object> mFieldUpdated;

    /**
     * One entry per row on the page, each tied to a string resource used as the row label.
     * onTextChanged has no branch for EMAIL or RETAILER, so text reported for those rows leaves
     * temporaryProfile unchanged.
     */
    public enum Field {
        FIRST_NAME(R.string.account_first_name),
        LAST_NAME(R.string.account_last_name),
        GENDER(R.string.account_gender),
        EMAIL(R.string.account_mail),
        BIRTHDAY(R.string.account_birthday),
        ADDRESS(R.string.account_address),
        ZIPCODE(R.string.account_zipcode),
        CITY(R.string.account_city),
        PHONE_NUMBER(R.string.account_phone),
        COUNTRY(R.string.account_country),
        RETAILER(R.string.account_retailer);

        private int mStringId;

        Field(int id) {
            mStringId = id;
        }

        /** @return name corresponding to String resource */
        public String getName(Context mContext) {
            return mContext.getString(mStringId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.page_my_account_edition, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the back label that onViewCreated set.
        getMainActivity().setTextBack(null, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFieldUpdated = new HashMap<>();

        getMainActivity().setTextBack(getString(R.string.my_account), true);

        temporaryProfile = new Profile();
        // Unwraps the entry into its field key and text value so onTextChanged gets them as two
        // arguments.
        mCbTextChanged = new EllcieCallbackGetGeneric<Map.Entry<Field, String>>() {
            @Override
            public void done(Map.Entry<Field, String> field) {
                MyAccountEditionPage.this.onTextChanged(field.getKey(), field.getValue());
            }
        };

        // initialize recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Hides the profile image container, while the photo_edit click handler below still opens
        // the photo selection dialog.
        view.findViewById(R.id.profil_image_my_account_linearlayout).setVisibility(View.GONE);
        // Click on edit image
        view.findViewById(R.id.photo_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectionPhotoAlertDialog spad = new SelectionPhotoAlertDialog();
                spad.show(MyAccountEditionPage.this.getFragmentManager(), null);
            }
        });
        // Rows are built only when graphicMode() returns false. Otherwise no adapter is set and
        // the list stays empty.
        if (!graphicMode()) {
            updateFields();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.EDIT_MY_ACCOUNT_PAGE);
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause()");
        // update modifications in the Profile Manager before moving to another page
        // and push changes
        Logger.d(TAG, "onPause: store informations into Profile");

        // The stored profile is changed in place. Each block below writes a field only when the
        // edited value passes its check and differs from the stored value, so a rejected or
        // unchanged value is neither written nor pushed.
        Profile profile = ProfileManager.getInstance(getContext()).getProfile();

        mFieldUpdated.clear();

        String firstName = temporaryProfile.getFirstName();
        // The first name needs at least three characters: "Al" is ignored and "Ali" is accepted.
        // The last name uses the same rule.
        if (firstName.length() > 2 && !profile.getFirstName().equals(firstName)) {
            Logger.d(TAG, "onPause: set first name: " + firstName);
            profile.setFirstName(firstName);
            mFieldUpdated.put(Profile.Field.FIRST_NAME_KEY.value(), firstName);
        }

        String lastName = temporaryProfile.getLastName();
        if (lastName.length() > 2 && !profile.getLastName().equals(lastName)) {
            Logger.d(TAG, "onPause: set last name: " + lastName);
            profile.setLastName(lastName);
            mFieldUpdated.put(Profile.Field.LAST_NAME_KEY.value(), lastName);
        }

        String gender = temporaryProfile.getGender();
        // The gender text is compared with the localized man and woman strings and stored as "M"
        // or "F". Any other text leaves the stored gender as it is.
        if (!gender.equals("") && gender.equals(getString(R.string.man)) && !profile.getGender().equals("M")) {
            Logger.d(TAG, "onPause: set gender: " + gender + " to M");
            profile.setGender("M");
            mFieldUpdated.put(Profile.Field.GENDER_KEY.value(), "M");
        }
        if (!gender.equals("") && gender.equals(getString(R.string.woman)) && !profile.getGender().equals("F")) {
            Logger.d(TAG, "onPause: set gender: " + gender + " to F");
            profile.setGender("F");
            mFieldUpdated.put(Profile.Field.GENDER_KEY.value(), "F");
        }

        String address = temporaryProfile.getAddress();
        // The address needs at least six characters.
        if (!address.equals("") && address.length() > 5 && !profile.getAddress().equals(address)) {
            Logger.d(TAG, "onPause: set address: " + address);
            profile.setAddress(address);
            mFieldUpdated.put(Profile.Field.ADDRESS_KEY.value(), address);
        }

        String postCode = temporaryProfile.getPostCode();
        // The post code needs at least five characters: "75001" is accepted and "7500" is ignored.
        if (!postCode.equals("") && postCode.length() >= 5 && !profile.getPostCode().equals(postCode)) {
            Logger.d(TAG, "onPause: set post code: " + postCode);
            profile.setPostCode(postCode);
            mFieldUpdated.put(Profile.Field.POST_CODE_KEY.value(), postCode);
        }

        String city = temporaryProfile.getCity();
        // The city needs at least two characters.
        if (!city.equals("") && city.length() > 1 && !profile.getCity().equals(city)) {
            Logger.d(TAG, "onPause: set city: " + city);
            profile.setCity(city);
            mFieldUpdated.put(Profile.Field.CITY_KEY.value(), city);
        }

        Long birthDay = temporaryProfile.getBirthDay();
        // 0 is what onTextChanged stores when the birthday text fails to parse, so an unparsable
        // date never overwrites the stored birthday. The value is a millisecond timestamp from
        // Date.getTime.
        if (!birthDay.equals(0L) && !profile.getBirthDay().equals(birthDay)) {
            Logger.d(TAG, "onPause: set birthday ts : " + temporaryProfile.getBirthDay());
            profile.setBirthDay(temporaryProfile.getBirthDay());
            mFieldUpdated.put(Profile.Field.BIRTHDAY_KEY.value(), birthDay);
        }

        String cellPhone = temporaryProfile.getCellPhone();
        // The phone number must be non-empty and pass both PhoneUtils checks before it replaces
        // the stored one.
        if (!cellPhone.equals("") && PhoneUtils.isValidNumber(cellPhone) && PhoneUtils.isMobilePhone(cellPhone) && !profile.getCellPhone().equals(cellPhone)) {
            Logger.d(TAG, "onPause: set cell phone: " + temporaryProfile.getCellPhone());
            profile.setCellPhone(cellPhone);
            mFieldUpdated.put(Profile.Field.CELLPHONE_KEY.value(), cellPhone);
        }

        String country = temporaryProfile.getCountry();
        // The name is looked up against country names in the default locale. The profile and
        // mFieldUpdated both receive the ISO code.
        if ((!country.equals("") && Country.getIsoCodeByCountryName(Locale.getDefault(), country) != null) && !(profile.getCountry().equals(Country.getIsoCodeByCountryName(Locale.getDefault(), country)))) {
            Logger.d(TAG, "onPause: set country: " + country);
            profile.setCountry(Country.getIsoCodeByCountryName(Locale.getDefault(), country));
            mFieldUpdated.put(Profile.Field.COUNTRY_KEY.value(), profile.getCountry());
        }

        // Called on every pause, including when no field changed and the map is empty.
        ProfileManager.getInstance(getContext()).pushSpecificFields(mFieldUpdated);
        super.onPause();
    }

    /**
     * When a text has changed in one of the EditBox, modify its value within the temporary variable
     *
     * @param field field of the database to be changed
     * @param value value to be entered
     */
    public void onTextChanged(Field field, String value) {
        // Each branch writes only to temporaryProfile. Nothing reaches the stored profile until
        // onPause.
        if (field.equals(Field.FIRST_NAME)) {
            temporaryProfile.setFirstName(value);
        } else if (field.equals(Field.LAST_NAME)) {
            temporaryProfile.setLastName(value);
        } else if (field.equals(Field.BIRTHDAY)) {
            // The text is parsed with the default locale's short date pattern. If it doesn't
            // match, parse throws, date stays null and the birthday becomes 0, which onPause
            // treats as no change.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            Date date = null;
            try {
                date = dateFormat.parse(value);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date == null) {
                temporaryProfile.setBirthDay(0L);
            } else {
                temporaryProfile.setBirthDay(date.getTime());
            }
        } else if (field.equals(Field.GENDER)) {
            temporaryProfile.setGender(value);
        } else if (field.equals(Field.ADDRESS)) {
            temporaryProfile.setAddress(value);
        } else if (field.equals(Field.ZIPCODE)) {
            temporaryProfile.setPostCode(value);
        } else if (field.equals(Field.CITY)) {
            temporaryProfile.setCity(value);
        } else if (field.equals(Field.PHONE_NUMBER)) {
            temporaryProfile.setCellPhone(value);

        } else if (field.equals(Field.COUNTRY)) {
            // Uppercase first character of Country
            StringBuilder str = new StringBuilder(value);

            // Capitalizes the first letter, so "france" becomes "France" before the name lookup.
            // Empty text returns early and keeps the previous country value.
            if (value.length() > 0) {
                str.setCharAt(0, Character.toUpperCase(value.charAt(0)));
            } else {
                Logger.d(TAG, "A country with an empty name doesn't exist");
                return;
            }
            temporaryProfile.setCountry(str.toString());
            // The ISO lookup here only feeds the log line. The conversion that is actually stored
            // happens in onPause.
            Logger.d(TAG, "onTextChanged: codeIso ?: " + Country.getIsoCodeByCountryName(Locale.getDefault(), temporaryProfile.getCountry()));
        }
    }

    /**
     * Update the values of the Account Items with the most-up-to-date information
     * contained into the profile manager
     */
    public void updateFields() {
        // Rows are rebuilt from the stored profile on each call, and a new adapter replaces any
        // previous one.
        Profile profile = ProfileManager.getInstance(getActivity()).getProfile();
        List<AccountItem> personalInfosList = new ArrayList<>();

        String firstName = Field.FIRST_NAME.getName(getContext());
        String lastName = Field.LAST_NAME.getName(getContext());
        String gender = Field.GENDER.getName(getContext());
        String mail = Field.EMAIL.getName(getContext());
        String birthday = Field.BIRTHDAY.getName(getContext());
        String address = Field.ADDRESS.getName(getContext());
        String zipCode = Field.ZIPCODE.getName(getContext());
        String city = Field.CITY.getName(getContext());
        String phoneNumber = Field.PHONE_NUMBER.getName(getContext());
        String country = Field.COUNTRY.getName(getContext());
        String retailer = Field.RETAILER.getName(getContext());

        // mail is retrieved from the Firebase authenticated user
        String mailValue = FirebaseAuthHelper.getInstance(getHomeActivity()).getCurrentUser().getEmail();
        if (mailValue == null) {
            mailValue = "";
        }

        AccountItem itemFirstName = new AccountItem(Field.FIRST_NAME, firstName,  profile.getFirstName(), InputType.TYPE_CLASS_TEXT, true);
        AccountItem itemLastName = new AccountItem(Field.LAST_NAME, lastName, profile.getLastName(), InputType.TYPE_CLASS_TEXT, true);

        String genderUpdated = profile.getGender();
        String genderDefault;

        // Any stored gender other than "M", including an empty one, is shown as woman.
        if (genderUpdated.equals("M")) {
            genderDefault = getString(R.string.man);
        } else {
            genderDefault = getString(R.string.woman);
        }

        AccountItem itemGender = new AccountItem(Field.GENDER, gender, genderDefault, InputType.TYPE_CLASS_TEXT, true);
        AccountItem itemEmail = new AccountItem(Field.EMAIL, mail, mailValue, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        // The birthday timestamp is turned into display text by ConvertersApp. Edited text is
        // parsed back in onTextChanged with the default locale's short date format.
        AccountItem itemBirthday = new AccountItem(Field.BIRTHDAY, birthday, ConvertersApp.convertTimestampToDate(profile.getBirthDay(), getContext()), InputType.TYPE_CLASS_DATETIME, true);
        AccountItem itemAddress = new AccountItem(Field.ADDRESS, address, profile.getAddress(), InputType.TYPE_CLASS_TEXT);
        AccountItem itemZipCode = new AccountItem(Field.ZIPCODE,  zipCode, profile.getPostCode(), InputType.TYPE_CLASS_NUMBER);
        AccountItem itemCity = new AccountItem(Field.CITY, city, profile.getCity(), InputType.TYPE_CLASS_TEXT);
        AccountItem itemPhoneNumber = new AccountItem(Field.PHONE_NUMBER, phoneNumber, profile.getCellPhone(), InputType.TYPE_CLASS_PHONE);
        // The country is stored as an ISO code and shown by name. onPause converts the edited name
        // back to a code through a lookup in the default locale.
        AccountItem itemCountry = new AccountItem(Field.COUNTRY, country, Country.getCountryNameByIsoCode(profile.getCountry()), InputType.TYPE_CLASS_TEXT);
        // The retailer row shows fixed text rather than a profile value.
        AccountItem itemRetailer = new AccountItem(Field.RETAILER, retailer, "Optic 2000", InputType.TYPE_CLASS_TEXT, false);


        // The order of these adds sets the order of the rows on screen.
        personalInfosList.add(itemFirstName);
        personalInfosList.add(itemLastName);
        personalInfosList.add(itemGender);
        personalInfosList.add(itemEmail);
        personalInfosList.add(itemBirthday);
        personalInfosList.add(itemAddress);
        personalInfosList.add(itemZipCode);
        personalInfosList.add(itemCity);
        personalInfosList.add(itemPhoneNumber);
        personalInfosList.add(itemCountry);
        personalInfosList.add(itemRetailer);

        // Passing mCbTextChanged here is the only path by which row edits reach onTextChanged.
        AccountEditionAdapter mAdapterBEForDebug = new AccountEditionAdapter(personalInfosList, getHomeActivity(), mCbTextChanged);
        mRecyclerView.setAdapter(mAdapterBEForDebug);
    }

}
