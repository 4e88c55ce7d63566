/*
 * Runs the glasses-linking flow: when attached it either goes straight to scanning, if a MAC
 * address is already stored, or shows the linking start page. On Android 6.0 and later, scanning
 * is gated by a chain of three checks: the Play services location settings, then the location
 * permission, then Bluetooth being on. Each check re-enters legalizeDevicesScan through a
 * listener, a permission callback or onActivityResult until all three flags hold. Detected glasses
 * arrive as EventBus events, are de-duplicated by MAC address and reposted. A chosen device is
 * persisted and reported through the callback set by setCallbackWhenUserSelectDevice, while State
 * records the visible page for back navigation.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.ScanManager;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGenericList;
import com.tallarix.ellcie_mobile_app_driver.ble.event.GlassesDetectedEvent;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.event.GlassesReceivedEvent;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.DeviceListPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.LinkingStartPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.linking.TroublesListPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.ContactSupportPage;
import com.tallarix.ellcie_mobile_app_driver.model.BroadcastReceiverBluetooth;
import com.tallarix.ellcie_mobile_app_driver.model.GoogleClient;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.IBluetoothSubscriver;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

public class ScanController extends BaseController implements IBluetoothSubscriver {

    private static final String TAG = "ConnectionDeviceContrl";
    /**
     * Request codes for the Bluetooth-enable intent and the location-settings resolution dialog;
     * their results only resume the flow when they arrive through onActivityResult below.
     */
    private static final int REQUEST_BLUETOOTH                  = 210;
    public static final int REQUEST_LOCATION_SERVICES           = 211;
    public static final int REQUEST_FINE_LOCATION               = 212;

    /**
     * Single shared instance; getInstance creates it and onCreate resets it to null so the next
     * getInstance builds a fresh one.
     */
    private static ScanController sInstance = null;
    private ScanManager mScanManager;
    /**
     * Set only by a successful location-settings check or a RESULT_OK from the resolution dialog;
     * cleared in onDetach so each attach repeats the check.
     */
    private boolean mLocationServicesRequestApproved = false;
    /**
     * Set once PermissionManager reports the location permission as held; also cleared in
     * onDetach.
     */
    private boolean accessCoarseLocationGranted = false;
    private GoogleClient mGoogleClient = null;
    /**
     * Null before the first navigation decision and after onDetach; onBackPressed and
     * onActivityResult treat null as a reason to show the start page.
     */
    private State mState;
    private EllcieCallbackGetGenericList<BluetoothDevice> mCbDevicesDetected =
            new EllcieCallbackGetGenericList<BluetoothDevice>() {
                @Override
                public void done(List<BluetoothDevice> list) {
                }
            };
    /**
     * Fired when every prerequisite holds and a scan was requested: shows the device list, marks
     * SCAN_RUN and clears mStartScanRequired so later passes through legalizeDevicesScan do not
     * start a second scan, then scans.
     */
    private EllcieCallbackGetBoolean cbDevicesScanLegalized = new EllcieCallbackGetBoolean() {
        @Override
        public void done(boolean isFinished) {

            navigateTo(new DeviceListPage());
            mState = State.SCAN_RUN;
            mStartScanRequired = false;
            startLeScan();
        }
    };
    /**
     * Stays null until setCallbackWhenUserSelectDevice is called; glassesSelected invokes it
     * without a null check, so it must be set before a device is chosen or a stored address is
     * found.
     */
    private EllcieCallbackGetBoolean mCbDeviceSelected = null;
    /**
     * Decides whether a fully passing legalizeDevicesScan actually launches the scan or only
     * returns.
     */
    private boolean mStartScanRequired = false;


    private ScanController(@NonNull HomeActivity activity) {
        super(activity);
    }

    /**
     * Later calls rebind mActivity to the caller, so the single instance always works on the most
     * recently passed activity.
     */
    public static ScanController getInstance(@NonNull HomeActivity activity) {
        if (sInstance == null) {

            sInstance = new ScanController(activity);
        } else sInstance.mActivity = activity;

        return sInstance;
    }


    /*************************************************************************
     *************************************************************************
     ************************** EVENT HANDLERS *******************************
     *************************************************************************
     ************************************************************************/

    private List<BluetoothDevice> mDevicesDetected = new ArrayList<>();

    /**
     * Runs on the main thread, so mDevicesDetected is only touched there. Only addresses not seen
     * since the last onDetach are stored and reposted as GlassesReceivedEvent, so listeners get
     * each device once per attach.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlassesDetected(GlassesDetectedEvent event) {
        if(!containsGlasses(event.getGlasses())){
            mDevicesDetected.add(event.getGlasses());
            EventBus.getDefault().post(new GlassesReceivedEvent(event.getGlasses()));
        }
    }

    /**
     * Linear search comparing MAC address strings, so two BluetoothDevice objects for the same
     * glasses count as one.
     */
    private boolean containsGlasses(BluetoothDevice bluetoothDevice){
        for(BluetoothDevice device : mDevicesDetected){
            if(device.getAddress().equals(bluetoothDevice.getAddress())){
                Logger.d(TAG, "containsGlasses() : true, " + bluetoothDevice.getAddress());
                return true;
            }
        }
        Logger.d(TAG, "containsGlasses() : false, " + bluetoothDevice.getAddress());
        return false;
    }


    /*************************************************************************
     *************************************************************************
     ************************** LIFECYCLE METHODS ****************************
     *************************************************************************
     ************************************************************************/

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach");
        setAttached(true);

        // Registration comes before the flow starts so that scan events and location-mode
        // broadcasts fired by it are not missed; mScanManager must exist before
        // legalizeDevicesScan, which can reach startLeScan synchronously.
        mActivity.hideSupportActionBar();
        mActivity.hideMenu();
        mScanManager = ScanManager.getInstance(mActivity);
        EventBus.getDefault().register(this);
        BroadcastReceiverBluetooth.getInstance().addSubscriver(this);
        // Listens for location mode changes so a running scan is stopped when location is switched
        // off; this must be matched by the unregister call in onDetach.
        mActivity.registerReceiver(locationProviderChangedReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

        connectToGoogleApiClient();

        // A stored address makes the flow skip the start page and request a scan at once.
        if(deviceAssociated()){
            Logger.d(TAG, "onAttach: device already associated");
            mStartScanRequired = true;
            legalizeDevicesScan();
        } else {
            Logger.d(TAG, "onAttach: device NOT associated");
            mState = State.BEFORE_SCAN;
            navigateTo(new LinkingStartPage());
        }
    }

    private boolean deviceAssociated(){
        // An empty stored MAC address means no glasses have been associated yet.
        if(SharedPreferencesController.getInstance().getDeviceMacAdress(mActivity).equals("")){
            return false;
        } return true;
    }

    @Override
    public void onDetach() {
        // Clears the detected list, both permission flags and the state, so the next attach runs
        // the whole check chain again and re-announces every device.
        mDevicesDetected.clear();
        Logger.d(TAG,"onDetach");
        setAttached(false);
        mState = null;
        EventBus.getDefault().unregister(this);
        BroadcastReceiverBluetooth.getInstance().removeSubscriver(this);
        mLocationServicesRequestApproved = false;
        accessCoarseLocationGranted = false;

        if(mScanManager != null){
            mScanManager.onDestroy();
        }
        mScanManager = null;

        // Unregisters the receiver registered in onAttach and drops the API client so the next
        // attach creates a new one.
        mActivity.unregisterReceiver(locationProviderChangedReceiver);
        disconnectFromGoogleApiClient();
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    private void setAttached(boolean isActive) {
        this.mIsActive = isActive;
    }

    /**
     * After scanning the user select a device, use this callback triggered to proceed when the
     * device has been retrieved successfully or not. (connection ok...)
     *
     * @param callback : triggered when the device has been retrieved successfully or not (connection ok...)
     */
    public void setCallbackWhenUserSelectDevice(@NonNull final EllcieCallbackGetBoolean callback) {
        this.mCbDeviceSelected = callback;
    }

    public EllcieCallbackGetBoolean getCbDeviceSelected(){
        return mCbDeviceSelected;
    }


    /*************************************************************************
     *************************************************************************
     ***************************** METHODS ***********************************
     *************************************************************************
     ************************************************************************/

    private void legalizeDevicesScan() {

        // Example on API 23+ with both flags false: A4 checks location settings; success sets the
        // settings flag and calls the permission check; a granted permission sets its flag and
        // calls back here; with Bluetooth off A2 asks to enable it; RESULT_OK in onActivityResult
        // comes back here and A1 fires the scan.
        if(androidMarshmallowOrAbove()){
            if (scanCanBeStarted()) {
                Logger.d(TAG,"legalizeDevicesScan: A1");
                // When no scan was requested, a passing check returns without doing anything.
                if (mStartScanRequired){
                    cbDevicesScanLegalized.done(true);
                }
            } else if (mLocationServicesRequestApproved && accessCoarseLocationGranted) {
                Logger.d(TAG,"legalizeDevicesScan: A2");
                Intent bluetoothEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(bluetoothEnable, REQUEST_BLUETOOTH);
            } else if (mLocationServicesRequestApproved) {
                Logger.d(TAG,"legalizeDevicesScan: A3");
                checkForLocationPermissionsAndScan();
            } else {
                Logger.d(TAG,"legalizeDevicesScan: A4");
                createLocationRequestForResult();
            }
        } else{
            // Below API 23 only Bluetooth is checked; the location settings and permission steps
            // are skipped entirely.
            if (!mActivity.bleEnabled()) {
                Logger.v(TAG, "BLE is not enabled");
                Intent bluetoothEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mActivity.startActivityForResult(bluetoothEnable, REQUEST_BLUETOOTH);
            } else {
                cbDevicesScanLegalized.done(true);
            }
        }
    }

    private boolean scanCanBeStarted() {
        Logger.d(TAG,"scanCanBeStarted()");
        // All three conditions are required; any one missing sends legalizeDevicesScan to the
        // matching request step.
        return (mLocationServicesRequestApproved && accessCoarseLocationGranted && mActivity.bleEnabled());
    }

    @Override
    public void onBluetoothStateChanged(int state) {
    }

    /**
     * Public entry used by the pages; the flag must be set before the check so that a passing
     * check really starts scanning.
     */
    public void startScanProcedure(){
        Logger.d(TAG,"startScanProcedure()");
        mStartScanRequired = true;
        legalizeDevicesScan();
    }

    /**
     * Persists the name and address both in shared preferences and on the Glasses singleton, then
     * reports success through the selection callback.
     */
    public void glassesSelected(DeviceListPage.DeviceModel device) {
        Logger.d(TAG,"glassesSelected: device model selected: " + device.macAddress +", "+ device.name);
        SharedPreferencesController.getInstance().storeMacAdress(mActivity, device.name, device.macAddress);
        Glasses.getInstance().setName(device.name);
        Glasses.getInstance().setMacAdress(device.macAddress);
        Logger.i(LogEnum.IA003, TAG, device.macAddress);
        mCbDeviceSelected.done(true);
    }
    public void showFrequentMalfunctionPage(){
        Logger.w(LogEnum.WA002, TAG);
        // The TROUBLE state is what backFromSupportPage returns to.
        mState = State.TROUBLE;
        navigateTo(new TroublesListPage());
    }

    @Override
    public void onGlassesDisconnected() {
        // don't handle in this context
    }

    public void restartScanProcedure() {
        Logger.i(LogEnum.IA002, TAG);
        startScanProcedure();
    }

    /**
     * Shows the devices already gathered instead of rescanning; the list is handed to the page
     * after navigation, so setDevices must cope with a page that is not laid out yet.
     */
    public void returnToScanFromTroublePage() {
        DeviceListPage page = new DeviceListPage();
        mState = State.RESULT_SCAN;
        navigateTo(page);
        page.setDevices(mDevicesDetected);
    }

    private void startLeScan(){

        Logger.d(TAG, "startLeScan");
        // An empty stored address starts a real scan; otherwise scanning is skipped and the stored
        // device is treated as selected right away.
        String deviceMacAdress = SharedPreferencesController.getInstance().getDeviceMacAdress(mActivity);
        String deviceName = SharedPreferencesController.getInstance().getDeviceName(mActivity);
        getBondedEllcieDevice(deviceMacAdress);

        Logger.d(TAG, "startLeScan: ble address: " + deviceMacAdress);
        Logger.d(TAG, "startLeScan, deviceName: " + deviceName);
        if(deviceMacAdress.equals("")){
            Logger.d(TAG, "cbDevicesScanLegalized, going to start timeout");
            Logger.d(TAG, "startLeScan: no ble address stored, device no bonded");
            // The first callback only logs an error code when the scan manager reports completion;
            // found devices reach this class through GlassesDetectedEvent, not through
            // mCbDevicesDetected.
            mScanManager.startScan(new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean isDone) {
                    Logger.e(LogEnum.E3001, TAG);
                }
            }, mCbDevicesDetected);

        } else {
            Logger.i(LogEnum.IA004, TAG);
            Logger.d(TAG, "startLeScan: device bonded: " + deviceMacAdress);
            glassesSelected(new DeviceListPage.DeviceModel(deviceName, deviceMacAdress, ""));

            Logger.d(TAG, "startLeScan going to remove callback");

        }
    }

    @Nullable
    private BluetoothDevice getBondedEllcieDevice(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice iter : pairedDevices) {
            if (iter.getAddress().equals(address)) {
                Logger.d(TAG, "removeBond: ble address found" + address);
                return iter;
            }
        }
        return null;
    }

    private void stopLeScan() {
        Logger.d(TAG, "stopLeScan()");
        // Stops only an active scan, so repeated location-off broadcasts do not call stopScan
        // twice.
        if (mScanManager.isScanning()) {
            mScanManager.stopScan();
        }
    }

    private void connectToGoogleApiClient(){
        // The null check keeps a second attach from creating and connecting another client while
        // one exists.
        if(mGoogleClient == null){
            mGoogleClient = new GoogleClient(mActivity);
            mGoogleClient.connect();
        }
    }

    private void disconnectFromGoogleApiClient(){
        if(mGoogleClient.isConnected()){
            mGoogleClient.disconnect();
        }
        mGoogleClient = null;
    }

    private boolean androidMarshmallowOrAbove(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        } return false;
    }

    private boolean isLocationEnabled() {
        // If the setting cannot be read, locationMode stays 0, which equals LOCATION_MODE_OFF, so
        // location is reported as disabled.
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private void checkForLocationPermissionsAndScan() {

        Logger.d(TAG, "checkForLocationPermissionsAndScan");
        // A passing check sets accessCoarseLocationGranted and resumes legalizeDevicesScan.
        // Otherwise the answer to the request is logged and the check is repeated only if granted.
        if (PermissionManager.getInstance().checkGpsAccessPermission(mActivity)) {
            Logger.d(TAG,"ACCESS_COARSE_LOCATION granted");
            accessCoarseLocationGranted = true;
            legalizeDevicesScan();
        } else {
            PermissionManager.getInstance().requestGpsFineAccessPermission(mActivity, new EllcieCallbackGetBoolean() {
                @Override
                public void done(boolean isGranted) {
                    Logger.d(TAG, "checkForLocationPermissionsAndScan: granted ?: " + isGranted);
                    // re-check once the user has granted the permission request
                    if (isGranted) {
                        checkForLocationPermissionsAndScan();
                    }
                }
            });
        }
    }

    private void createLocationRequestForResult() {
        Logger.d(TAG, "createLocationRequestForResult");
        // Asks Play services whether the current settings satisfy a balanced-power location
        // request; setAlwaysShow(true) asks for the resolution dialog to be shown whenever a fix
        // is possible.
        LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mActivity).checkLocationSettings(builder.build());


        // OnSuccess, we can invoke the location requests
        task.addOnSuccessListener(mActivity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Logger.d(TAG, "LocationSettingsResponse : onSuccess");
                mLocationServicesRequestApproved = true;
                checkForLocationPermissionsAndScan();
            }
        });


        // OnFailure, check the reason
        task.addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // RESOLUTION_REQUIRED shows the system dialog, whose answer comes back in
                // onActivityResult under REQUEST_LOCATION_SERVICES; SETTINGS_CHANGE_UNAVAILABLE
                // cannot be fixed by a dialog, so the user is offered the settings screen if
                // location is off. Other status codes take no action.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        Logger.d(TAG,"LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                        mLocationServicesRequestApproved = false;
                        try {
                            // present the dialog window by calling startResolutionForResult
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(mActivity, REQUEST_LOCATION_SERVICES);
                        } catch (IntentSender.SendIntentException sie) {
                            Logger.e(LogEnum.W8001, TAG, " Exception message: " + sie.getMessage());
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Logger.d(TAG,"LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                        if(!isLocationEnabled()){
                            proposeToActivateGpsManually();
                        }
                        break;
                }
            }
        });
    }

    private void proposeToActivateGpsManually() {
        // The positive button opens the system location settings; the negative button has no
        // callback and only dismisses. Returning from settings does not re-enter
        // legalizeDevicesScan by itself.
        YesNoDialog dialog = new YesNoDialog();
        dialog.setActivity(mActivity);
        dialog.setCancelable(true);
        dialog.setText(mActivity.getString(R.string.activate_gps_manually));
        dialog.setPositiveButton(mActivity.getString(R.string.activate_text), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean isActivate) {
                mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        dialog.setNegativeButton(mActivity.getString(R.string.cancel), null);

        PopUpManager.getInstance(mActivity).show(dialog, "popup_gps_required");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult()");
        // Forwards the result to PermissionManager, which issued the request in
        // checkForLocationPermissionsAndScan and holds its callback.
        PermissionManager.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Logger.d(TAG, "onActivityResult");
        Logger.d(TAG, "onActivityResult: requestCode: " + requestCode);

        // Only the two request codes are handled; any other code is logged and ignored.
        switch (requestCode) {

            // A cancel drops the pending scan request and returns to the start page. The other
            // outcomes re-enter legalizeDevicesScan.
            case REQUEST_BLUETOOTH:
                if (resultCode == RESULT_OK) {
                    Logger.v(TAG, "onActivityResult: Bluetooth is now activated");
                    legalizeDevicesScan();
                } else if (resultCode == RESULT_CANCELED) {
                    displayMessage("Please turn on location services from the locations settings manually");
                    mStartScanRequired = false;
                    mState = State.BEFORE_SCAN;
                    navigateTo(new LinkingStartPage());
                } else {
                    Logger.v(TAG, "onActivityResult: Bluetooth not activated, user won't start it");
                    legalizeDevicesScan();
                }
                break;

            // resultCode 0 is RESULT_CANCELED and -1 is RESULT_OK. A cancel with no state shows
            // the start page. Otherwise the result is ignored unless a scan is still pending, and
            // only -1 marks settings as approved and resumes the chain; a cancel leaves the flag
            // false.
            case REQUEST_LOCATION_SERVICES:
                Logger.v(TAG, "onActivityResult: Gps google");
                Logger.v(TAG, "onActivityResult: Gps google: resultCode: " + resultCode);
                if(mState == null  && resultCode == 0){
                    mState = State.BEFORE_SCAN;
                    navigateTo(new LinkingStartPage());
                    break;
                } else{
                    if(!mStartScanRequired) break;
                }

                if (resultCode == -1) {
                    mLocationServicesRequestApproved = true;
                    legalizeDevicesScan();
                }
                break;
        }
    }

    /**
     * Stops scanning as soon as location is turned off, since scan results need location on these
     * Android versions; turning it back on does not restart the scan.
     */
    final private BroadcastReceiver locationProviderChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (!isLocationEnabled()) {
                stopLeScan();
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        Logger.d(TAG, "onBackPressed: state is: " + mState);
        if(mState == null){
            mState = State.BEFORE_SCAN;
            navigateTo(new LinkingStartPage());
        }
        if( mState.equals(State.SUPPORT)){
            Logger.d(TAG, "onBackPressed: leave support page");
            backFromSupportPage();
        }
        return true;
    }

    private void displayMessage(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    public void showSupportPageByUser(){
        // Sets SUPPORT first so that onBackPressed routes back through backFromSupportPage.
        mState = State.SUPPORT;
        mActivity.showSupportActionBar();
        mActivity.hideItemsOfToolbar();

        navigateTo(new ContactSupportPage());
    }


    //todo manage the case where the device is alredy connected and the user
    //press the contact support option from the action bar
    public void backFromSupportPage(){
        // Restores the toolbar and always lands on the troubles list, whatever page support was
        // opened from.
        mActivity.abortBehaviorForContactSupportAtPairingProcess();
        mActivity.showItemsOfToolbar();
        mActivity.hideSupportActionBar();
        showFrequentMalfunctionPage();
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
    public void onCreate() {
        // Clearing the singleton makes the next getInstance build a new controller; existing
        // references keep the old one.
        super.onCreate();
        sInstance = null;
    }

    @Override
    public void onDestroy() {
        // The scan manager is destroyed and dropped only while it is scanning; the activity
        // reference is always released.
        if(mScanManager != null && mScanManager.isScanning()){
            mScanManager.onDestroy();
            mScanManager = null;
        }
        mActivity = null;
    }


    /**
     * The page currently shown: start page, scanning list, list restored from the troubles page,
     * troubles list and support page; onBackPressed only acts on null and SUPPORT.
     */
    private enum State {
        BEFORE_SCAN,
        SCAN_RUN,
        RESULT_SCAN,
        TROUBLE,
        SUPPORT
    }
}
