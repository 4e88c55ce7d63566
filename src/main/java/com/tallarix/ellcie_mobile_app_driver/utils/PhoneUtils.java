package com.tallarix.ellcie_mobile_app_driver.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.tallarix.ellcie_mobile_app_driver.model.Contact;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

/**
 * Phone number rules (through libphonenumber) and the reading of a contact picked in the phone's
 * contacts. A number without a country code is read as a French one.
 */
public class PhoneUtils {
    private static final String TAG = "PhoneUtils";
    private static final String DEFAULT_REGION = "FR";

    /**
     * The rules' data ship as the library's assets, which the class loader also reads from the
     * package, so no context is needed.
     */
    private static final PhoneNumberUtil sPhoneNumberUtil = PhoneNumberUtil.createInstance(
            fileName -> PhoneUtils.class.getResourceAsStream("/assets" + fileName));

    private PhoneUtils() {
    }

    /**
     * @return the number, or null when it cannot be read as a phone number.
     */
    private static Phonenumber.PhoneNumber parse(String number) {
        try {
            return sPhoneNumberUtil.parse(number, DEFAULT_REGION);
        } catch (NumberParseException e) {
            Logger.d(TAG, "parse: " + number + ": " + e.getMessage());
            return null;
        }
    }

    public static boolean isValidNumber(String number) {
        Phonenumber.PhoneNumber phoneNumber = parse(number);
        return phoneNumber != null && sPhoneNumberUtil.isValidNumber(phoneNumber);
    }

    /**
     * @return true for a valid number that can receive SMS: a mobile one, or one whose plan does
     * not tell mobiles from landlines.
     */
    public static boolean isMobilePhone(String number) {
        Phonenumber.PhoneNumber phoneNumber = parse(number);
        if (phoneNumber == null || !sPhoneNumberUtil.isValidNumber(phoneNumber)) {
            return false;
        }
        PhoneNumberUtil.PhoneNumberType type = sPhoneNumberUtil.getNumberType(phoneNumber);
        return type == PhoneNumberUtil.PhoneNumberType.MOBILE
                || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE;
    }

    /**
     * @return true for a valid French number.
     */
    public static boolean validateFrenchNumber(String number) {
        Phonenumber.PhoneNumber phoneNumber = parse(number);
        return phoneNumber != null && sPhoneNumberUtil.isValidNumberForRegion(phoneNumber, DEFAULT_REGION);
    }

    /**
     * @return the number in the international form, such as "+33612345678"; the number as given
     * when it cannot be read.
     */
    public static String convertPhoneNumberToInternationalPhoneNumber(String number) {
        Phonenumber.PhoneNumber phoneNumber = parse(number);
        if (phoneNumber == null) {
            return number;
        }
        return sPhoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * Reads the contact of a phone number picked in the phone's contacts (the picker grants the
     * reading of that row only).
     *
     * @param uri the picked phone number's row.
     * @return the contact, its display name split into first name (first word) and last name (the
     * rest), or null when it cannot be read.
     */
    public static Contact retrieveContactFromUri(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
                Logger.e(LogEnum.ES001, TAG);
                return null;
            }
            String[] names = (cursor.getString(1) == null ? "" : cursor.getString(1).trim()).split("\\s+", 2);
            Contact contact = new Contact();
            contact.setPhoneNumber(cursor.getString(0));
            contact.setFirstName(names.length > 1 ? names[0] : "");
            contact.setLastName(names.length > 1 ? names[1] : names[0]);
            return contact;
        }
    }
}
