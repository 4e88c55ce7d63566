/*
 * Drives the settings page and the drawer through a paired app run by clicking real views. After
 * each step, run.until waits until the page, a database node or a list reaches the expected state,
 * and only then do the asserts run. Saved values are read back with run.valueAt under
 * Users/<uid>/, and the bytes sent to the glasses are taken from the newest entry that run.glasses
 * recorded. Contacts come from a provider that phones registers, and a row is chosen by handing
 * its uri back as the pick result. Each PairedRun is closed by try-with-resources when its test
 * ends.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.account.MyAccountPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.contacts.AddModifyDeleteContactDialog;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.CGUPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.ContactSupportPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.SettingsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings page, opened from the dashboard: the glasses' settings sent to the glasses and
 * saved in the user's config, the emergency contacts picked from the phone's contacts, modified
 * and deleted, the Europ Assistance option; and the drawer's support, assistance call, terms and
 * shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to put a contract's end a day ahead of
     * now or a day behind it, and to start a contract 365 days before its end.
     */
    private static final long DAY = 86400000L;

    @Test
    public void changesTheNotificationLedAndAddsAContactBothSaved() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = openSettings(run);
            // Prefix of the signed-in user's node: the intensity is saved below it under
            // glasses/<serial>, and the contacts under contacts.
            String user = "Users/" + run.uid + "/";

            // The user taps the notifications' LED bar at three quarters.
            SeekBar led = activity.findViewById(R.id.drowsiness_led_intensity_shutup_configuration_seekbar);
            long now = SystemClock.uptimeMillis();
            // A press and a release at the same x, 50 ms apart, move the bar to the touched point;
            // the test reads the resulting progress back rather than assuming a value.
            led.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, led.getWidth() * 0.75f, 5, 0));
            led.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, led.getWidth() * 0.75f, 5, 0));
            // The value that is saved and sent is the progress plus 20: a progress of 55, for
            // example, is expected as 75 both in the database and as byte 2 of the command.
            int intensity = led.getProgress() + 20;
            // Compared as a Long, because an Integer never equals a Long; the condition stays
            // false while the node is still null.
            run.until("the intensity saved", () -> Long.valueOf(intensity)
                    .equals(run.valueAt(user + "glasses/" + PairedRun.SERIAL_NUMBER + "/lightIntensityNotification")));
            byte[] command = lastCommand(run);
            // Only bytes 1 and 2 of the newest command are checked, against 0xB6 and the intensity
            // cast to a byte; byte 0 and any later bytes are not looked at.
            assertArrayEquals(new byte[]{(byte) 0xB6, (byte) intensity}, new byte[]{command[1], command[2]});

            // The user adds a contact: the phone's picker returns the chosen number's row.
            pick(run, phones(new String[]{"Marie Curie", "06 12 34 56 78"}));
            run.until("the contact saved", () -> run.valueAt(user + "contacts") != null);
            // The contacts node is a map of entries keyed by the app; with a single contact, the
            // first value is that contact.
            Map<?, ?> contact = (Map<?, ?>) ((Map<?, ?>) run.valueAt(user + "contacts")).values().iterator().next();
            // Only the first word of the picked display name is expected as firstName.
            assertEquals("Marie", contact.get("firstName"));
            assertEquals("06 12 34 56 78", contact.get("phoneNumber"));
            RecyclerView list = activity.findViewById(R.id.recycler);
            run.until("the contact listed", () -> list.getChildCount() == 1);
            // The row title is the position as two digits starting at 01, then a dot, then the
            // full display name.
            assertEquals("01. Marie Curie", text(list.getChildAt(0), R.id.title));
        }
    }

    @Test
    public void theAssistanceOptionIsForTheOwnerWithAContractNotExpiredAndTheDrawerCallsIt() throws Exception {
        try (PairedRun run = new PairedRun()) {
            // One end time is reused for each valid contract, so the expected date text can be
            // built from it.
            long end = System.currentTimeMillis() + DAY;
            contract(end);
            // First case: a contract that runs one more day, but glasses owned by another uid, so
            // the option must stay hidden.
            PairedRun.setOwner(PairedRun.SERIAL_NUMBER, "someone-else");
            openSettings(run);
            // settled lets the owner and contract lookups answer before visibility is read; read
            // earlier, the container might be hidden only because nothing had loaded yet.
            assertFalse(settled(run).findViewById(R.id.container_europ_assistance_settings).isShown());

            // Second case: the user now owns the glasses, but the contract ended a day ago.
            PairedRun.setOwner(PairedRun.SERIAL_NUMBER, run.uid);
            contract(System.currentTimeMillis() - DAY);
            assertFalse(reopenSettings(run).findViewById(R.id.container_europ_assistance_settings).isShown());

            // Third case: the user is the owner and the contract ends a day from now; only this
            // case shows the option, with its end date in the device's short date format.
            contract(end);
            HomeActivity activity = reopenSettings(run);
            assertEquals("Contract valid until " + android.text.format.DateFormat.getDateFormat(activity).format(new Date(end)),
                    text(activity.getWindow().getDecorView(), R.id.europ_assistance_expiration_date_textview));
            // One click is expected to turn the option off, so the switch must start on; the wait
            // then checks for false in the user's config, and Boolean.FALSE.equals stays false
            // while the node is null.
            activity.findViewById(R.id.enable_europ_assistance_switch).performClick();
            run.until("the option saved off", () -> Boolean.FALSE.equals(run.valueAt("Users/" + run.uid + "/config/europAssistanceService")));

            // The drawer's entry calls the assistance once confirmed and the phone permission given.
            backToDashboard(run);
            drawerEntry(run, R.string.conciergerie_europe_assistance);
            answer(run, "popup_call_europe_assistance", R.id.button_yes_change_glasses);
            // The call needs the phone permission: the test waits for the request, grants it, then
            // delivers the result by hand with the same request code, since granting alone does
            // not call the activity back.
            run.until("the permission asked", () -> shadowOf(activity).getLastRequestedPermission() != null);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
            // The call starts only after the permission result: an ACTION_CALL to tel: followed by
            // the number from resources.
            Intent call = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("tel:" + activity.getString(R.string.europ_assistance_phone_number), call.getDataString());
        }
    }

    @Test
    public void aPickedContactNeedsAMobileNumberAndIsModifiedAndDeleted() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = openSettings(run);
            String contacts = "Users/" + run.uid + "/contacts";
            // Four rows, reached by uris with ids 0 to 3: one with no number, one landline and two
            // mobiles; the uri returned is that of row 0.
            Uri none = phones(new String[]{"Nobody", null}, new String[]{"Office", "01 42 68 53 00"},
                    new String[]{"Marie Curie", "06 12 34 56 78"}, new String[]{"Pierre Curie", "06 98 76 54 32"});
            // Row 0 has a null number and is refused with the invalid-number toast.
            pick(run, none);
            assertEquals(activity.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
            // Row 1's number starts with 01 and is refused as not mobile; neither refusal writes a
            // contact, so the node is still absent.
            pick(run, ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 1));
            assertEquals(activity.getString(R.string.not_mobile_phone_number), ShadowToast.getTextOfLatestToast());
            assertNull(run.valueAt(contacts));
            // Rows 2 and 3 start with 06, and both are added in pick order.
            pick(run, ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 2));
            pick(run, ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 3));
            RecyclerView list = activity.findViewById(R.id.recycler);
            run.until("two contacts listed", () -> list.getChildCount() == 2);

            // The first row, opened, edits its contact: a number is required, then saved in the
            // international form.
            DialogFragment dialog = editContact(run, list, 0);
            EditText phone = dialog.getDialog().findViewById(R.id.add_modify_phone);
            phone.setText("");
            // An empty number is refused: the error is set on the field itself and nothing is
            // saved.
            dialog.getDialog().findViewById(R.id.add_modify_modify_contact).performClick();
            assertEquals(activity.getString(R.string.only_french_phone_number), phone.getError().toString());
            phone.setText("06 11 11 11 11");
            dialog.getDialog().findViewById(R.id.add_modify_modify_contact).performClick();
            // Saved in international form: the leading 0 becomes +33 and the spaces are dropped,
            // so 06 11 11 11 11 is stored as +33611111111.
            run.until("the number changed", () -> String.valueOf(run.valueAt(contacts)).contains("+33611111111"));

            // The second is deleted.
            run.until("both rows closed", () -> list.getChildCount() == 2);
            // The earlier wait lets the expanded row close after the edit, back to two children;
            // position 1 is then the second contact, and its actions appear at 2 once it opens.
            editContact(run, list, 1).getDialog().findViewById(R.id.add_modify_delete_contact).performClick();
            // The delete removes one entry, and the one left must be the first contact picked.
            run.until("one contact left", () -> ((Map<?, ?>) run.valueAt(contacts)).size() == 1);
            assertEquals("Marie", ((Map<?, ?>) ((Map<?, ?>) run.valueAt(contacts)).values().iterator().next()).get("firstName"));
            run.until("one contact listed", () -> list.getChildCount() == 1);
        }
    }

    @Test
    public void theDrawerSendsASupportTicketWithAMessageShowsTheTermsAndSwitchesTheGlassesOff() throws Exception {
        try (PairedRun run = new PairedRun()) {
            // These pages are reached from the drawer and its header, so the settings page is
            // never opened here.
            HomeActivity activity = run.activity();
            drawerEntry(run, R.string.contact_support);
            run.until("the support page", () -> activity.isFragmentVisible(ContactSupportPage.class));
            // An empty comment is refused with a toast before anything is written.
            activity.findViewById(R.id.support_send).performClick();
            assertEquals(activity.getString(R.string.contact_support_comment_required), ShadowToast.getTextOfLatestToast());
            ((EditText) activity.findViewById(R.id.support_edit)).setText("The LED stays on");
            activity.findViewById(R.id.support_send).performClick();
            // The ticket is pushed under SupportTickets, outside the user's node; it carries the
            // message, the uid, the glasses' serial number and the glasses category label.
            run.until("the ticket pushed", () -> run.valueAt("SupportTickets") != null);
            Map<?, ?> tickets = (Map<?, ?>) run.valueAt("SupportTickets");
            assertEquals(1, tickets.size());
            Map<?, ?> ticket = (Map<?, ?>) tickets.values().iterator().next();
            assertEquals("The LED stays on", ticket.get("message"));
            assertEquals(run.uid, ticket.get("uid"));
            assertEquals(PairedRun.SERIAL_NUMBER, ticket.get("glasses"));
            assertEquals(activity.getString(R.string.support_subject_glasses), ticket.get("category"));

            backToDashboard(run);
            // The drawer header opens the account page, and its terms link opens the terms page.
            activity.findViewById(R.id.nav_header_main).performClick();
            run.until("the account page", () -> activity.isFragmentVisible(MyAccountPage.class));
            activity.findViewById(R.id.cgu).performClick();
            run.until("the terms", () -> activity.isFragmentVisible(CGUPage.class));

            backToDashboard(run);
            drawerEntry(run, R.string.shutdown_glasses_menu);
            // The shutdown is sent only after the yes button of the confirmation dialog; the test
            // then waits for byte 1 of the newest command to be 0xC0.
            answer(run, "popup_yes_no_shutdown", R.id.yes_yesno_dialog);
            run.until("the glasses told to shut down", () -> lastCommand(run)[1] == (byte) 0xC0);
        }
    }

    /** The dashboard's settings button opens the settings page. */
    private static HomeActivity openSettings(PairedRun run) throws Exception {
        HomeActivity activity = run.activity();
        activity.findViewById(R.id.dashboard_settings_button).performClick();
        // The click only starts the page change, so the wait covers the fragment becoming visible.
        run.until("the settings page", () -> activity.isFragmentVisible(SettingsPage.class));
        return activity;
    }

    /** Back to the dashboard, then the settings again, once their lookups are answered. */
    private static HomeActivity reopenSettings(PairedRun run) throws Exception {
        backToDashboard(run);
        openSettings(run);
        return settled(run);
    }

    /** Lets the page's lookups of the owner and the contract be answered. */
    private static HomeActivity settled(PairedRun run) throws Exception {
        // A one-element array lets the lambda count its own calls: the condition is false for the
        // first five checks and true on the sixth, so the wait lasts as long as until takes to
        // check six times rather than waiting on a named event.
        int[] steps = {0};
        run.until("the owner and the contract looked up", () -> ++steps[0] > 5);
        return run.activity();
    }

    /**
     * Presses back from the current page, then waits until the dashboard fragment is visible again
     * before the drawer or the settings button is used.
     */
    private static void backToDashboard(PairedRun run) throws Exception {
        run.activity().onBackPressed();
        run.until("the dashboard", () -> run.activity().isFragmentVisible(DashboardPage.class));
    }

    /** The glasses' Europ Assistance contract, ending at this time. */
    private static void contract(long end) {
        // Both ends are millisecond longs; with an end one day ahead, fromDate lies 364 days in
        // the past.
        Map<String, Object> contract = new HashMap<>();
        contract.put("fromDate", end - 365 * DAY);
        contract.put("toDate", end);
        // setValue replaces the whole ea node, so each call overwrites the contract that an
        // earlier call wrote.
        PairedRun.database().child("Inventory").child(PairedRun.SERIAL_NUMBER).child("options").child("ea").setValue(contract);
    }

    /** Taps the contact list's add link; the person picks the row of the given uri. */
    private static void pick(PairedRun run, Uri picked) throws Exception {
        HomeActivity activity = run.activity();
        activity.findViewById(R.id.add_phone).performClick();
        // The add link must have started the picker for a result with ACTION_PICK; that same
        // intent then gets RESULT_OK back, with the chosen uri as its data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The condition is true from the start; the wait is kept for the work until runs around
        // its check, so the handled result can be read afterwards.
        run.until("the pick handled", () -> true);
    }

    /** Opens the row at this position, then its edit link; returns the dialog shown. */
    private static DialogFragment editContact(PairedRun run, RecyclerView list, int position) throws Exception {
        list.getChildAt(position).performClick();
        // Opening a row adds one child below it, so two rows become three, and that row's actions
        // sit at position + 1.
        run.until("the row opened", () -> list.getChildCount() == 3);
        list.getChildAt(position + 1).findViewById(R.id.modify_delete).performClick();
        DialogFragment[] dialog = new DialogFragment[1];
        run.until("the contact's dialog", () -> {
            // Scans all the fragments on each check and keeps the last
            // AddModifyDeleteContactDialog it finds.
            for (Fragment f : run.activity().getSupportFragmentManager().getFragments()) {
                if (f instanceof AddModifyDeleteContactDialog) {
                    dialog[0] = (DialogFragment) f;
                }
            }
            return dialog[0] != null;
        });
        return dialog[0];
    }

    /** Taps the drawer's entry of this name. */
    private static void drawerEntry(PairedRun run, int name) {
        ListView entries = run.activity().findViewById(R.id.navigation_list);
        // Only the list's current children are searched; an entry matches when its text equals the
        // string resource, and if none matches, an AssertionError names the entry.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (text(entries.getChildAt(i), R.id.navigation_text).equals(run.activity().getString(name))) {
                entries.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + run.activity().getString(name));
    }

    /** Taps a button of the dialog shown under this tag, once it is shown. */
    private static void answer(PairedRun run, String tag, int button) throws Exception {
        // Waits until a fragment exists under this tag, then casts it to DialogFragment and clicks
        // the button inside its dialog.
        run.until(tag, () -> run.activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        ((DialogFragment) run.activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(button).performClick();
    }

    private static byte[] lastCommand(PairedRun run) {
        // The newest entry recorded by run.glasses; callers read only its bytes 1 and 2.
        return run.glasses.getCommands().get(run.glasses.getCommands().size() - 1);
    }

    private static String text(View view, int id) {
        // The view under this id must be a TextView; its text is returned as a String for
        // comparison.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The phone's contacts: a row per (display name, number) given, as the contacts provider
     * answers for a picked phone number.
     *
     * @return the first row's uri, as the picker returns it
     */
    private static Uri phones(String[]... rows) {
        // Queries on the contacts authority are answered by this provider from the rows given.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // The row is chosen by the uri's trailing id, so the uri with id n gets the nth
                // row given; an id past the last row throws.
                String[] row = rows[(int) ContentUris.parseId(uri)];
                // The cells go number first, then display name, so the query's projection must
                // name two columns in that order.
                cursor.addRow(new Object[]{row[1], row[0]});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // Every uri is typed as a single phone-number item.
                return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Writes are not supported: insert returns null, and delete and update report no
                // rows changed.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The uri with id 0, which query maps to the first row.
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 0);
    }
}
