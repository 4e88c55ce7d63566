/*
 * Hosts the app's screens as controllers, forwarding the activity lifecycle, back, permission and
 * activity results to whichever controller is current. onCreate registers the Bluetooth state
 * receiver, subscribes to the glasses' events and starts the two always-on features before
 * attaching the first controller. Picking glasses in ScanController switches connected mode on,
 * which starts the glasses features and builds the role-dependent menu; disconnecting and signing
 * out switch it off before the service is stopped. The subscriber methods at the end route each
 * glasses event to TripController, the toolbar, a feature or the current controller, and many of
 * them do nothing.
 */
package com.tallarix.ellcie_mobile_app_driver;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.ble.event.TemperatureStatusMessageEvent;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.controllers.BaseController;
import com.tallarix.ellcie_mobile_app_driver.controllers.ContactSupportController;
import com.tallarix.ellcie_mobile_app_driver.controllers.DashboardController;
import com.tallarix.ellcie_mobile_app_driver.controllers.HistoryController;
import com.tallarix.ellcie_mobile_app_driver.controllers.InitController;
import com.tallarix.ellcie_mobile_app_driver.controllers.MoreInfoController;
import com.tallarix.ellcie_mobile_app_driver.controllers.OpticianTestController;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.controllers.SettingsController;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.controllers.TutorialController;
import com.tallarix.ellcie_mobile_app_driver.controllers.UserAccountController;
import com.tallarix.ellcie_mobile_app_driver.features.BatteryCheckingLevelFeature;
import com.tallarix.ellcie_mobile_app_driver.features.ConnectionFeature;
import com.tallarix.ellcie_mobile_app_driver.features.ContactSupportFeature;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.features.FindMyPhoneFeature;
import com.tallarix.ellcie_mobile_app_driver.features.IPermissionSubscriber;
import com.tallarix.ellcie_mobile_app_driver.features.MailVerificationFeature;
import com.tallarix.ellcie_mobile_app_driver.features.OtaFeature;
import com.tallarix.ellcie_mobile_app_driver.features.OwnerGlassesCheckFeature;
import com.tallarix.ellcie_mobile_app_driver.features.SynchronizeGlassesFeature;
import com.tallarix.ellcie_mobile_app_driver.firebaseAuth.FirebaseAuthHelper;
import com.tallarix.ellcie_mobile_app_driver.fragments.navigation.NavigationAdapter;
import com.tallarix.ellcie_mobile_app_driver.fragments.navigation.NavigationItem;
import com.tallarix.ellcie_mobile_app_driver.model.BroadcastReceiverBluetooth;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.LuminosityListener;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.model.UrlsLoader;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.UserStatus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's launcher activity. It attaches one controller at a time (InitController first), hands
 * it the lifecycle, back, permission and activity results, runs the activity-side features and
 * passes the glasses' events on to the trip, the toolbar and the features.
 */
public class HomeActivity extends MainActivity implements INetworkSubscriber, IEllcieEventSubscriber, IPermissionSubscriber {
    private static final String TAG = "HomeActivity";

    /**
     * Request code of the contact picker, read back by SettingsController and TripController.
     */
    private static final int REQUEST_CONTACT_PICKER = 2;

    /**
     * Written only by callNextController. Every forwarding callback below checks it for null
     * before use.
     */
    private BaseController mCurrentController;
    /**
     * Applied to the burger item by onPrepareOptionsMenu. It starts true, so the burger shows
     * until a controller calls hideMenu.
     */
    private boolean mMenuShown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(LogEnum.IB001, TAG);
        // Paired with activityDestroyed at the end of onDestroy.
        FirebaseDataHelper.getInstance().activityCreated();

        // Listens for the phone's Bluetooth being switched on or off. The flag set next tells
        // onDestroy that this registration exists and must be undone.
        registerReceiver(BroadcastReceiverBluetooth.getInstance(), new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BroadcastReceiverBluetooth.getInstance().setRegistered(true);
        // Makes this activity receive the on... glasses events below. onDestroy removes it again.
        Glasses.getInstance().addSubscriber(this);
        // These two features run for the activity's whole life, whether or not connected mode is
        // on, and onDestroy releases them.
        FindMyPhoneFeature.getInstance(this).start();
        ContactSupportFeature.getInstance(this).start();
        // The drawer's header, under the user's name, opens the account pages.
        findViewById(R.id.nav_header_main).setOnClickListener(view -> callNextController(UserAccountController.getInstance(this)));

        // Once the user has chosen glasses (or stored ones are found), the session starts and the
        // dashboard shows them.
        ScanController.getInstance(this).setCallbackWhenUserSelectDevice(selected -> {
            // Connected mode is set before the dashboard is attached. The features, the role
            // display and the navigation list are therefore in place when the dashboard's onAttach
            // runs.
            setConnectedMode(true);
            goToDashboard();
        });

        // At this point mCurrentController is still null, so nothing is detached and
        // InitController gets no previous controller.
        callNextController(InitController.getInstance(this));
    }

    //------------------------------------------------------------------------------------------
    // Controllers
    //------------------------------------------------------------------------------------------

    /**
     * Detaches the current controller and attaches the next one, which is current before its
     * onAttach runs, since some controllers move on again from inside onAttach. The same
     * controller is attached again without being detached, as onDetach drops its activity.
     */
    public void callNextController(@NonNull BaseController nextController) {
        Logger.d(TAG, "callNextController: " + nextController.getClass().getSimpleName());
        BaseController previousController = mCurrentController;
        mCurrentController = nextController;
        // The previous controller is recorded only on a real change. Re-attaching the current
        // controller keeps the back target it already had.
        if (previousController != null && previousController != nextController) {
            previousController.onDetach();
            nextController.setPreviousController(previousController);
        }
        nextController.onAttach();
    }

    public BaseController getCurrentController() {
        return mCurrentController;
    }

    /**
     * Called from the glasses' trip events, which may come from another thread.
     */
    public void attachTripController() {
        runOnUiThread(this::goToTrip);
    }

    public void goToTrip() {
        callNextController(TripController.getInstance(this));
    }

    public void goToDashboard() {
        callNextController(DashboardController.getInstance(this));
    }

    public void goToConfigurationPage() {
        callNextController(SettingsController.getInstance(this));
    }

    public void goToMoreInformationsPage() {
        callNextController(MoreInfoController.getInstance(this));
    }

    public void goToHistoryPage() {
        callNextController(HistoryController.getInstance(this));
    }

    public void goToContactSupportPage() {
        callNextController(ContactSupportController.getInstance(this));
    }

    public void goToTutorialPage() {
        callNextController(TutorialController.getInstance(this));
    }

    public void goToOpticianTest() {
        callNextController(OpticianTestController.getInstance(this));
    }

    //------------------------------------------------------------------------------------------
    // Navigation menu
    //------------------------------------------------------------------------------------------

    public void hideMenu() {
        setMenuShown(false);
    }

    public void showMenu() {
        setMenuShown(true);
    }

    /**
     * Only the swipe that opens the drawer is locked; the burger stays.
     */
    public void hideNavigationSlide() {
        // mMenuShown is left unchanged, so the burger stays visible and a later showMenu or
        // hideMenu replaces this lock.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    private void setMenuShown(boolean shown) {
        mMenuShown = shown;
        mDrawerLayout.setDrawerLockMode(shown ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which applies
        // the new mMenuShown to the burger item.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem burger = menu.findItem(R.id.burger);
        // findItem returns null when the inflated menu has no burger item. In that case the flag
        // is simply not applied.
        if (burger != null) {
            burger.setVisible(mMenuShown);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The entries depend on the signed-in user's role, so the list is built once a profile is
     * loaded and again when the role's permissions change.
     */
    private void fillNavigationMenu() {
        ListView navigationList = findViewById(R.id.navigation_list);
        // A new adapter is built on each call, so the entries reflect the permissions known at
        // that moment.
        navigationList.setAdapter(new NavigationAdapter(NavigationItem.getNavigationList(this), this));
    }

    @Override
    public void onPermissionChanged() {
        // Permission changes may be reported from another thread, and the list view must be
        // changed on the UI thread.
        runOnUiThread(this::fillNavigationMenu);
    }

    //------------------------------------------------------------------------------------------
    // Glasses session
    //------------------------------------------------------------------------------------------

    public boolean bleEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a phone without Bluetooth, which counts here as
        // disabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts the session with the chosen glasses for the signed-in user (the features that follow
     * the glasses, the role's permissions and links, the menu), or stops it.
     */
    public void setConnectedMode(boolean connectedMode) {
        Logger.d(TAG, "setConnectedMode: " + connectedMode);
        if (connectedMode) {
            // A profile must already be loaded, because getProfile() is used here without a null
            // check.
            String role = ProfileManager.getInstance(this).getProfile().getProfileStatus();
            // This activity is subscribed before the listener is enabled on the next line.
            // Permissions that the listener delivers therefore reach onPermissionChanged.
            FeaturePermissionLoader.getInstance().addSubscriber(this);
            FirebaseDataHelper.getInstance().enableFeaturePermissionEventListener(role,
                    FeaturePermissionLoader.getInstance()::onFeaturePermissionReceived);
            UrlsLoader.getInstance().loadUrlsByRole(role);
            // The settings that glasses new to the profile start with.
            FirebaseDataHelper.getInstance().getDefaultGlassesConfig(config -> {
                // A null configuration leaves any defaults stored earlier in place.
                if (config != null) {
                    SharedPreferencesController.getInstance().storeDefaultGlassesConfiguration(this, config);
                }
            });
            // Release users get no role in the toolbar. Any other status is passed to showUserRole
            // as it is.
            if (UserStatus.RELEASE.toString().equals(role)) {
                hideUserRole();
            } else {
                showUserRole(role);
            }
            fillNavigationMenu();

            // ConnectionFeature is started last here and stopped first in the else branch, so it
            // runs only while all the other glasses features are running.
            OtaFeature.getInstance(this).start();
            SynchronizeGlassesFeature.getInstance(this).start();
            OwnerGlassesCheckFeature.getInstance(this).start();
            BatteryCheckingLevelFeature.getInstance(this).start();
            MailVerificationFeature.getInstance(this).start();
            ConnectionFeature.getInstance(this).start();
        } else {
            ConnectionFeature.getInstance(this).stop();
            OtaFeature.getInstance(this).stop();
            SynchronizeGlassesFeature.getInstance(this).stop();
            OwnerGlassesCheckFeature.getInstance(this).stop();
            BatteryCheckingLevelFeature.getInstance(this).stop();
            MailVerificationFeature.getInstance(this).stop();
        }
    }

    public void muteGlasses(boolean mute) {
        if (mute) {
            // Neither call touches the toolbar. The silent-mode icon changes only when the glasses
            // report their mode back in onSilentModeReceived.
            Glasses.getInstance().muteGlasses();
        } else {
            Glasses.getInstance().unmuteGlasses();
        }
    }

    public void localizeDevice() {
        Logger.i(LogEnum.I3001, TAG);
        Glasses.getInstance().localizeDevice();
    }

    public void removeBleAddress() {
        SharedPreferencesController.getInstance().storeMacAdress(this, "", "");
    }

    /**
     * Ends the session, stops the service and forgets the bond, as ConnectionFeature does before
     * pairing again.
     */
    public void disconnectFromDevice() {
        Logger.i(LogEnum.IU001, TAG);
        // Switching connected mode off first stops ConnectionFeature before the link is dropped.
        setConnectedMode(false);
        Glasses glasses = Glasses.getInstance();
        // onError checks this flag, so the link loss caused by the next two calls does not restart
        // ConnectionFeature.
        glasses.setUserForceDisconnection();
        glasses.stopService(this);
        glasses.removeBond(glasses.getMacAdress(), false);
    }

    public void confirmShutdownGlasses() {
        YesNoDialog dialog = new YesNoDialog();
        dialog.setActivity(this);
        dialog.setText(getString(R.string.confirm_shutdown_glasses_dialog));
        dialog.setPositiveButton(getString(R.string.yes), value -> forceShutdownGlasses());
        dialog.setNegativeButton(getString(R.string.no), value -> { });
        PopUpManager.getInstance(this).show(dialog, PopUpManager.POP_UP_TAG_YES_NO_SHUTDOWN);
    }

    public void forceShutdownGlasses() {
        Logger.i(LogEnum.I5004, TAG);
        // The reply is only logged, and nothing waits for the shutdown to complete.
        Glasses.getInstance().forceShutdown(response -> Logger.d(TAG, "forceShutdownGlasses: response received"));
    }

    /**
     * Calls the assistance line, once the phone permission is granted.
     */
    public void callEuropAssistance() {
        if (PermissionManager.getInstance().checkCallPermission(this)) {
            // ACTION_CALL dials straight away and needs the call permission, hence the check
            // first.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.europ_assistance_phone_number))));
        } else {
            PermissionManager.getInstance().requestCallPermission(this, granted -> {
                if (granted) {
                    // On a grant the method calls itself, so the permission check runs again
                    // before dialling. A refusal ends silently.
                    callEuropAssistance();
                }
            });
        }
    }

    public void showContactPicker() {
        // The picked contact comes back through onActivityResult, which hands it, with this
        // request code, to the current controller.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CONTACT_PICKER);
    }

    /**
     * Signs out as the mail-verification page's back does, after ending the glasses session; the
     * start flow then clears the stored preferences and shows the welcome page.
     */
    public void signOutByUser() {
        Logger.d(TAG, "signOutByUser()");
        // The glasses features and the service are stopped before the account and profile are
        // dropped.
        setConnectedMode(false);
        Glasses.getInstance().stopService(this);
        FirebaseAuthHelper.getInstance(this).signOut(this);
        FirebaseDataHelper.getInstance().signOut();
        ProfileManager.getInstance(this).hardReset();
        // InitController differs from any other current controller, so the current one is detached
        // and kept as its previous controller, as in callNextController.
        hideSupportActionBar();
        callNextController(InitController.getInstance(this));
    }

    //------------------------------------------------------------------------------------------
    // Activity callbacks handed to the current controller
    //------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        // Each forwarding callback below does the activity's own work first and then calls the
        // current controller, if there is one.
        if (mCurrentController != null) {
            mCurrentController.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with activityPaused in onPause.
        ApplicationEllcie.activityResumed();
        PopUpManager.getInstance(this).onResume();
        LuminosityListener.getInstance(this).onResume();
        if (mCurrentController != null) {
            mCurrentController.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationEllcie.activityPaused();
        // The coded events kept since the last pause go to the database.
        Logger.i(LogEnum.I4002, TAG);
        // The items taken from Logger are handed to the database write in one batch.
        FirebaseDataHelper.getInstance().writeLog(this, Logger.takeLogItems());
        Logger.i(LogEnum.I4003, TAG);
        PopUpManager.getInstance(this).onPause();
        LuminosityListener.getInstance(this).onPause();
        if (mCurrentController != null) {
            mCurrentController.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mCurrentController != null) {
            mCurrentController.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown tells the controller first, then drops the subscriptions, receivers and
        // features, and calls super.onDestroy last.
        Logger.i(LogEnum.IB002, TAG);
        if (mCurrentController != null) {
            mCurrentController.onDestroy();
        }
        Glasses.getInstance().removeSubscriber(this);
        FeaturePermissionLoader.getInstance().removeSubscriber(this);
        NetworkManager.removeSubscriber(this);
        // The flag guards the call, because unregisterReceiver throws IllegalArgumentException for
        // a receiver that is not registered.
        if (BroadcastReceiverBluetooth.getInstance().isRegistered()) {
            unregisterReceiver(BroadcastReceiverBluetooth.getInstance());
            BroadcastReceiverBluetooth.getInstance().setRegistered(false);
        }
        BroadcastReceiverBluetooth.getInstance().onDestroy();
        PopUpManager.getInstance(this).onDestroy();
        LuminosityListener.getInstance(this).onDestroy();
        TripsManager.getInstance(this).onDestroy();
        FindMyPhoneFeature.getInstance(this).onDestroy();
        ContactSupportFeature.getInstance(this).onDestroy();
        FirebaseDataHelper.getInstance().activityDestroyed();
        super.onDestroy();
    }

    /**
     * The drawer and the toolbar are reset first, then the current controller decides where back
     * leads.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mCurrentController != null) {
            mCurrentController.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mCurrentController != null) {
            mCurrentController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is passed on unchanged, so each controller can recognise its own
        // requests, for example REQUEST_CONTACT_PICKER for the contact picker.
        super.onActivityResult(requestCode, resultCode, data);
        if (mCurrentController != null) {
            mCurrentController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onNetworkStateChanged(boolean isNetworkAvailable) {
        // Network changes are only logged. They change nothing else in this activity.
        Logger.d(TAG, "onNetworkStateChanged: network available ? " + isNetworkAvailable);
    }

    //------------------------------------------------------------------------------------------
    // Glasses events
    //------------------------------------------------------------------------------------------

    /**
     * A lost link is handed to ConnectionFeature, which brings it back, and to the current
     * controller.
     */
    @Override
    public void onConnectionState(Intent intent) {
        // Only an explicit 0 is acted on. A missing extra defaults to 1, and it is ignored like
        // any other value.
        int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 1);
        if (state == 0) {
            // ConnectionFeature is told before the controller, so it learns of the loss whatever
            // the current page does next.
            ConnectionFeature.getInstance(this).disconnectedEventReceived();
            if (mCurrentController != null) {
                mCurrentController.onGlassesDisconnected();
            }
        }
    }

    /**
     * A link lost, unless the glasses or the user ended it (error 19), is brought back by
     * ConnectionFeature, which also offers the help page while it tries.
     */
    @Override
    public void onError(Intent intent) {
        Logger.e(LogEnum.E2001, TAG);
        // disconnectFromDevice sets this flag, so a disconnection the user asked for does not
        // start ConnectionFeature.
        if (!Glasses.getInstance().isUserForceDisconnection()) {
            ConnectionFeature.getInstance(this).start();
        }
    }

    /**
     * The glasses are synchronised on each connection: the service drops the call alert when the
     * link goes down, and only the synchronisation sets it again.
     */
    @Override
    public void onGlassesReadyForUser() {
        // start runs before onGlassesReadyForUser, so the feature is running when it is told.
        // setConnectedMode also starts it, so the two starts may overlap.
        SynchronizeGlassesFeature.getInstance(this).start();
        SynchronizeGlassesFeature.getInstance(this).onGlassesReadyForUser();
    }

    @Override
    public void onSerialNumber(Intent intent) {
        // Glasses new to the profile get the default settings, which the synchronisation sends.
        String serialNumber = Glasses.getInstance().getSerialNumber();
        if (!ProfileManager.getInstance(this).getProfile().hasDeviceConfiguration(serialNumber)) {
            ProfileManager.getInstance(this).getProfile().addDevice(this, serialNumber);
            ProfileManager.getInstance(this).pushDeviceConfig(serialNumber);
        }
        // The synchronisation and the owner check run for every serial number, known or new, after
        // any new configuration has been added and pushed.
        SynchronizeGlassesFeature.getInstance(this).onSerialNumber();
        OwnerGlassesCheckFeature.getInstance(this).action();
        // The glasses' last firmware update, shown on the information page.
        FirebaseDataHelper.getInstance().retrieveUpdateTimeFirmwareTimestamp(Glasses.getInstance()::setUpdateDate);
    }

    @Override
    public void onBatteryLevel(Intent intent) {
        // The intent is not read; the level comes from the Glasses singleton. The same value feeds
        // the toolbar and BatteryCheckingLevelFeature.
        int batteryLevel = Glasses.getInstance().getBatteryLevel();
        setBatteryLevel(batteryLevel);
        BatteryCheckingLevelFeature.getInstance(this).action(batteryLevel);
    }

    @Override
    public void onBatteryPowerStateReceived(boolean isPowerOn) {
        // The flag only switches the toolbar's charging animation.
        if (isPowerOn) {
            startChargingAnimation();
        } else {
            stopChargingAnimation();
        }
    }

    @Override
    public void onSilentModeReceived(Intent intent) {
        // A missing extra counts as not silent.
        setSilentModeToolbarImage(intent.getBooleanExtra("VALUE", false));
    }

    @Override
    public void onFindMyPhoneReceived(Intent intent) {
        FindMyPhoneFeature.getInstance(this).playSound();
    }

    @Override
    public void onTripStatusChanged(Intent intent) {
        // TripController's static handlers take the raw bytes, so they are called even when
        // TripController is not the current controller. A missing extra passes null.
        TripController.onTripStatusChanged(this, intent.getByteArrayExtra("VALUE"));
    }

    @Override
    public void onTripStatusReceived(Intent intent) {
        TripController.onTripStatusReceived(this, intent.getByteArrayExtra("VALUE"));
    }

    @Override
    public void onRiskLevel(Intent intent) {
        // Unlike the two handlers above, the risk level goes through the TripController instance,
        // along with the whole intent.
        TripController.getInstance(this).onRiskLevelReceived(intent);
    }

    @Override
    public void onEllcieAppHaveToBeKilled() {
        // Finishing the activity leads the platform to call onDestroy, which releases everything
        // registered in onCreate.
        finish();
    }

    /**
     * Handlers with empty bodies, here and below, take no action in this activity for that glasses
     * event.
     */
    @Override
    public void onConnectionError(Intent intent) { }

    @Override
    public void onBondState(Intent intent) { }

    @Override
    public void onDeviceReady(Intent intent) { }

    @Override
    public void onOtaFirebase(Intent intent) { }

    @Override
    public void onSoftwareError(Intent intent) { }

    @Override
    public void onWarning(Intent intent) { }

    @Override
    public void onShutdownInitiated(Intent intent) { }

    @Override
    public void onRebootInitated(Intent intent) { }

    /**
     * The glasses' firmware goes to the inventory, under their serial number once it is known.
     */
    @Override
    public void onFirmwareRevision(Intent intent) {
        if (Glasses.getInstance().getSerialNumber() != null) {
            FirebaseDataHelper.getInstance().writeFirmwareVersion(Glasses.getInstance());
        }
    }

    @Override
    public void onHardwareFault(Intent intent) { }

    @Override
    public void onAmbientLightReceived(Intent intent) { }

    @Override
    public void onPedometerValueReceived(Intent intent) { }

    @Override
    public void onBatteryValueInitiated() { }

    @Override
    public void onBatteryTemperatureReceived(Intent intent) { }

    @Override
    public void onAmbientPressure(Intent intent) { }

    @Override
    public void onAmbientHumidity(Intent intent) { }

    @Override
    public void onAmbientTemperature(Intent intent) {
        // The event carries no reading, and the intent is not read.
        EventBus.getDefault().post(new TemperatureStatusMessageEvent());
    }
}
