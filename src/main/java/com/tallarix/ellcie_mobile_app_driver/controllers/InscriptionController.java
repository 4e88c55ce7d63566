/*
 * Runs account registration. onAttach resets the shared registration data and shows the sign-up
 * form. The user then creates an account either with email and password or with a Google account,
 * whose result arrives through onActivityResult. After either sign-up succeeds, this controller
 * subscribes to profile changes and calls onConnected. The first profile update unsubscribes it
 * and then either moves a complete profile to mail checking or shows the data-security page.
 * Validating that page stores the registration time and the next verification-mail time, then
 * hands over to the data form controller. mState records which of the two screens is showing and
 * decides whether back returns to start-up.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Intent;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.InscriptionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.SecurityDataPage;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.Profile;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.RegistrationDataContainer;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.IProfileSubscriber;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WaitAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.auth.FirebaseUser;

public class InscriptionController extends UserAuthentificationController implements IProfileSubscriber{


    private static final String TAG = "InscriptionController";


    /**
     * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000. This is added to the validation
     * time to give the next verification-mail time.
     */
    public static final int VERIFICATION_MAIL_TIME = 2 * 60 * 60 * 1000;   //2hours

    /**
     * The screen this controller is showing; null while detached.
     */
    private enum State{
        SIGN_UP,
        DATA_SECURITY;
    }

    /**
     * Compared with onActivityResult's requestCode to recognise the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 0;
    private static InscriptionController sInstance;
    private FirebaseAuthHelper mFirebaseAuthHelper;


    private State mState;


    // Constructor
    public static InscriptionController getInstance(HomeActivity activity){
        // Same lazy-singleton pattern as the other controllers: after the first call, each call
        // only replaces the activity reference.
        if (sInstance == null) sInstance = new InscriptionController(activity);
        else
            sInstance.mActivity = activity;   // Update ref !
        return sInstance;
    }

    private InscriptionController(HomeActivity activity) {
        super(activity);
        // The helper is fetched once with the activity given at construction, then reused for
        // every sign-up call.
        mFirebaseAuthHelper = FirebaseAuthHelper.getInstance(activity);
    }


    // Fragment for registration phase.
    public void displayInscriptionFragment(){
        // Starts a registration from scratch. The shared container is reset first, which clears
        // choices from an earlier attempt such as the CGU and newsletter answers, and the
        // new-registration flag is set after the reset so the fresh container carries it.
        mState = State.SIGN_UP;

        RegistrationDataContainer.getInstance().reset();
        RegistrationDataContainer.getInstance().setNewRegistrationProcessed(true);

        mActivity.navigateTo(new InscriptionPage());

    }




    @Override
    public void onAttach(){
        mIsActive = true;
        // Every attach restarts on the sign-up screen in the SIGN_UP state.
        this.displayInscriptionFragment();
    }

    @Override
    public void onDetach() {

        mIsActive = false;
        // Unsubscribing here stops a profile update that arrives after leaving from navigating out
        // of this controller.
        ProfileManager.getInstance(mActivity).removeSubscriber(this);

        mState = null;


    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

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



    // Inscription with G account
    public void logInWithGoogle(){

        // Without a network only the cancellable popup appears. Otherwise the helper starts Google
        // sign-in, and the chosen account is handled in onActivityResult.
        if (!NetworkManager.networkIsAvailable(mActivity)){

            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setCancelable(true);
            networkRequiredAlertDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");

        }else {
            mFirebaseAuthHelper.logInWithGoogle(mActivity);
        }

    }



    // Login Activity Result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        Logger.v(TAG, "ON activity result in login controller");

        // Any other request code is ignored.
        if (requestCode == RC_SIGN_IN){
           mFirebaseAuthHelper.onGoogleAccountChosen(mActivity, data, new EllcieCallbackGetGeneric<FirebaseUser>() {
               @Override
               public void done(FirebaseUser firebaseUser) {

                    // if profile changes, go to next controller.
                    ProfileManager.getInstance(mActivity).addSubscriber(InscriptionController.this);

                    // Read existing profile
                   onConnected(firebaseUser);

               }

           });





        }
    }


    /**
     * Stores the CGU checkbox state in the shared registration data; b is the new checked state.
     */
    public void onActionCguByUser(boolean b) {
        Logger.d(TAG, "onActionCguByUser()");
        Logger.d(TAG, "onActionCguByUser: cgu checked ? "+b);
        RegistrationDataContainer.getInstance().setCguChecked(b);
    }

    /**
     * Stores the newsletter opt-in in the shared registration data; b is the new state.
     */
    public void onActionNewLetterByUser(boolean b) {
        Logger.d(TAG, "onActionNewLetterByUser()");
        Logger.d(TAG, "onActionNewLetterByUser: newletter allowed ? "+b);
        RegistrationDataContainer.getInstance().setNewLetterAllowed(b);
    }

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed()");
        // We should go back to initController
        if (mState.equals(State.SIGN_UP)){
            mActivity.callNextController(InitController.getInstance(mActivity));
        }

        return false;   // do nothing
    }


    // Creation of account with Email / mdp
    public void createUserAccount(String email, String password){

        Logger.d(TAG, "createUserAccount()");

        // The subscription is added before the request starts and removed again if creation fails,
        // so only a successful sign-up can lead to navigation from onProfileChanged.
        if (!NetworkManager.networkIsAvailable(mActivity)){

            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setCancelable(true);
            networkRequiredAlertDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");

        }else {
            // Subscribe to profile changes
            ProfileManager.getInstance(mActivity).addSubscriber(this);

            // Show a wait popup
            WaitAlertDialog waitRegistrationAlertDialog = new WaitAlertDialog();
            // Not cancellable, so the user cannot dismiss it mid-request. The callback dismisses
            // it by its tag, popup_registration, on both success and failure.
            waitRegistrationAlertDialog.setCancelable(false);
            waitRegistrationAlertDialog.setWaitReason(mActivity.getString(R.string.creation_account_text_dialog_wait));
            PopUpManager.getInstance(mActivity).show(waitRegistrationAlertDialog, "popup_registration");


            mFirebaseAuthHelper.createAccount(mActivity, email, password, new EllcieCallbackGetBoolean() {

                @Override
                public void done(boolean b) {

                    // Stopping wait popup
                    PopUpManager.getInstance(mActivity).dismiss("popup_registration");
                    // On failure only the subscription is undone, and the sign-up form stays on
                    // screen.
                    if (!b){
                        ProfileManager.getInstance(mActivity).removeSubscriber(InscriptionController.this);
                    }else {
                        Logger.d(TAG, "createUserAccount: success");
                        Logger.d(TAG, "createUserAccount: current user: "+mFirebaseAuthHelper.getCurrentUser());
                        // The helper's current user is read after creation and passed to
                        // onConnected.
                        onConnected(mFirebaseAuthHelper.getCurrentUser());
                    }

                }
            });



        }


    }

    private void showSecurityPage() {
        // mState is set before navigating, so a back press on the security page does not return to
        // start-up.
        mState = State.DATA_SECURITY;
        navigateTo(new SecurityDataPage());
    }

    public void onSecurityInfoValidateByUser(){
        // One timestamp is used for both values. With t as now, the registration date is t and the
        // next verification-mail time is t + 7,200,000 ms, two hours later.
        Long currentDateMillis = System.currentTimeMillis();
        SharedPreferencesController.getInstance().storeRegistrationDate(mActivity,currentDateMillis );

        SharedPreferencesController.getInstance().storeVerificationMailNextTime(mActivity,currentDateMillis + VERIFICATION_MAIL_TIME );



        Logger.d(TAG, "onSecurityInfoValidateByUser: goto DataFormController");
        mActivity.callNextController(DataFormController.getInstance(mActivity));
    }



    @Override
    public void onCreate() {
        super.onCreate();

        // Clearing sInstance makes getInstance build a fresh controller next time.
        sInstance = null;

    }




    @Override
    public void onDestroy() {

        // Remove subscriber
        ProfileManager.getInstance(mActivity).removeSubscriber(this);

        // Unsubscribes before releasing the activity and the shared instance, because the
        // ProfileManager lookup is made with mActivity.
        mActivity = null;
        sInstance = null;
    }


    // Callback of subscriber
    @Override
    public void onProfileChanged(Profile profile) {
        // Runs once per subscription because it unsubscribes first. A complete profile goes to
        // MailCheckingController; otherwise the security page is shown without leaving this
        // controller.
        Logger.d(TAG,"onProfileChanged()");
        // Remove subscriber
        ProfileManager.getInstance(mActivity).removeSubscriber(this);

        // Check if profile is complete
        if (ProfileManager.getInstance(mActivity).isProfileComplete()){
            Logger.d(TAG,"onProfileChanged: go to Mail checking controller");
            mActivity.callNextController(MailCheckingController.getInstance(mActivity));

        }else {      // If not fullfilled, go to SecurityPage
            Logger.d(TAG,"onProfileChanged: show security page");
            showSecurityPage();

        }

    }









}
