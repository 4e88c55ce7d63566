package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallarix.ellcie_mobile_app_driver.AppRun;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * What the registration and sign-in tests share: accounts and profiles put in the stand-ins before
 * the app starts, typing into a field, finding a text on screen and reading the database back.
 */
final class Accounts {

    /**
     * The prefix that the version-check stand-in gives the app's data.
     */
    private static final String PREFIX = "1.0";

    private Accounts() {
    }

    /**
     * @return the uid of a new account, signed in as after a sign-in that was not closed
     */
    static String signedIn(String email, String password, boolean isVerified) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        if (isVerified) {
            auth.markEmailVerified(email);
        }
        return auth.getCurrentUser().getUid();
    }

    /**
     * @return the uid of a new account, signed out
     */
    static String signedOut(String email, String password, boolean isVerified) {
        String uid = signedIn(email, password, isVerified);
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * Writes the profile that the data form asks for, filled in and with the terms accepted.
     */
    static void completeProfile(String uid, String firstName) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("firstName", firstName);
        profile.put("lastName", "Ray");
        profile.put("gender", "M");
        profile.put("birthDate", 642530950934L);
        profile.put("phoneNumber", "+33 6 12 34 56 78");
        profile.put("address", "12 rue Haute");
        profile.put("postCode", "75001");
        profile.put("city", "Paris");
        profile.put("country", "FR");
        profile.put("acceptTerms", 1500000000000L);
        profile.put("role", "RELEASE");
        user(uid).setValue(profile);
    }

    static DatabaseReference user(String uid) {
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference(PREFIX + "/Users/" + uid);
    }

    /**
     * Reads the user's node as the app would, running the looper until it is answered.
     */
    static DataSnapshot read(AppRun run, String uid) throws Exception {
        DataSnapshot[] answer = new DataSnapshot[1];
        user(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                answer[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        run.until("the user's node read", () -> answer[0] != null);
        return answer[0];
    }

    static void type(HomeActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    /**
     * @return whether a text view on the activity's screen shows this text
     */
    static boolean shows(HomeActivity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
