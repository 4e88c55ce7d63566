/*
 * Shows account fields as editable RecyclerView rows and reports each accepted change to the
 * caller. Each AccountItem in the shared list picks its row layout: PHONE_NUMBER rows get a
 * country-code phone editor, and every other field gets a text row. Edits are written back into
 * the item's data field, so rebinding a recycled row shows the edited value. Each change is also
 * passed to the constructor callback as a (field, text) entry. Birthday and gender rows take input
 * only through a date picker or a list dialog; the other text rows use the keyboard.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.account;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.ListSelectionDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.PhoneUtils;
import com.hbb20.CountryCodePicker;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AccountEditionAdapter extends RecyclerView.Adapter {
    private static final String TAG = "AccountEditionAdapter";

    /**
     * View type codes: getItemViewType returns one of these, and onCreateViewHolder inflates the
     * layout that matches it.
     */
    private static final int DEFAULT_VIEW = 0;
    private static final int PHONE_VIEW = 1;

    /**
     * The list is kept as passed in. Row holders overwrite item.data in place, and its size is the
     * row count.
     */
    private List<AccountItem> mAccountItems;
    private HomeActivity activity;

    /**
     * Receives the field and its new text after every text change in a default row, and after each
     * phone number that passes validation.
     */
    private EllcieCallbackGetGeneric<Map.Entry<MyAccountEditionPage.Field, String>> mCbTextChanged;

    public AccountEditionAdapter(List<AccountItem> accountItems, HomeActivity homeActivity,
                                 EllcieCallbackGetGeneric<Map.Entry<MyAccountEditionPage.Field, String>> cbTextChanged) {
        mAccountItems = accountItems;
        activity = homeActivity;
        mCbTextChanged = cbTextChanged;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case DEFAULT_VIEW:
                holder = new MyViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_account_edit, parent, false));
                break;
            case PHONE_VIEW:
                holder = new PhoneNumberViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_account_mobile_phone, parent, false));
                break;
            default:
                holder = new MyViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_account_edit, parent, false));
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        // Only PHONE_NUMBER gets the phone layout; BIRTHDAY, GENDER and every other field share
        // the default layout.
        switch (mAccountItems.get(position).mTypeField) {
            case PHONE_NUMBER: {
                type = PHONE_VIEW;
                break;
            }
            default: {
                type = DEFAULT_VIEW;
                break;
            }
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts depend on getItemViewType making the holder class from this same field test,
        // so the two switches must stay in step or a ClassCastException follows.
        switch (mAccountItems.get(position).mTypeField) {
            case PHONE_NUMBER: {
                ((PhoneNumberViewHolder)holder).setData(position);
                break;
            }
            default: {
                ((MyViewHolder)holder).setData(position);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return mAccountItems.size();
    }


    /**
     * Default row: a title, a text field and an edit icon. setData wires the field and the icon to
     * the keyboard, a date picker or a gender list, depending on the item's field.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private EditText et_data;
        private TextView tv_title;
        private ImageView iv_edit;
        private TextWatcher mTextWatcher;

        public MyViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.title);
            et_data = view.findViewById(R.id.data);
            iv_edit = view.findViewById(R.id.edit);
        }

        public void setData(int position) {
            AccountItem item = mAccountItems.get(position);
            // Stripes the rows: even positions are gray and odd ones transparent, so position 0 is
            // gray, 1 is clear and 2 is gray.
            itemView.setBackgroundColor(ContextCompat.getColor(activity, (position % 2 == 0) ? R.color.gray_edition : R.color.transparent));

            tv_title.setText(item.title);
            // A recycled row forgets the field, watcher and picker of the row it showed before.
            et_data.removeTextChangedListener(mTextWatcher);
            et_data.setOnClickListener(null);
            // Birthday, gender and read-only rows switch focus off, so a recycled row gets it back
            // here before its new item decides.
            et_data.setFocusableInTouchMode(true);
            // The old watcher is already removed and the new one is not yet attached, so filling
            // the field during binding does not fire the callback.
            et_data.setText(item.data);
            // The reference is kept so the next bind of this holder can detach this watcher.
            et_data.addTextChangedListener(mTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Storing the text in the item keeps it when the row scrolls away and is
                    // rebound.
                    item.data = et_data.getText().toString();
                    AbstractMap.SimpleEntry<MyAccountEditionPage.Field, String> entry = new AbstractMap.SimpleEntry<>(item.mTypeField, et_data.getText().toString());
                    mCbTextChanged.done(entry);
                }
            });
            // A birthday cannot take focus, so the keyboard never opens for it. Its text changes
            // only through the picker, and that change still runs the watcher.
            if (item.mTypeField.equals(MyAccountEditionPage.Field.BIRTHDAY)) {
                et_data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBirthdayCalendar();
                    }
                });
                et_data.setFocusable(false);
                iv_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBirthdayCalendar();
                    }
                });
            }
            // Gender works the same way but through a list dialog. The keyboard is hidden in case
            // another row left it open.
            if (item.mTypeField.equals(MyAccountEditionPage.Field.GENDER)) {
                et_data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGenderSelector(et_data);
                        hideKeyboard();
                    }
                });
                et_data.setFocusable(false);
                iv_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGenderSelector(et_data);
                        hideKeyboard();
                    }
                });
            } else if (!item.mTypeField.equals(MyAccountEditionPage.Field.BIRTHDAY)) {
                iv_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        et_data.requestFocus();
                        showKeyboard(et_data);
                    }
                });
            }
            et_data.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et_data.setInputType(item.inputType);
            // Returning false leaves the Done action to the default handling.
            et_data.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    return false;
                }
            });
            // A read-only row drops focus and clicks, and its icon becomes INVISIBLE rather than
            // GONE, so the layout keeps its width.
            if (item.editable) {
                et_data.setClickable(true);
                iv_edit.setVisibility(View.VISIBLE);
            } else {
                et_data.setFocusable(false);
                et_data.setClickable(false);
                iv_edit.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The picker opens on the date already in the field, parsed with the locale's short date
         * format. If the field is empty or cannot be parsed, the error is printed and the picker
         * opens on today.
         */
        private void showBirthdayCalendar() {

            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
            try{
                cal.setTime(dateFormat.parse(et_data.getText().toString()));
            } catch (ParseException e){
                e.printStackTrace();
            }
            DatePickerDialog picker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    String dateToShow = null;
                    DateFormat format =  DateFormat.getDateInstance(DateFormat.SHORT);
                    Calendar c = Calendar.getInstance();
                    // The picker's month is zero-based, the same as Calendar's, so it is passed on
                    // unchanged.
                    c.set(year, month, dayOfMonth);
                    dateToShow = format.format(c.getTime());
                    // Setting the text runs the row's watcher, which stores the formatted date in
                    // the item and reports it.
                    et_data.setText(dateToShow);
                }
            },cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            // Dates after the current moment cannot be picked.
            picker.getDatePicker().setMaxDate(new Date().getTime());

            picker.show();
        }
    }

    /**
     * Phone row with two layouts that swap: mPhoneParsedLayout shows the stored number in
     * mPhoneData, and mPhoneLayout holds the country-code picker and the number field for editing.
     */
    public class PhoneNumberViewHolder extends RecyclerView.ViewHolder {
        private TextView          mPhoneTitle;
        private TextView          mPhoneData;
        private ImageView         mPhoneEdit;
        private LinearLayout      mPhoneParsedLayout;
        private LinearLayout      mPhoneLayout;
        private CountryCodePicker mCountryCodePicker;
        private EditText          mPhoneEditText;


        public PhoneNumberViewHolder(View view) {
            super(view);
            mPhoneTitle = view.findViewById(R.id.item_account_mobile_phone_title);
            mPhoneData = view.findViewById(R.id.item_account_mobile_phone_data);
            mPhoneEdit = view.findViewById(R.id.item_account_mobile_phone_edit);
            mPhoneParsedLayout = view.findViewById(R.id.item_account_mobile_phone_parsed_layout);
            mPhoneLayout = view.findViewById(R.id.item_account_mobile_phone_layout);
            mCountryCodePicker = view.findViewById(R.id.item_account_mobile_phone_ccp);
            mPhoneEditText = view.findViewById(R.id.item_account_mobile_phone_ccp_data);

            // Linked once for the life of the holder, so getFormattedFullNumber joins the chosen
            // country code with the digits typed in mPhoneEditText.
            mCountryCodePicker.registerCarrierNumberEditText(mPhoneEditText);
        }

        public void setData(int position) {
            AccountItem item = mAccountItems.get(position);
            PhoneNumberViewHolder holder = this;

            itemView.setBackgroundColor(ContextCompat.getColor(activity, (position % 2 == 0) ? R.color.gray_edition : R.color.transparent));

            mPhoneTitle.setText(item.title);
            mPhoneData.setText(item.data);
            // Tapping the number or the icon swaps in the editor and focuses the number field.
            // That focus is what the later focus-loss check acts on.
            mPhoneData.setOnClickListener(e -> {
                mPhoneParsedLayout.setVisibility(View.GONE);
                mPhoneLayout.setVisibility(View.VISIBLE);
                mPhoneEditText.requestFocus();
            });
            mPhoneEdit.setOnClickListener(e -> {
                mPhoneParsedLayout.setVisibility(View.GONE);
                mPhoneLayout.setVisibility(View.VISIBLE);
                mPhoneEditText.requestFocus();
            });
            // The number is checked only when the field loses focus. An invalid number or a
            // non-mobile number shows a toast and leaves the display, the item and the callback
            // untouched. A valid number updates all three. In every case the row then goes back to
            // the display layout.
            mPhoneEditText.setOnFocusChangeListener((v, hasFocus) -> {

                if (!hasFocus) {
                    if (!PhoneUtils.isValidNumber(mCountryCodePicker.getFormattedFullNumber())) {
                        Toast.makeText(activity, R.string.invalid_phone_number, Toast.LENGTH_LONG).show();
                    }
                    else if (!PhoneUtils.isMobilePhone(mCountryCodePicker.getFormattedFullNumber())) {
                        Toast.makeText(activity, R.string.not_mobile_phone_number, Toast.LENGTH_LONG).show();
                    }
                    else {
                        mPhoneData.setText((mCountryCodePicker.getFormattedFullNumber()));
                        item.data = mCountryCodePicker.getFormattedFullNumber();

                        AbstractMap.SimpleEntry<MyAccountEditionPage.Field, String> entry = new AbstractMap.SimpleEntry<>(item.mTypeField, mCountryCodePicker.getFormattedFullNumber());
                        mCbTextChanged.done(entry);
                    }
                    mPhoneLayout.setVisibility(View.GONE);
                    mPhoneParsedLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Offers two localized choices. The chosen text is written into the given field, which runs
     * its watcher and so stores and reports it; cancelling only logs.
     */
    private void showGenderSelector(EditText viewFocused){
        ArrayList<String> genders = new ArrayList<>();

        genders.add(activity.getString(R.string.man));
        genders.add(activity.getString(R.string.woman));

        ListSelectionDialog listSelectionDialog = new ListSelectionDialog();

        listSelectionDialog.setActivity(activity);
        listSelectionDialog.setCancelable(true);
        listSelectionDialog.setItems(genders);
        listSelectionDialog.setTitle(activity.getString(R.string.title_select_gender));
        listSelectionDialog.setCallbacksYesNo(new EllcieCallbackGetString() {
            @Override
            public void done(String res) {

                Logger.d(TAG, "showGenderSelector: gender selected");
                if(viewFocused != null){
                    viewFocused.setText(res);
                }
            }
        }, new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean res) {
                Logger.d(TAG, "showGenderSelector: no gender selected");
            }
        });
        // The dialog is shown through the app's popup manager under a fixed tag.
        PopUpManager.getInstance(activity).show(listSelectionDialog, "popup_select_item");
    }


    private void showKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a request the system may decline, rather than
        // forcing it.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }


    private void hideKeyboard(){
        // Hides the keyboard for whichever view in the activity has focus, and does nothing if no
        // view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }}

}
