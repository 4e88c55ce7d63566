/*
 * Robolectric tests that drive the account pages through the real activity. Each test opens a run
 * with try-with-resources, clicks the drawer's header to reach the account page, edits rows of the
 * edition page's RecyclerView, goes back, then checks both the name shown and the values read from
 * the database. The helpers work in sequence: openEditionPage comes first, phoneRow scrolls to the
 * phone row before typePhone edits it, and scrollTo idles the main looper so rows are laid out
 * before they are read.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.fragments.account.MyAccountEditionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.account.MyAccountPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.HostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The account pages, opened from the drawer's header: the profile shown, edited and saved to the
 * database when the edition page is left, and the sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The phone number that the signed-in profile starts with; rejected entries must leave it
     * unchanged.
     */
    private static final String PHONE = "+33 6 12 34 56 78";

    @Test
    public void editsTheFirstNameAndThePhoneAndFindsThemSavedAndShown() throws Exception {
        // A profile of an older revision, whose glasses' volumes were on the old scale.
        Map<String, Object> older = new HashMap<>();
        // A profile at revision 40 with a buzzerIntensity of 70 must come back at revision 103
        // with the value 7.
        older.put("revision", 40L);
        older.put("glasses", Collections.singletonMap("SN1", Collections.singletonMap("buzzerIntensity", 70L)));
        try (AppRun run = SignedInRun.start(older)) {
            String user = "Users/" + SignedInRun.uid() + "/";
            // Waits for the stored revision to reach 103 before reading the upgraded volume.
            run.until("the profile upgraded", () -> Long.valueOf(103).equals(SignedInRun.valueAt(user + "revision")));
            assertEquals(7L, SignedInRun.valueAt(user + "glasses/SN1/buzzerIntensity"));

            // The glasses told their serial number; their Europ Assistance contract is shown.
            Glasses.getInstance().setSerialNumber("SN1");
            // With the serial number SN1 set, the account page reads this contract, and its toDate
            // is what the page shows as "Expires on".
            Map<String, Object> contract = new HashMap<>();
            contract.put("fromDate", 1500000000000L);
            contract.put("toDate", 1600000000000L);
            SignedInRun.ref("Inventory/SN1/options/ea").setValue(contract);

            // The expected end date is formatted with the device's short date format, so it
            // matches whatever locale the run uses.
            RecyclerView fields = openEditionPage(run, "Expires on "
                    + android.text.format.DateFormat.getDateFormat(run.activity()).format(new Date(1600000000000L)));
            // Row 0 holds the first name, row 4 the birth date, row 9 the country, and the phone
            // row is found near row 8.
            assertEquals("Ann", ((EditText) fields.getChildAt(0).findViewById(R.id.data)).getText().toString());
            ((EditText) fields.getChildAt(0).findViewById(R.id.data)).setText("Annie");
            View phone = phoneRow(run, fields);
            typePhone(run, phone, "6 98 76 54 32");
            // Choosing France and typing the local number gives the spaced international form,
            // "+33 6 98 76 54 32", which is also what gets stored.
            assertEquals("+33 6 98 76 54 32", text(phone, R.id.item_account_mobile_phone_data));
            // The birth date's pencil opens the date picker; the country is typed by its name.
            scrollTo(fields, 4);
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
            // is why the list is scrolled first.
            fields.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.edit).performClick();
            DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
            birthday.updateDate(1985, Calendar.MARCH, 3);
            birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The country is typed by name as "Germany" and is expected to be stored as the code
            // "DE".
            scrollTo(fields, 9);
            ((EditText) fields.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.data)).setText("Germany");
            // Rows scrolled out and back show their own fields, the edited ones their new text.
            scrollTo(fields, 10);
            // Scrolling out to row 10 and back to row 0 recycles the row views, so the checks that
            // follow show that the edits live in the page's data and not only in the old views.
            scrollTo(fields, 0);
            assertEquals("Annie", ((EditText) fields.getChildAt(0).findViewById(R.id.data)).getText().toString());
            assertEquals("+33 6 98 76 54 32", text(phoneRow(run, fields), R.id.item_account_mobile_phone_data));

            // Going back from the edition page saves the profile, and an untouched field such as
            // city keeps its "Paris".
            run.activity().onBackPressed();
            run.until("the account page", () -> run.activity().isFragmentVisible(MyAccountPage.class));
            assertEquals("Annie Martin", text(run.activity().getWindow().getDecorView(), R.id.text_view_user_name));
            assertEquals("Annie", SignedInRun.valueAt(user + "firstName"));
            assertEquals("+33 6 98 76 54 32", SignedInRun.valueAt(user + "phoneNumber"));
            assertEquals("Paris", SignedInRun.valueAt(user + "city"));
            assertEquals("DE", SignedInRun.valueAt(user + "country"));
            Calendar born = Calendar.getInstance();
            // Only the year is compared, so the test holds whatever time of day the stored
            // milliseconds carry.
            born.setTimeInMillis((Long) SignedInRun.valueAt(user + "birthDate"));
            assertEquals(1985, born.get(Calendar.YEAR));
        }
    }

    @Test
    public void signingOutFromTheDashboardShowsTheWelcomePageWithoutTheToolbar() throws Exception {
        try (PairedRun run = new PairedRun()) {
            assertTrue(run.activity().getSupportActionBar().isShowing());
            run.activity().findViewById(R.id.nav_header_main).performClick();
            run.until("the account page", () -> run.activity().isFragmentVisible(MyAccountPage.class));
            // Signing out must leave no Firebase user and show the welcome page with the action
            // bar hidden.
            run.activity().findViewById(R.id.my_account_change).performClick();
            run.until("the welcome page", () -> run.activity().isFragmentVisible(HostPage.class));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertFalse(run.activity().getSupportActionBar().isShowing());
        }
    }

    @Test
    public void anInvalidOrLandlinePhoneAndAnEmptyNameAreNotSaved() throws Exception {
        // The run starts with an empty map yet still shows "Ann Martin" and PHONE, so these come
        // from the run's base profile.
        try (AppRun run = SignedInRun.start(Collections.emptyMap())) {
            RecyclerView fields = openEditionPage(run, null);
            ((EditText) fields.getChildAt(0).findViewById(R.id.data)).setText("");
            View phone = phoneRow(run, fields);
            // "12" cannot be read as a valid number, which gives the invalid toast, while "1 42 68
            // 53 00" is valid in France but not a mobile number, which gives the not-mobile toast;
            // neither entry replaces PHONE.
            typePhone(run, phone, "12");
            assertEquals(run.activity().getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
            typePhone(run, phone, "1 42 68 53 00");
            assertEquals(run.activity().getString(R.string.not_mobile_phone_number), ShadowToast.getTextOfLatestToast());
            assertEquals(PHONE, text(phone, R.id.item_account_mobile_phone_data));

            run.activity().onBackPressed();
            run.until("the account page", () -> run.activity().isFragmentVisible(MyAccountPage.class));
            assertEquals("Ann Martin", text(run.activity().getWindow().getDecorView(), R.id.text_view_user_name));
            String user = "Users/" + SignedInRun.uid() + "/";
            assertEquals("Ann", SignedInRun.valueAt(user + "firstName"));
            assertEquals(PHONE, SignedInRun.valueAt(user + "phoneNumber"));
        }
    }

    /**
     * The drawer's header opens the account page (with the end of the glasses' assistance contract
     * when one is given), whose name row opens the edition page.
     */
    private static RecyclerView openEditionPage(AppRun run, String contractEnd) throws Exception {
        run.activity().findViewById(R.id.nav_header_main).performClick();
        run.until("the account page", () -> run.activity().isFragmentVisible(MyAccountPage.class));
        assertEquals("Ann Martin", text(run.activity().getWindow().getDecorView(), R.id.text_view_user_name));
        if (contractEnd != null) {
            TextView end = run.activity().findViewById(R.id.until_date_europ_asisstance_textview);
            // The end date shows up only once the contract has been read, so the test waits for
            // the view before reading its text.
            run.until("the contract's end", end::isShown);
            assertEquals(contractEnd, end.getText().toString());
        }
        run.activity().findViewById(R.id.ll_name_edit).performClick();
        run.until("the edition page", () -> run.activity().isFragmentVisible(MyAccountEditionPage.class));
        return run.activity().findViewById(R.id.recycler);
    }

    private static void scrollTo(RecyclerView fields, int position) {
        fields.scrollToPosition(position);
        // Idling the main looper runs the pending layout pass, so the rows scrolled into view
        // exist as children.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View phoneRow(AppRun run, RecyclerView fields) {
        scrollTo(fields, 8);
        // Only laid-out rows are children, and their indexes shift with scrolling, so the phone
        // row is found by its country picker view instead of by position.
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (fields.getChildAt(i).findViewById(R.id.item_account_mobile_phone_ccp) != null) {
                return fields.getChildAt(i);
            }
        }
        // Fails the test when no laid-out row has a country picker.
        throw new AssertionError("no phone row");
    }

    /**
     * Opens the phone's editor, picks France and types the number, then leaves the field.
     */
    private static void typePhone(AppRun run, View phone, String number) throws Exception {
        phone.findViewById(R.id.item_account_mobile_phone_edit).performClick();
        run.chooseCountry(phone.findViewById(R.id.item_account_mobile_phone_ccp), "France");
        EditText editText = phone.findViewById(R.id.item_account_mobile_phone_ccp_data);
        editText.setText(number);
        // Losing focus is what makes the page check the number; callers read the toast and the
        // row's text right after this.
        editText.clearFocus();
    }

    /**
     * Throws if the id is not found in the view or does not name a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
