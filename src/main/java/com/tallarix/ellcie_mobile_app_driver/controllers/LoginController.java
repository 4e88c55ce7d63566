/*
 * Handles sign-in. On attach it shows the connect page when no Firebase user exists; otherwise it
 * subscribes to profile changes and resumes the existing session through onConnected. Users sign
 * in with email and password, where only a failure is reported back through a callback, or with a
 * Google account whose result arrives through onActivityResult. Every successful path subscribes
 * before calling onConnected. The first profile update then unsubscribes and routes to mail
 * checking when the profile is complete, or to the data form otherwise. Like the other
 * controllers, one static instance is shared and getInstance rebinds its activity.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.ConnectPage;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.IProfileSubscriber;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WaitAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.auth.FirebaseUser;

public class LoginController extends UserAuthentificationController implements IProfileSubscriber {

    private static final String TAG = "LoginController";

    /**
     * Matched against onActivityResult's requestCode to recognise the Google sign-in result; it
     * has the same value as in InscriptionController.
     */
    private static final int RC_SIGN_IN = 0;

    private static LoginController sInstance;
    private FirebaseAuthHelper mFirebaseAuthHelper;



    // Constructor
    public static LoginController getInstance(HomeActivity activity){
        // After the first call, each call only rebinds the activity, because onDetach and
        // onDestroy set it to null.
        if (sInstance == null) sInstance = new LoginController(activity);
        else {
            sInstance.mActivity = activity;   // Update ref ! (static);
        }
        return sInstance;
    }

    private LoginController(HomeActivity activity) {
        super(activity);

        // The helper is fetched once at construction and reused for every sign-in call.
        mFirebaseAuthHelper = FirebaseAuthHelper.getInstance(activity);


    }


    // Fragment for login phase.
    public void displayLoginFragment(){
        // Shows the page offering email/password and Google sign-in. onAttach calls it when no
        // user is signed in.
        mActivity.navigateTo(new ConnectPage());

    }



    @Override
    public void onAttach(){
        mIsActive = true;

        // Check if user is authenticated
        FirebaseUser currentUser = mFirebaseAuthHelper.getCurrentUser();
        if (currentUser == null){
            // display loginFragment
            Logger.d(TAG, "No user, display host page");
            displayLoginFragment();
        }else{
            Logger.d(TAG, "User connected");

            // if profile changes, go to next controller.
            ProfileManager.getInstance(mActivity).addSubscriber(this);

            onConnected(currentUser);

        }



    }


    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {



    }

    @Override
    public void onDetach() {

        // Unsubcribe from profile
        ProfileManager.getInstance(mActivity).removeSubscriber(this);

        mIsActive = false;
        mActivity = null;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onGlassesDisconnected() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.v(TAG, "ON activity result in login controller");

        // Handled the same way as in registration: subscribe, then call onConnected with the user
        // the helper returns.
        if (requestCode == RC_SIGN_IN){
            mFirebaseAuthHelper.onGoogleAccountChosen(mActivity, data, new EllcieCallbackGetGeneric<FirebaseUser>() {
                @Override
                public void done(FirebaseUser firebaseUser) {

                    // if profile changes, go to next controller.
                    ProfileManager.getInstance(mActivity).addSubscriber(LoginController.this);

                    onConnected(firebaseUser);

                }

            });





        }
    }

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        // Back always returns to the start-up controller, whose onAttach shows the splash screen
        // and routes again. Returns false.
        mActivity.callNextController(InitController.getInstance(mActivity));
        return false;
    }

    public void logInWithGoogle(){

        // Network-gated like the other actions; the chosen account comes back through
        // onActivityResult.
        if (!NetworkManager.networkIsAvailable(mActivity)){

            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setCancelable(true);
            networkRequiredAlertDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");

        }else {

            mFirebaseAuthHelper.logInWithGoogle(mActivity);

        }


    }

    /**
     * connectionCallback is only ever called with false, when the helper returns a null user. On
     * success nothing is reported to it, and navigation follows from the profile update instead.
     * With no network it is never called.
     */
    public void logInWithPassword(String userEmail, String userPassword, final EllcieCallbackGetBoolean connectionCallback) {

        if (!NetworkManager.networkIsAvailable(mActivity)){

            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setCancelable(true);
            networkRequiredAlertDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");

        }else {

            // Display wait popup
            WaitAlertDialog waitRegistrationAlertDialog = new WaitAlertDialog();
            // Not cancellable. It is dismissed by tag before the null check, so it closes on both
            // success and failure.
            waitRegistrationAlertDialog.setCancelable(false);
            waitRegistrationAlertDialog.setWaitReason(mActivity.getString(R.string.connection_account_text_dialog_wait));
            PopUpManager.getInstance(mActivity).show(waitRegistrationAlertDialog, "popup_registration");


            mFirebaseAuthHelper.logInWithPassword(mActivity, userEmail, userPassword, new EllcieCallbackGetGeneric<FirebaseUser>() {
                @Override
                public void done(FirebaseUser firebaseUser) {


                    // Stopping wait popup
                    PopUpManager.getInstance(mActivity).dismiss("popup_registration");

                    // If failure, notify the caller
                    if (firebaseUser == null){

                        connectionCallback.done(false);
                        return;

                    }

                    // if profile changes, go to next controller.
                    ProfileManager.getInstance(mActivity).addSubscriber(LoginController.this);

                    onConnected(firebaseUser);



                }
            });




        }









    }


    public void forgotPassword(String userEmail) {
        // Passes the address straight to the helper, with no network check and no result returned
        // to the caller.
        mFirebaseAuthHelper.forgotPassword(mActivity, userEmail);

    }


    @Override
    public void onProfileChanged(Profile profile) {

        Logger.d(TAG,"onProfileChanged()");

        // Remove subscriber
        ProfileManager.getInstance(mActivity).removeSubscriber(this);

        // Check if profile is complete
        if (ProfileManager.getInstance(mActivity).isProfileComplete()){
            Logger.d(TAG,"onProfileChanged: call connection device controller");
            mActivity.callNextController(MailCheckingController.getInstance(mActivity));

        }else {      // If not fullfilled, go to DataFormController
            Logger.d(TAG,"onProfileChanged: call dataform controller");

            mActivity.callNextController(DataFormController.getInstance(mActivity));

        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Clearing sInstance makes getInstance build a fresh controller next time.
        sInstance = null;

    }




    @Override
    public void onDestroy() {

        // Only the activity reference is cleared. Unlike onCreate, sInstance is kept, so a later
        // getInstance reuses this controller with the new activity.
        mActivity = null;
    }


}
