/*
 * Walks a new user through HomeActivity: the registration page, the security page, the profile
 * form, the mail-verification page and the pairing page. It then reads the user's node back
 * through Accounts.read. The other two tests press the save or register button again and again on
 * an incomplete form, and check the message for the first check that fails. This shows the order
 * of the checks. Accounts prepares accounts before AppRun starts, so the app opens on the page
 * that matches that account's state.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import static com.tallarix.ellcie_mobile_app_driver.fragments.host.Accounts.shows;
import static com.tallarix.ellcie_mobile_app_driver.fragments.host.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.tallarix.ellcie_mobile_app_driver.AppRun;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.SecurityDataPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * A new user: registration, the mail's verification and the profile form, then pairing.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void aNewUserRegistersFillsTheProfileVerifiesTheMailAndGoesOnToPairing() throws Exception {
        try (AppRun run = new AppRun()) {
            HomeActivity a = run.activity();
            run.until("welcome page", () -> a.isFragmentVisible(HostPage.class));
            // From the welcome page, the new-user button opens the registration page. Terms and
            // newsletter are both checked here; the newsletter box is what later saves allowMails
            // as true.
            a.findViewById(R.id.host_new_user).performClick();
            run.until("registration page", () -> a.isFragmentVisible(InscriptionPage.class));
            type(a, R.id.email_input, "ann@example.com");
            type(a, R.id.password_input, "Passw0rd");
            type(a, R.id.password_input_verif, "Passw0rd");
            a.findViewById(R.id.cb_cgu).performClick();
            a.findViewById(R.id.cb_newsletter).performClick();
            a.findViewById(R.id.inscription).performClick();
            run.until("security page", () -> a.isFragmentVisible(SecurityDataPage.class));
            // After registering, the security page is shown, and its OK button leads on to the
            // profile form.
            a.findViewById(R.id.security_ok).performClick();

            run.until("profile form", () -> a.isFragmentVisible(DataFormPage.class));
            type(a, R.id.first_name_input, "Ann");
            type(a, R.id.last_name_input, "Lee");
            ((Spinner) a.findViewById(R.id.gender_spinner)).setSelection(1);
            run.chooseCountry(a.findViewById(R.id.data_form_ccp), "France");
            // With France chosen, the national number 612345678 is saved as +33 6 12 34 56 78.
            type(a, R.id.phone_input, "612345678");
            type(a, R.id.address_input, "12 rue Haute");
            type(a, R.id.cp_input, "75001");
            type(a, R.id.city_input, "Paris");
            // Clicking the birth date field opens a date picker. Setting 12 May 1990 and pressing
            // its positive button fills the field, which the wait checks by its length.
            a.findViewById(R.id.birthday_input).performClick();
            DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
            birthday.updateDate(1990, Calendar.MAY, 12);
            birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.until("birth date shown", () -> ((TextView) a.findViewById(R.id.birthday_input)).length() > 0);
            a.findViewById(R.id.data_save).performClick();

            run.until("mail verification page", () -> a.isFragmentVisible(MailVerificationPage.class));
            // The first press, before the mail is marked verified, must show the not-verified
            // toast and stay on the page. Only the second press, after markEmailVerified, leads to
            // pairing.
            a.findViewById(R.id.button_validation_verification_page).performClick();
            run.until("not verified yet", () -> a.getString(R.string.mail_not_verified_toast_message).equals(ShadowToast.getTextOfLatestToast()));
            FirebaseAuth.getInstance().markEmailVerified("ann@example.com");
            a.findViewById(R.id.button_validation_verification_page).performClick();
            run.until("pairing", () -> a.isFragmentVisible(LinkingStartPage.class));

            // Reads the node of the user who is signed in, after the pages have saved it.
            DataSnapshot user = Accounts.read(run, FirebaseAuth.getInstance().getCurrentUser().getUid());
            assertEquals("Ann", user.child("firstName").getValue());
            assertEquals("Lee", user.child("lastName").getValue());
            assertEquals("F", user.child("gender").getValue());
            assertEquals("+33 6 12 34 56 78", user.child("phoneNumber").getValue());
            assertEquals("12 rue Haute", user.child("address").getValue());
            assertEquals("75001", user.child("postCode").getValue());
            assertEquals("Paris", user.child("city").getValue());
            assertEquals("FR", user.child("country").getValue());
            assertEquals(true, user.child("allowMails").getValue());
            // Only checks that a time was stored for accepting the terms.
            assertTrue((Long) user.child("acceptTerms").getValue() > 0);
            // The stored birth date is read back in the default time zone and must fall on 12 May
            // 1990.
            Calendar born = Calendar.getInstance();
            born.setTimeInMillis((Long) user.child("birthDate").getValue());
            assertEquals(1990, born.get(Calendar.YEAR));
            assertEquals(Calendar.MAY, born.get(Calendar.MONTH));
            assertEquals(12, born.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * The registration page's checks in their order, then an email that has an account already.
     */
    @Test
    public void theRegistrationPageRefusesBadFieldsAndAnEmailInUse() throws Exception {
        // Bob has an account before the app starts and is signed out, so the app opens on the
        // welcome page and the email is already in use.
        Accounts.signedOut("bob@example.com", "Passw0rd", true);
        try (AppRun run = new AppRun()) {
            HomeActivity a = run.activity();
            run.until("welcome page", () -> a.isFragmentVisible(HostPage.class));
            a.findViewById(R.id.host_new_user).performClick();
            run.until("registration page", () -> a.isFragmentVisible(InscriptionPage.class));
            TextView error = a.findViewById(R.id.inscription_error);

            // With every field empty, the email check fails first.
            a.findViewById(R.id.inscription).performClick();
            assertEquals(a.getString(R.string.inscription_email_invalid), error.getText().toString());
            // An email with no dot after the @ is still refused as invalid.
            type(a, R.id.email_input, "bob@example");
            a.findViewById(R.id.inscription).performClick();
            assertEquals(a.getString(R.string.inscription_email_invalid), error.getText().toString());
            type(a, R.id.email_input, "bob@example.com");
            // The email now passes. password1 is refused, while Passw0rd below is taken.
            type(a, R.id.password_input, "password1");
            a.findViewById(R.id.inscription).performClick();
            assertEquals(a.getString(R.string.inscription_password_invalid), error.getText().toString());
            type(a, R.id.password_input, "Passw0rd");
            type(a, R.id.password_input_verif, "Passw0rd!");
            a.findViewById(R.id.inscription).performClick();
            assertEquals(a.getString(R.string.inscription_password_match), error.getText().toString());
            type(a, R.id.password_input_verif, "Passw0rd");
            a.findViewById(R.id.inscription).performClick();
            assertEquals(a.getString(R.string.cgu_not_checked), error.getText().toString());
            // Every refusal so far happened before an account was made; no user is signed in.
            assertNull(FirebaseAuth.getInstance().getCurrentUser());

            a.findViewById(R.id.cb_cgu).performClick();
            a.findViewById(R.id.inscription).performClick();
            // Once all field checks pass, the email in use shows a toast. No user is signed in,
            // and the page stays on screen.
            run.until("email in use", () -> a.getString(R.string.mail_already_sign_in).equals(ShadowToast.getTextOfLatestToast()));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertTrue(a.isFragmentVisible(InscriptionPage.class));
        }
    }

    /**
     * The profile form's checks in their order, for a signed-in user without a profile.
     */
    @Test
    public void theProfileFormRefusesMissingAndInvalidFields() throws Exception {
        // Carl is signed in and verified with no profile node, so the app opens straight on the
        // profile form.
        Accounts.signedIn("carl@example.com", "Passw0rd", true);
        try (AppRun run = new AppRun()) {
            HomeActivity a = run.activity();
            run.until("profile form", () -> a.isFragmentVisible(DataFormPage.class));
            // The country is chosen first so that the phone checks below use France.
            run.chooseCountry(a.findViewById(R.id.data_form_ccp), "France");
            // Each field filled in turn, and the message of the next check that fails.
            int[][] steps = {
                    {R.id.first_name_input, R.string.last_name_mandatory_toast_data_form},
                    {R.id.last_name_input, R.string.invalid_phone_number},
                    {R.id.phone_input, R.string.not_mobile_phone_number},
                    {R.id.phone_input, R.string.address_mandatory_toast_data_form},
                    {R.id.address_input, R.string.zipcode_mandatory_toast_data_form},
                    {R.id.cp_input, R.string.city_mandatory_toast_data_form},
                    {R.id.city_input, R.string.cgu_mandatory_toast_data_form},
            };
            // Each text goes into the field of the row with the same index. The phone field is
            // filled twice: 123456789 is refused as not mobile, while 612345678 passes.
            String[] texts = {"Carl", "Roy", "123456789", "612345678", "12 rue Haute", "75001", "Paris"};
            // With nothing filled, the first name is the first check to fail.
            a.findViewById(R.id.data_save).performClick();
            assertEquals(a.getString(R.string.first_name_mandatory_toast_data_form), ShadowToast.getTextOfLatestToast());
            for (int i = 0; i < steps.length; i++) {
                type(a, steps[i][0], texts[i]);
                a.findViewById(R.id.data_save).performClick();
                // The text is the assertion message, so a failure names the step it came from.
                assertEquals(texts[i], a.getString(steps[i][1]), ShadowToast.getTextOfLatestToast());
            }
            // Once the terms are checked, the only field left empty is the birth date, and the
            // form stays on screen.
            a.findViewById(R.id.checkbox_cgu_dataform).performClick();
            a.findViewById(R.id.data_save).performClick();
            assertEquals(a.getString(R.string.birthday_mandatory_toast_data_form), ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFragmentVisible(DataFormPage.class));
        }
    }
}
