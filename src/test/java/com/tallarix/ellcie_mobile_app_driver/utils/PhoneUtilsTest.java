/*
 * Checks PhoneUtils' validity, mobile and French-number rules, and the conversion to the
 * international form, on a mobile, an invalid number and a landline.
 */
package com.tallarix.ellcie_mobile_app_driver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The number rules of the alert contacts and the profile's phone: SMS alerts need a mobile.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneUtilsTest {

    @Test
    public void acceptsAMobileAndRejectsAnInvalidNumberAndALandline() {
        assertTrue(PhoneUtils.isValidNumber("06 12 34 56 78"));
        assertTrue(PhoneUtils.isMobilePhone("+33 6 12 34 56 78"));
        assertTrue(PhoneUtils.validateFrenchNumber("06 12 34 56 78"));
        // Traced: "06 12 34 56 78" loses its spaces and its leading 0, and +33 is prefixed, giving
        // "+33612345678".
        assertEquals("+33612345678", PhoneUtils.convertPhoneNumberToInternationalPhoneNumber("06 12 34 56 78"));

        // Five digits are too few to be valid.
        assertFalse(PhoneUtils.isValidNumber("12345"));
        assertFalse(PhoneUtils.isMobilePhone("12345"));
        assertFalse(PhoneUtils.validateFrenchNumber("not a number"));

        // This landline is a valid number but not a mobile, so it cannot receive SMS alerts.
        assertTrue(PhoneUtils.isValidNumber("01 42 68 53 00"));
        assertFalse(PhoneUtils.isMobilePhone("01 42 68 53 00"));
        // A UK mobile number fails the French check.
        assertFalse(PhoneUtils.validateFrenchNumber("+44 7911 123456"));
    }
}
