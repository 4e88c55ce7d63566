/*
 * Runs app start-up. On attach it shows the splash screen, wipes the cache on first launch, clears
 * stored preferences when no Firebase user is signed in, and then runs a database-info check whose
 * completion callback picks the next screen. One instance is kept in a static field, and each
 * getInstance call rebinds its activity reference, so callers fetch it through getInstance with
 * the current activity. With no signed-in user the host page is shown. From there, goToLoginPage
 * and goToRegistrationPage hand control to the login or registration controller when the network
 * is available, and show a network-required popup otherwise.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackNoType;
import com.tallarix.ellcie_mobile_app_driver.commonApp.CacheManager;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.commonApp.UtilsEllcie;
import com.tallarix.ellcie_mobile_app_driver.features.CheckDbInfoFeature;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.HostPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.SplashScreen;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.auth.FirebaseUser;

public class InitController extends BaseController {

    private static final String TAG = "InitController";
    /**
     * Set when goToNextFragment hands control on from the splash phase, and cleared on back press.
     */
    private boolean mSplashscreenDisplayed = false;
    /**
     * Shared instance, cleared by onCreate and onDestroy so that the next getInstance call builds
     * a fresh controller.
     */
    private static InitController sInstance;



    private InitController(HomeActivity activity) {
        super(activity);
    }


    /**
     * The instance is created lazily. Later calls only replace the activity reference, because the
     * instance outlives activities and onDetach and onDestroy set that reference to null.
     */
    public static InitController getInstance(HomeActivity activity){
        if (sInstance == null) sInstance = new InitController(activity);
        else
            sInstance.mActivity = activity;   // Update ref ! (static);
        return sInstance;
    }

    // Open the app's store page, falling back to the web page if no store app is installed
    private void redirectToPlayStore() {
        String packageName = mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");

    }

    /**
     * Reached from the CheckDbInfoFeature finish callback set up in onAttach. It stores the
     * current major version before routing, then chooses by sign-in state: a null user gets
     * HostPage, and a signed-in user goes straight to LoginController, whose onAttach resumes the
     * session.
     */
    private void goToNextFragment(){
        Logger.d(TAG, "goToNextFragment()");

        SharedPreferencesController.getInstance().storeMajorVersion(mActivity, UtilsEllcie.getMajorNumberVersion());

        mSplashscreenDisplayed = true;

        // The activity is held in a local before navigating, so the subscription below still has
        // it even if onDetach clears mActivity in between.
        HomeActivity homeActivity = mActivity;

        // replace fragment
        // Redirect to host page if no user, or to login controller if user not null
        if (FirebaseAuthHelper.getInstance(mActivity).getCurrentUser() == null){   // no user
            mActivity.navigateTo(new HostPage());
        }else {     // A user is connected

            Logger.d(TAG, "goToNextFragment: attach LoginController");
            // go to login controller
            mActivity.callNextController(LoginController.getInstance(mActivity));
        }

        // The activity serves both as context and as the network-change subscriber. This runs
        // whichever branch was taken above.
        NetworkManager.addSubscriber(homeActivity, homeActivity);



    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    // Go to Login page
    public void goToLoginPage() {
        // Login needs the network, so connectivity is checked first. The popup is cancellable and
        // shown under the tag popup_network_required, the same tag the other controllers use.
        Logger.d(TAG, "goToLoginPage()");

        // If no network, show "No network" popup
        if (NetworkManager.networkIsAvailable(mActivity)){

            Logger.d(TAG, "goToLoginPage: attach LoginController");
            // go to login controller
            mActivity.callNextController(LoginController.getInstance(mActivity));
        }else {
            // Display "enable netwotk" popup
            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setCancelable(true);
            networkRequiredAlertDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");
        }

    }



    public void goToRegistrationPage() {
        // Uses the same network gate as goToLoginPage but hands over to InscriptionController,
        // whose onAttach opens the sign-up form.
        Logger.d(TAG, "goToRegistrationPage()");

        // If no network, show "No network" popup
        if (NetworkManager.networkIsAvailable(mActivity)){

            mActivity.callNextController(InscriptionController.getInstance(mActivity));
        }else {
            // Display "enable netwotk" popup
            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setCancelable(true);
            networkRequiredAlertDialog.setActivity(mActivity);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");
        }
    }

    @Override
    public void onGlassesDisconnected() {

    }

    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onAttach() {
        // The order matters here: splash screen, then first-launch cleanup, then the sign-in
        // check, then the database check, whose callback is the only route forward from the splash
        // screen.
        Logger.d(TAG, "onAttach");
        mIsActive  = true;
        // set content view : fragment (SplashScreen)
        mActivity.navigateTo(new SplashScreen());


        // Check if it is first use
        boolean isFirstUsage = SharedPreferencesController.getInstance().isFirstUsage(mActivity);

        Logger.d(TAG, "onAttach: is first usage ? "+isFirstUsage);

        if (isFirstUsage){
            Logger.d(TAG, "First usage");

            EllcieAnalyticsHelper.sendEvent(mActivity, "app_first_start");


            // On first launch only, the cache is deleted and the first-usage flag is written
            // false, so this block runs once.
            CacheManager.deleteCache(mActivity);

            SharedPreferencesController.getInstance().setFirstUsage(mActivity, false);
        }

        // Clear all - security
        FirebaseUser currentUser = FirebaseAuthHelper.getInstance(mActivity).getCurrentUser();

        if (currentUser == null){
            Logger.d(TAG, "currentUser is null");
            // With no signed-in user every stored preference is cleared. The first-usage flag is
            // written false again right after clearAll, so the next start is not treated as a
            // first launch.
            SharedPreferencesController.getInstance().clearAll(mActivity);
            SharedPreferencesController.getInstance().setFirstUsage(mActivity, false);
        }

        // start() runs before action(). The finish callback passed to action() is what calls
        // goToNextFragment.
        CheckDbInfoFeature.getInstance(mActivity).start();

        CheckDbInfoFeature.getInstance(mActivity).action(false, new EllcieCallbackNoType() {
            @Override
            public void finish() {
                // Call to go to next fragment
                goToNextFragment();
            }
        });


    }


    @Override
    public void onDetach() {
        // Drops the activity reference, so getInstance must be called with an activity before this
        // controller is used again.
        Logger.d(TAG, "onDetach()");
        mIsActive = false;
        mActivity = null;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    /**
     * Back from the splash or host screen closes the activity, and the method returns false.
     */
    @Override
    public boolean onBackPressed() {
        mSplashscreenDisplayed = false;
        mActivity.finish();
        return false;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Clearing sInstance makes the next getInstance build a new controller instead of reusing
        // this one.
        sInstance = null;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {
        // Both the shared instance and the activity reference are released, so nothing from this
        // controller survives into the next start-up.
        sInstance = null;
        mActivity = null;
    }


}
