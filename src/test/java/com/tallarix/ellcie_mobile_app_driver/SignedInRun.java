package com.tallarix.ellcie_mobile_app_driver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;

import java.util.HashMap;
import java.util.Map;

/**
 * The pages behind the sign-in: a user whose mail is verified and whose profile is complete, put
 * into the sign-in and database stand-ins, opens the app still signed in (as after an earlier
 * run); the app loads the profile and, the user having no glasses yet, shows the pairing page.
 */
final class SignedInRun {

    static final String EMAIL = "ann@example.com";

    private SignedInRun() {
    }

    /**
     * Puts the account and its profile (with the given fields added) in, then starts the app.
     */
    static AppRun start(Map<String, Object> moreFields) throws Exception {
        FirebaseApp.initializeApp(org.robolectric.RuntimeEnvironment.getApplication());
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(EMAIL, "secret1");
        auth.markEmailVerified(EMAIL);
        Map<String, Object> profile = new HashMap<>();
        profile.put("firstName", "Ann");
        profile.put("lastName", "Martin");
        profile.put("birthDate", 631152000000L);
        profile.put("phoneNumber", "+33 6 12 34 56 78");
        profile.put("address", "1 rue de la Paix");
        profile.put("postCode", "75002");
        profile.put("city", "Paris");
        profile.put("country", "FR");
        profile.put("acceptTerms", 1500000000000L);
        profile.put("role", "RELEASE");
        profile.putAll(moreFields);
        ref("Users/" + uid()).setValue(profile);
        AppRun run = new AppRun();
        run.until("pairing page after the sign-in", () -> run.activity().isFragmentVisible(LinkingStartPage.class));
        return run;
    }

    static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /**
     * A node of the app's data, under the prefix that the version check gives.
     */
    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference("1.0/" + path);
    }

    static Object valueAt(String path) {
        Object[] value = new Object[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }
}
