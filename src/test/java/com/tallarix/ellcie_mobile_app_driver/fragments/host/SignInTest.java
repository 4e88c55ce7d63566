/*
 * Drives HomeActivity through sign-in and its routing by clicking views and waiting with run.until
 * for the expected fragment, then checks the app-wide singletons: FirebaseAuth's current user, the
 * stored glasses address in SharedPreferencesController and the ProfileManager profile. Accounts
 * prepares each user before the run is opened, so the first page the app shows follows from that
 * user. Each run sits in a try-with-resources block, so it is closed even when a wait or an
 * assertion fails.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import static com.tallarix.ellcie_mobile_app_driver.fragments.host.Accounts.shows;
import static com.tallarix.ellcie_mobile_app_driver.fragments.host.Accounts.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.tallarix.ellcie_mobile_app_driver.AppRun;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PairedRun;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.controllers.DashboardController;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.googlesignin.GoogleSignInService;

/**
 * A returning user: sign-in, where the routing leads, the forgotten password and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void aKnownUserSignsInAndGoesOnToPairing() throws Exception {
        // The user is only set up here, signed out, with the profile already completed, so after
        // signing in the app goes straight on to pairing and not to the profile form.
        Accounts.completeProfile(Accounts.signedOut("bob@example.com", "Passw0rd", true), "Bob");
        try (AppRun run = new AppRun()) {
            HomeActivity a = run.activity();
            // Each wait is given a label naming what it waits for, and ends once its condition
            // holds.
            run.until("welcome page", () -> a.isFragmentVisible(HostPage.class));
            a.findViewById(R.id.host_connect).performClick();
            run.until("sign-in page", () -> a.isFragmentVisible(ConnectPage.class));
            type(a, R.id.email_input, "bob@example.com");
            type(a, R.id.password_input, "Passw0rd");
            a.findViewById(R.id.connect_connect).performClick();
            run.until("pairing", () -> a.isFragmentVisible(LinkingStartPage.class));
            // The first name read back is the one given to the profile before the run, which shows
            // that signing in loaded that profile.
            assertEquals("Bob", ProfileManager.getInstance(a).getProfile().getFirstName());
        }
    }

    /**
     * A signed-in user whose mail isn't verified goes to its verification, whose back signs out;
     * a new Google user has no profile yet and goes to the form, whose back signs out too.
     */
    @Test
    public void theRoutingFollowsTheMailAndTheProfileAndSigningOutClearsThePreferences() throws Exception {
        Accounts.completeProfile(Accounts.signedIn("dan@example.com", "Passw0rd", false), "Dan");
        try (AppRun run = new AppRun()) {
            HomeActivity a = run.activity();
            run.until("mail verification page", () -> a.isFragmentVisible(MailVerificationPage.class));
            // A glasses address is stored before going back, so the empty reading after sign-out
            // proves it was cleared; without it that assertion would pass whatever happened.
            SharedPreferencesController.getInstance().storeMacAdress(a, "Glasses", "00:11:22:33:44:55");
            a.findViewById(R.id.back_confirm_mail_linearlayout).performClick();
            run.until("welcome page", () -> a.isFragmentVisible(HostPage.class));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            // A cleared device address reads back as an empty string.
            assertEquals("", SharedPreferencesController.getInstance().getDeviceMacAdress(a));

            a.findViewById(R.id.host_connect).performClick();
            run.until("sign-in page", () -> a.isFragmentVisible(ConnectPage.class));
            a.findViewById(R.id.connect_google).performClick();
            // The chosen Google address has no account set up, so it has no profile and the
            // routing leads to the profile form.
            GoogleSignInService.chooseAccount(a, "gina@example.com");
            run.until("profile form", () -> a.isFragmentVisible(DataFormPage.class));
            assertEquals("gina@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
            // The address is stored again because the sign-out above already cleared the first
            // one.
            SharedPreferencesController.getInstance().storeMacAdress(a, "Glasses", "00:11:22:33:44:55");
            a.findViewById(R.id.back_data_form_linearlayout).performClick();
            run.until("welcome page", () -> a.isFragmentVisible(HostPage.class));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertEquals("", SharedPreferencesController.getInstance().getDeviceMacAdress(a));
        }
    }

    /**
     * A signed-in user whose glasses are stored from an earlier pairing goes past the pairing page
     * to the dashboard.
     */
    @Test
    public void theRoutingGoesToTheDashboardWhenTheGlassesAreKnown() throws Exception {
        // The run starts with glasses stored, so the check is on the current controller rather
        // than on a visible fragment.
        try (PairedRun run = new PairedRun()) {
            assertEquals(DashboardController.class, run.activity().getCurrentController().getClass());
        }
    }

    /**
     * Empty fields send nothing; a wrong password and an unknown email get the same messages; the
     * reset mail goes only to a known email.
     */
    @Test
    public void wrongCredentialsAndTheForgottenPasswordShowTheAppsMessages() throws Exception {
        // No profile is needed here, because this test never gets past the sign-in page.
        Accounts.signedOut("bob@example.com", "Passw0rd", true);
        try (AppRun run = new AppRun()) {
            HomeActivity a = run.activity();
            run.until("welcome page", () -> a.isFragmentVisible(HostPage.class));
            a.findViewById(R.id.host_connect).performClick();
            run.until("sign-in page", () -> a.isFragmentVisible(ConnectPage.class));
            TextView error = a.findViewById(R.id.connect_error);

            // Only the email is typed and the password field is left as the page opened it, so the
            // click must send nothing.
            type(a, R.id.email_input, "bob@example.com");
            a.findViewById(R.id.connect_connect).performClick();
            // The condition is already true, so this wait ends on its first check and only gives
            // the run a turn before the screen is examined.
            run.until("nothing sent", () -> true);
            assertEquals("", error.getText().toString());
            assertNull(ShadowToast.getTextOfLatestToast());

            for (String email : new String[]{"bob@example.com", "nobody@example.com"}) {
                type(a, R.id.email_input, email);
                type(a, R.id.password_input, "Wrong0ne");
                // The error text and the toasts are cleared before each attempt so that the wait
                // and the assertions see only this attempt's result; otherwise the unknown email
                // would pass on the message left by the known one.
                error.setText(null);
                ShadowToast.reset();
                a.findViewById(R.id.connect_connect).performClick();
                run.until("refused " + email, () -> error.length() > 0);
                assertEquals(a.getString(R.string.wrong_connection), error.getText().toString());
                // The toast is compared with a literal French text, while the error label is
                // compared with its string resource.
                assertEquals("Mauvais mot de passe ou email", ShadowToast.getTextOfLatestToast());
            }
            // After both refusals nobody is signed in and the sign-in page is still shown.
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertTrue(a.isFragmentVisible(ConnectPage.class));

            for (String email : new String[]{"bob@example.com", "nobody@example.com"}) {
                // The dialog is opened anew for each address.
                a.findViewById(R.id.forgotten_password).performClick();
                run.until("forgotten password dialog", () -> ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().isShowing());
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.dialog_email_input)).setText(email);
                dialog.findViewById(R.id.dialog_button).performClick();
                String message = email.startsWith("bob") ? a.getString(R.string.reset_password, email)
                        : a.getString(R.string.reset_password_not_found);
                run.until(message, () -> shows(a, message));
            }
        }
    }
}
