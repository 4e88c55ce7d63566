/*
 * Base for authentication controllers that prepares the app for a signed-in Firebase user.
 * onConnected loads the locally stored profile and discards it if it belongs to a different email.
 * It then fills in the app version, email, terms and newsletter data from the registration
 * container, and points the Firebase helper at the user's profile and trip data. Only after the
 * remote profile fetch reports back are the status and configuration fields listened to. A null
 * user is only logged.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import com.crashlytics.android.Crashlytics;
import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.RegistrationDataContainer;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;

public abstract class UserAuthentificationController extends BaseController implements IController {

    private static final String TAG = "UserAuthCtrl";

    public UserAuthentificationController(HomeActivity activity) {
        super(activity);
    }

    public void setCrashlytics(String uid, String email) {
        // The two literals never match, so the negated test holds and both Crashlytics identifiers
        // are set on every call.
        if (!"release".equals("debug")) {
            Crashlytics.setUserIdentifier(uid);
            Crashlytics.setUserEmail(email);
        }
    }

    /**
     * Sets up the local profile and the Firebase references for the signed-in user
     */
    protected void onConnected(FirebaseUser user) {
        Logger.d(TAG, "onConnected()");
        if (user != null) {
            Logger.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            Logger.d(TAG, "user name : " + user.getDisplayName());
            Logger.d(TAG, "user mail" + user.getEmail());
            setCrashlytics(user.getUid(), user.getEmail());
            //Load profile data into memory
            ProfileManager.getInstance(mActivity).loadProfile();
            Profile profile = ProfileManager.getInstance(mActivity).getProfile();
            // An empty stored email means the local profile has no owner yet, so it is kept; a
            // different non-empty email means it is another user's profile, so it is wiped and
            // reloaded empty.
            if (!profile.getMail().equals("") && !profile.getMail().equals(user.getEmail())){
                Logger.d(TAG, "Mismatch with localProfile and email of logged user");
                //Hard reset local profile
                ProfileManager.getInstance(mActivity).hardReset();
                //Load new empty profile
                ProfileManager.getInstance(mActivity).loadProfile();
                profile = ProfileManager.getInstance(mActivity).getProfile();
            }


            profile.setAppVersion(BuildConfig.VERSION_NAME);
            // Only an empty email is filled in, so a stored email that already matched the user is
            // left as is.
            if (profile.getMail().equals("")) {
                //set the mail address on the profile in memory
                profile.setMail(user.getEmail());
            }
            // The terms timestamp is taken only when a new registration was processed with the
            // terms box checked; an existing user signing in again keeps the previous timestamp.
            if (RegistrationDataContainer.getInstance().isCguChecked() && RegistrationDataContainer.getInstance().isNewRegistrationProcessed()){
                profile.setCguTimestamp(System.currentTimeMillis());
            }
            if (RegistrationDataContainer.getInstance().isNewRegistrationProcessed()){
                profile.setNewletterAllowed(RegistrationDataContainer.getInstance().isNewletterAllowed());
            }
            // The uid is set before idUser is read back below, so the trip reference is built from
            // the signed-in user's id.
            profile.setIdUser(user.getUid());

            FirebaseDataHelper.getInstance().keepProfileSynced(user.getUid());
            final String idUser = profile.getIdUser();
            FirebaseDataHelper.getInstance().initTripRef(idUser);

            // The field listener is registered inside the fetch callback whatever boolean comes
            // back, so listening starts only after the first remote load.
            ProfileManager.getInstance(mActivity).fetchProfileFirebase(new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean response) {
                    List<Profile.Field> fieldList = new ArrayList<>();
                    fieldList.add(Profile.Field.STATUS_KEY);
                    fieldList.add(Profile.Field.CONFIGURATION_KEY);
                    ProfileManager.getInstance(mActivity).listenSpecificProfileFields(fieldList);
                }
            });
        } else {
            // User is signed out
            Logger.d(TAG, "user is null or signed out");
        }
    }
}
