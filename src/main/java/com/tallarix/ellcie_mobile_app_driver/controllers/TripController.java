/*
 * Coordinates a driving trip between the connected glasses, the phone and the trip screens. One
 * shared instance, fetched through getInstance, tracks which page is shown, the contacts chosen
 * for alerts and two flags that let the user skip the GPS and network checks. A user start goes
 * through onStartTripRequiredByUser, which runs those checks with popups before executing a
 * starting strategy. Stop requests and status bytes from the glasses replace mTripStrategy with a
 * stopping, stopped or started strategy and run it. Risk broadcasts and backend listeners update
 * the shared TripStatistics from TripsManager, and backend updates reach the statistics page as
 * UpdateStatisticPageEvent posts.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGenericList;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;
import com.tallarix.ellcie_mobile_app_driver.event.UpdateStatisticPageEvent;
import com.tallarix.ellcie_mobile_app_driver.features.ListenGpsPositionFeature;
import com.tallarix.ellcie_mobile_app_driver.fragments.contacts.SelectContactAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling.DataLabelingPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling.ProtocolChoicePage;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.ContactSupportPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticsPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.TripPoints;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CalibrationMalfunctionPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CurrentTripPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.NewTripPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.yann.SensorsDataFragment;
import com.tallarix.ellcie_mobile_app_driver.model.Contact;
import com.tallarix.ellcie_mobile_app_driver.model.DataLabelingProtocol;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.PointFb;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripDetailsFb;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.TripFb;
import com.tallarix.ellcie_mobile_app_driver.model.GoogleClient;
import com.tallarix.ellcie_mobile_app_driver.model.LevelRisk;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripStatistics;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.tripStrategy.TripStartedStrategy;
import com.tallarix.ellcie_mobile_app_driver.tripStrategy.TripStartingStrategy;
import com.tallarix.ellcie_mobile_app_driver.tripStrategy.TripStoppedStrategy;
import com.tallarix.ellcie_mobile_app_driver.tripStrategy.TripStoppingtrategy;
import com.tallarix.ellcie_mobile_app_driver.tripStrategy.TripStrategy;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.utils.PhoneUtils;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.Gson;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("all")

public class TripController extends BaseController implements IController {


    /**
     * Page the controller believes is on screen; onBackPressed switches on it, so each navigation
     * method that changes the screen must also set it, or Back will act for the wrong page.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public enum PageDisplayed {
        BEFORE_TRIP,
        ONGOING_TRIP,
        MALFUNCTION_PAGE_TRIP,
        CONTACT_SUPPORT,
        STAT_TRIP,
        PROTOCOL_CHOICE,
        DATA_LABELING
    }

    private static final String TAG = "TripController";
    /**
     * Shared instance; onCreate and onDestroy set it to null so that the next getInstance call
     * builds a fresh controller.
     */
    private static TripController sInstance;

    /**
     * Strategy most recently created and executed; every trip transition replaces it with a new
     * object rather than reusing the old one.
     */
    private TripStrategy mTripStrategy;
    private PageDisplayed mPageDisplayed = PageDisplayed.BEFORE_TRIP;

    @SuppressWarnings("FieldCanBeLocal")
    private SelectContactAlertDialog mDialogContactSelection;
    /**
     * Contacts picked through the phone's contact picker during this attachment, kept apart from
     * mContactSelected and used to drop duplicate phone numbers.
     */
    private List<Contact> mContactsAdded;
    /**
     * Set when the user picks Ignore on the GPS popup so the next start attempt skips the GPS
     * check; initVariables and onDetach clear it again, as they do for mIgnoreData.
     */
    private boolean mIgnoreGps = false;
    private boolean mIgnoreData = false;


    /**
     * Backend callback for the trip summary; it is registered by addListenerOfTripObject and may
     * fire again each time the stored trip changes.
     */
    private
    EllcieCallbackGetGeneric<TripFb> mOnTripObjectReceived = new EllcieCallbackGetGeneric<TripFb>() {
        @Override
        public void done(@Nullable TripFb tripFb) {

            // A null result is ignored so the current statistics stay as they are.
            if (tripFb == null)
                return;
            Logger.d(TAG, "mOnTripObjectReceived: " + tripFb.toString());

            // Each field is copied only when it holds a real value, so a summary whose departure
            // time is 0 or whose trip id is null leaves the locally recorded value in place.
            TripStatistics tripStatistics = TripsManager.getInstance(mActivity).getTripStatistics();
            //Set the departureTimestamp value for trip Statistics
            if (tripFb.getDepartureTs() != 0L)
                tripStatistics.setDepartureTimestamp(tripFb.getDepartureTs());
            //Set the arrivalTimestamp value for trip Statistics
            if (tripFb.getArrivalTs() != 0L)
                tripStatistics.setArrivalTimestamp(tripFb.getArrivalTs());
            //Set the maxRisk value for trip Statistics
            if (tripFb.getMaximumRisk() != 0)
                tripStatistics.setMaxRisk(tripFb.getMaximumRisk());
            if (tripFb.getTripId() != null)
                tripStatistics.setTripId(tripFb.getTripId());
            EventBus.getDefault().post(new UpdateStatisticPageEvent(tripStatistics));
        }
    };


    /**
     * Backend callback for per-point trip details, registered by addListenerOfTripDetailsObject.
     */
    private
    EllcieCallbackGetGeneric<TripDetailsFb> mOnTripDetailsObjectReceived = new EllcieCallbackGetGeneric<TripDetailsFb>() {
        @Override
        public void done(@Nullable TripDetailsFb tripDetailsFb) {
            if (tripDetailsFb == null)
                return;
            // With no points there is nothing to plot, so no event is posted and the existing
            // point list is kept.
            if (tripDetailsFb.getPoints().values().size() == 0)
                return;

            Logger.d(TAG, "onTripDetailsObjectReceived: " + tripDetailsFb.toString());
            TripStatistics tripStatistics = TripsManager.getInstance(mActivity).getTripStatistics();
            if (tripDetailsFb.getPoints() != null) {
                // The whole point list is rebuilt from the backend map and replaces the previous
                // list, so a later callback with more points supersedes the earlier one; the order
                // follows the map's values() iteration.
                List<TripPoints> listTP = new ArrayList<>();
                for (PointFb pointFb : tripDetailsFb.getPoints().values()) {
                    listTP.add(new TripPoints(pointFb.getTimestamp(), pointFb.getRiskLevel()));
                }
                tripStatistics.setTripPoints(listTP);
            }
            EventBus.getDefault().post(new UpdateStatisticPageEvent(tripStatistics));
        }
    };


    /******************************************
     * New data
     *****************************************/
    private List<Contact> mContactSelected = new ArrayList<>();


    /******************************************
     * Constructor
     *****************************************/

    private TripController(HomeActivity activity) {
        super(activity);
    }

    /**
     * Creates the instance on first use and rebinds it to the given activity on every call, so
     * callers always get an instance tied to the latest HomeActivity.
     */
    public static TripController getInstance(HomeActivity activity) {

        if (sInstance == null)
            sInstance = new TripController(activity);
        else
            sInstance.mActivity = activity;

        sInstance.mActivity = activity;
        return sInstance;
    }

    /**
     * Clears both skip flags so a new start attempt checks GPS and network again.
     */
    private void initVariables() {
        mIgnoreGps = false;
        mIgnoreData = false;
    }

    /**
     * Used when the malfunction page is left while the glasses report the trip as stopped: the
     * flags are cleared and the normal start flow runs again from its checks.
     */
    private void restartTrip() {
        initVariables();
        onStartTripRequiredByUser();
    }


    /**
     * Entry point when the trip feature opens.
     */
    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");
        // Without ready glasses the method returns before setting mIsActive, so every
        // isAttached-guarded method stays a no-op until a later successful attach.
        if (!Glasses.getInstance().isConnectedAndReady()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.glasses_must_connected_to_start_trip), Toast.LENGTH_LONG).show();
            return;

        }

        mIsActive = true;
        initVariables();
        mActivity.closeNavigationMenu();
        setPageDisplayed(PageDisplayed.BEFORE_TRIP);

        //get contact from selected profile set by default if enabled in configuration

        if (ProfileManager.getInstance(mActivity).getProfileConfiguration().isAlertSms()) {
            // The profile's cell phone contacts are copied into a new list, so adding or removing
            // selections here does not change the list held by the profile.
            mContactSelected = new ArrayList<>(ProfileManager.getInstance(mActivity).getProfile().getContactsCellPhone());
        }
        // Contacts picked during an earlier attachment are forgotten.
        mContactsAdded = null;
    }

    private void goToDashboard() {
        mActivity.goToDashboard();
    }

    /**
     * A new trip page opens only after the battery check; declining on the low-battery popup
     * returns the user to the dashboard instead.
     */
    public void onNewTripRequired() {
        if (!isAttached())
            return;
        EllcieAnalyticsHelper.sendEvent(mActivity, "new_trip_used");
        // The callback may arrive from the popup button, so navigation is posted to the UI thread.
        checkBatteryLowTrip(value -> {
            if (value)
                mActivity.runOnUiThread(() -> navigateTo(new NewTripPage()));
            else
                goToDashboard();
        });
    }

    /**
     * Compares the glasses battery level to the profile threshold inclusively: with a threshold of
     * 20, a level of 20 shows the popup, while a level of 21 calls back true at once.
     */
    private void checkBatteryLowTrip(final EllcieCallbackGetBoolean ecgb) {
        int batteryThreshold = ProfileManager.getInstance(mActivity).getProfileConfiguration().getBatteryLevelThreshold();
        Logger.d(TAG, "batteryThreshold = " + batteryThreshold + ", current battery : " + Glasses.getInstance().getBatteryLevel());

        if (Glasses.getInstance().getBatteryLevel() <= batteryThreshold) {
            showPopupLowBattery(ecgb);
        } else ecgb.done(true);
    }

    /**
     * Resets the state set by onAttach; mContactSelected becomes null here, so getContactsSelected
     * returns null until the next attach fills it.
     */
    @Override
    public void onDetach() {
        Logger.d(TAG, "onDetach()");
        mActivity.showMenu();
        mIsActive = false;
        mContactSelected = null;
        mContactsAdded = null;
        mIgnoreGps = false;
        mIgnoreData = false;

    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        PermissionManager.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }


    /**
     * Receives results of activities this controller started; request code 211 is the one passed
     * to startResolutionForResult in createLocationRequestForResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 2:// contact picker

                if (resultCode == Activity.RESULT_OK) {
                    // The picked contact's URI is passed on to addContact, which reads the contact
                    // and validates it.
                    Uri contactUri = data.getData();
                    Logger.d(TAG, "onActivityResult: ");
                    addContact(contactUri);
                }

                break;
            case 211:// location settings resolution
                // The start flow is rerun unless a strategy exists and the glasses already report
                // TRIP_STARTING; resultCode is not checked, so if the user declined and GPS is
                // still off, onStartTripRequiredByUser shows the GPS popup again.
                if (mTripStrategy == null || !Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STARTING)) {
                    Logger.d(TAG, "onActivityResult: request location services");
                    onStartTripRequiredByUser();
                }
                break;
            default:

        }
    }

    /**
     * Returns false in every case; the work is done through side effects chosen by mPageDisplayed.
     */
    @SuppressWarnings("IfStatementWithIdenticalBranches")
    @Override
    public boolean onBackPressed() {//back button code
        Logger.d(TAG, "onBackPressed: mPageDisplayed: " + mPageDisplayed);
        // ONGOING_TRIP and DATA_LABELING do nothing, so Back cannot leave a running trip or a
        // labeling session from here.
        switch (mPageDisplayed) {
            case BEFORE_TRIP:
                goToDashboard();
                break;
            case ONGOING_TRIP:
                break;
            case STAT_TRIP:
                goToDashboard();
                break;
            case MALFUNCTION_PAGE_TRIP:
                // Same rule as onRetryMalfuntionPageClicked: if a trip still exists on the glasses
                // the gauge is shown again, otherwise a new start is attempted.
                if (!Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STOPPED))
                    showGauge();
                else
                    restartTrip();
                break;
            case CONTACT_SUPPORT:
                showMalfunctionPage();
                break;
            case PROTOCOL_CHOICE:
                showGauge();
                break;
            case DATA_LABELING:
                break;
        }
        return false;
    }

    /**
     * A disconnection is handled as a stop, using TripStoppedStrategy with true, unlike the null
     * passed when the glasses end the trip themselves.
     */
    @Override
    public void onGlassesDisconnected() {
        mTripStrategy = new TripStoppedStrategy(mActivity, true);
        mTripStrategy.execute();
    }

    /******************************************
     * Actions
     *****************************************/

    private void addContact(Uri contactUri) {

        // Contacts are rejected in this order: unreadable URI, number not recognised as mobile
        // (with a toast), then a phone number already present in mContactsAdded, which returns
        // silently.
        Logger.d(TAG, "addContact()");
        Contact newContact = PhoneUtils.retrieveContactFromUri(mActivity, contactUri);
        if (newContact == null) {
            return;
        }


        if (!PhoneUtils.isMobilePhone(newContact.getPhoneNumber())) {
            Toast.makeText(mActivity, R.string.not_mobile_phone_number, Toast.LENGTH_LONG).show();
            return;
        }

        // The list is created lazily because onAttach and onDetach reset it to null.
        if (mContactsAdded == null)
            mContactsAdded = new ArrayList<>();

        // Duplicates are detected by exact string equality of phone numbers, so the same number
        // written in two formats counts as two contacts.
        for (Contact contact : mContactsAdded) {
            if (contact.getPhoneNumber().equals(newContact.getPhoneNumber()))
                return;
        }

        Logger.d(TAG, "addContact: success: name: " + newContact.getLastName() + "phone: " + newContact.getPhoneNumber());
        mContactsAdded.add(newContact);
        // The selection dialog is told about the new contact only while it is attached to the
        // screen.
        if (mDialogContactSelection != null && mDialogContactSelection.isAdded()) {
            Logger.d(TAG, "addContact: dialog is notified");
            mDialogContactSelection.addContact(newContact);
        }

    }


    /*****************************************
     * Interface to fragments
     *****************************************/


    public String getFormattedDurationTrip() {
        // When attached on the ongoing-trip page this returns the time elapsed since the recorded
        // departure; when attached on any other page it returns an empty string; otherwise, and
        // when the page is null, it returns the formatting of a zero duration.
        TripStatistics tripS = TripsManager.getInstance(mActivity).getTripStatistics();
        if (isAttached()) {
            if (mPageDisplayed != null) {
                if (mPageDisplayed.equals(PageDisplayed.ONGOING_TRIP)) {
                    // For example, a departure 5,400,000 ms ago gives 5,400,000 ms to the
                    // formatter, an hour and a half.
                    long timeSinceTripStarted = System.currentTimeMillis() - tripS.getDepartureTimestamp();
                    return ConvertersApp.convertTimestampToHourMinVerbose(mActivity, timeSinceTripStarted);
                } else
                    return "";
            }
        }

        return ConvertersApp.convertTimestampToHourMinVerbose(mActivity, 0);
    }


    /**
     * @return True if gps is enabled, false otherwise
     */
    public boolean isGpsEnabled() {
        //get the location manager
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);

        //get GPS status
        Logger.d(TAG, "isGpsEnabled:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Logger.d(TAG, "isGpsEnabled:" + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        Logger.d(TAG, "isGpsEnabled:" + locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));
        // Only the returned expression decides the result; the logged provider states are
        // diagnostic. The method reports true when the manager is null or when either the GPS or
        // the network provider is enabled, so network location alone passes the trip-start check.
        Logger.d(TAG, "isGpsEnabled:" + locationManager.getBestProvider(new Criteria(), true));
        //get network status
        return (locationManager == null || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }


    /**
     * Yes calls back true and No calls back false; checkBatteryLowTrip's caller decides what each
     * answer means.
     */
    private void showPopupLowBattery(final EllcieCallbackGetBoolean ecgb) {
        YesNoDialog termsOfUsePopup = new YesNoDialog();
        termsOfUsePopup.setActivity(mActivity);
        termsOfUsePopup.setCancelable(true);
        termsOfUsePopup.setText(mActivity.getString(R.string.ask_user_trip_low_battery));
        termsOfUsePopup.setPositiveButton(mActivity.getString(R.string.yes), value -> ecgb.done(true));
        termsOfUsePopup.setNegativeButton(mActivity.getString(R.string.no), value -> ecgb.done(false));
        PopUpManager.getInstance(mActivity).show(termsOfUsePopup, "popup_low_battery_trip");
    }

    /**
     * Enable launches the location settings check; Ignore sets mIgnoreGps and restarts the start
     * flow, which then skips the GPS check and goes on to the network check.
     */
    private void showPopupToEnableGps() {
        YesNoDialog gpsNotActivate = new YesNoDialog();
        gpsNotActivate.setActivity(mActivity);
        gpsNotActivate.setCancelable(true);
        gpsNotActivate.setText(mActivity.getString(R.string.ask_user_gps_not_activate_for_trip));
        gpsNotActivate.setPositiveButton(mActivity.getString(R.string.enable), value -> createLocationRequestForResult());
        gpsNotActivate.setNegativeButton(mActivity.getString(R.string.ignore), value -> {
            mIgnoreGps = true;
            onStartTripRequiredByUser();
        });
        PopUpManager.getInstance(mActivity).show(gpsNotActivate, "popup_gps_required");
    }

    /**
     * Ignore sets mIgnoreData and retries the start; the OK button's callback is empty, so OK only
     * closes the popup and the trip is not started.
     */
    private void showPopupToEnableData() {
        YesNoDialog dataNotActivate = new YesNoDialog();
        dataNotActivate.setActivity(mActivity);
        dataNotActivate.setCancelable(true);
        dataNotActivate.setText(mActivity.getString(R.string.ask_user_data_not_activate_for_trip));
        dataNotActivate.setPositiveButton(mActivity.getString(R.string.dialog_ok), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean target) {
                //RFU
            }
        });
        dataNotActivate.setNegativeButton(mActivity.getString(R.string.trip_data_missing_ignore), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean cancel) {
                mIgnoreData = true;
                onStartTripRequiredByUser();
            }
        });
        PopUpManager.getInstance(mActivity).show(dataNotActivate, "popup_network_required");
    }


    /**
     * Asks the location settings service whether a default location request can be met, with
     * setAlwaysShow so the system dialog is offered when settings can be changed.
     */
    private void createLocationRequestForResult() {
        Logger.d(TAG, "createLocationRequestForResult");
        LocationRequest mLocationRequest = new LocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).setAlwaysShow(true);

        @SuppressLint("VisibleForTests") final GoogleClient googleClient = new GoogleClient(mActivity);
        // The client is connected before the settings check is issued and disconnected as soon as
        // the result arrives.
        googleClient.connect();

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleClient.getGoogleApiClient(), builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Logger.d(TAG, "onResult");
                googleClient.disconnect();

                // When location is already usable nothing further runs here, and the trip is not
                // started from this branch.
                if (locationSettingsResult.getLocationSettingsStates().isLocationUsable()) {
                    Logger.d(TAG, "onResult: isLocationUsable is true");
                    // Location is already usable, nothing to do
                } else {
                    Status status = locationSettingsResult.getStatus();
                    Logger.d(TAG, "onResult: status");
                    switch (status.getStatusCode()) {
                        // SUCCESS reruns the start flow, so the GPS check is repeated with the new
                        // settings.
                        case LocationSettingsStatusCodes.SUCCESS:
                            onStartTripRequiredByUser();
                            Logger.d(TAG, "LocationSettingsStatusCodes.SUCCESS");
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // The resolution result comes back through onActivityResult with code
                            // 211, which decides whether to retry the start; a failed resolution
                            // is only logged.
                            Logger.d(TAG, "LocationSettingsStatusCodes.RESOLUTION_REQUIRED");
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(mActivity, 211);
                            } catch (IntentSender.SendIntentException e) {
                                Logger.e(LogEnum.W8001, TAG, " Exception message: " + e.getMessage());

                                // Ignore the error.
                            }
                            break;
                        // Settings cannot be changed from here, so the code only logs and the user
                        // stays on the current page.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way
                            // to fix the settings so we won't show the dialog.
                            Logger.d(TAG, "LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE");
                            break;
                    }
                }
            }
        });
    }

    /*-------GRAPH GAUGE BUTTON---------*/
    public void showGraph() {
        // Opens the live sensor data page without changing mPageDisplayed, so Back there acts
        // according to the page recorded before.
        if (!isAttached())
            return;
        navigateTo(new SensorsDataFragment());
    }
    /*--------END OF GRAPH GAUGE BUTTON--------*/

    public void saveProtocolParameters(final String protocolName,
                                       final HashMap<String, String> protocolParameters) {
        if (!isAttached())
            return;

        // Parameters are stored under the profile's user id, the glasses serial number and the
        // current trip id from TripStatistics, so they attach to whichever trip the statistics
        // hold at call time.
        String _userId = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
        String _dongleId = Glasses.getInstance().getSerialNumber();
        String _tripId = TripsManager.getInstance(mActivity).getTripStatistics().getTripId();
        FirebaseDataHelper.getInstance().saveProtocolParameters(_userId, _dongleId, _tripId, protocolName, protocolParameters);
    }

    //region --- Data labeling ---
    public void onDataLabelingFeatureEnabled() {
        if (!isAttached())
            return;

        // Delegates to FirebaseDataHelper so the labeling protocols are kept synchronised.
        FirebaseDataHelper.getInstance().keepDataLabelingProtocolsSynced();
    }

    public void writeLabelingTimestamp(String labellingName, String timestampLong) {
        if (!isAttached())
            return;

        // Uses the same user, glasses and trip identifiers as saveProtocolParameters; the
        // timestamp is passed on unchanged as a string.
        String _userId = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
        String _dongleId = Glasses.getInstance().getSerialNumber();
        String _tripId = TripsManager.getInstance(mActivity).getTripStatistics().getTripId();
        FirebaseDataHelper.getInstance().writeLabelingTimestamp(_userId, _dongleId, _tripId, labellingName, timestampLong);
    }

    public void showDataLabelingPage(DataLabelingProtocol protocol) {
        if (!isAttached())
            return;

        // DATA_LABELING makes Back do nothing, so the user can only leave this page through its
        // own controls.
        mPageDisplayed = PageDisplayed.DATA_LABELING;
        DataLabelingPage dataLabelingPage = new DataLabelingPage();
        dataLabelingPage.setProtocol(protocol);
        navigateTo(dataLabelingPage);
    }

    public void showProtocolChoicePage() {
        if (!isAttached())
            return;

        // The page state changes only when the protocol list arrives, so a Back press before then
        // still acts for the previous page.
        FirebaseDataHelper.getInstance().retrieveDataLabelingProtocols(new EllcieCallbackGetGenericList<DataLabelingProtocol>() {
            @Override
            public void done(List<DataLabelingProtocol> list) {
                ProtocolChoicePage protocolChoicePage = new ProtocolChoicePage();
                protocolChoicePage.setProtocols(list);
                mPageDisplayed = PageDisplayed.PROTOCOL_CHOICE;
                navigateTo(protocolChoicePage);
            }
        });

    }
    //endregion


    //region --- Navigation ---
    public void showGauge() {
        // Records ONGOING_TRIP before navigating, which disables Back while the gauge is shown;
        // this method has no attach guard.
        mPageDisplayed = PageDisplayed.ONGOING_TRIP;
        mActivity.hideMenu();
        navigateTo(new CurrentTripPage());
    }

    /**
     * Retry shows the gauge when the glasses still report a trip, and otherwise runs a fresh start
     * with cleared skip flags.
     */
    public void onRetryMalfuntionPageClicked() {
        if (!isAttached())
            return;

        if (!Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STOPPED))
            showGauge();
        else
            restartTrip();
    }

    public void showMalfunctionPage() {
        // HomeActivity is told to abort its contact-support behavior during calibration before the
        // malfunction page is shown.
        mActivity.abortBehaviorForContactSupportAtCalibrationProcess();
        mPageDisplayed = PageDisplayed.MALFUNCTION_PAGE_TRIP;
        navigateTo(new CalibrationMalfunctionPage());
    }

    /**
     * Back from the contact support page returns to the malfunction page through onBackPressed.
     */
    public void showContactSupport() {
        if (!isAttached())
            return;
        mPageDisplayed = PageDisplayed.CONTACT_SUPPORT;
        mActivity.showSupportActionBar();
        mActivity.hideNavigationSlide();
        navigateTo(new ContactSupportPage());
    }


    public void goFromGraphToGauge() {
        showGauge();
    }
    //endregion


    /*****************************************
     * Callbacks
     *****************************************/


    public void onStartTripRequiredByUser() {
        // Start flow: checks GPS first, then network; each popup's Ignore button sets its flag and
        // calls this method again, so both checks can be skipped one after the other before
        // TripStartingStrategy runs.
        Logger.i(LogEnum.I1001, TAG);
        Logger.d(TAG, "onTripStartRequiredByUser()");
        if (!isAttached())
            return;

        //---Handle error cases----
        //Gps
        if (!isGpsEnabled() && !mIgnoreGps) {
            showPopupToEnableGps();
            return;
        }

        //Check if the network is enable
        if (!NetworkManager.networkIsAvailable(mActivity) && !mIgnoreData) {
            // Reached only when GPS passed or was ignored, so the network popup never appears
            // together with the GPS popup.
            Logger.d(TAG, "onViewCreated: network not available");
            showPopupToEnableData();
            return;
        }
        //--------END OF ERROR HANDLING----------

        mTripStrategy = new TripStartingStrategy(mActivity);
        // Only reached when neither popup was shown; from here the starting strategy takes over.
        mTripStrategy.execute();
    }

    public void onStopTripButtonClicked() {
        Logger.d(TAG, "onStopTripButtonClicked()");
        if (!isAttached()) {
            return;
        }

        Logger.d(TAG, "onStopTripButtonClicked: execute TripStoppingStrategy");
        // A stop requested in the app uses the stopping strategy, while stop notifications from
        // the glasses use TripStoppedStrategy.
        mTripStrategy = new TripStoppingtrategy(mActivity);
        mTripStrategy.execute();
    }


    /**
     * Starts the shared GPS listener feature for the trip; stopGpsTracking stops the same
     * instance.
     */
    public void startGpsTracking() {
        Logger.d(TAG, "Start gps tracking");
        ListenGpsPositionFeature.getInstance(mActivity).start();
    }


    public void stopGpsTracking() {
        Logger.d(TAG, "Stop gps tracking");
        ListenGpsPositionFeature.getInstance(mActivity).stop();
    }

    /**
     * Handles one risk broadcast: picks the value, keeps it only if it lies between 1 and 5,
     * records it as a trip point, refreshes the gauge and counts alerts.
     */
    public void onRiskLevelReceived(Intent intent) {
        Logger.d(TAG, "onRiskLevelReceived()");
        if (!isAttached()) {
            return;
        }

        TripStatistics tripStatistics = TripsManager.getInstance(mActivity).getTripStatistics();
        int riskValue;
        // An intent carrying streetlab_trip_point uses the arrival risk already stored in the
        // statistics instead of the RISK_VALUE extra.
        if (intent.hasExtra("streetlab_trip_point"))
            riskValue = tripStatistics.getArrivalRisk();
        else
            riskValue = intent.getIntExtra("RISK_VALUE", 0);
        Logger.d(TAG, "onRiskLevelReceived: value is: " + riskValue);
        // A missing RISK_VALUE defaults to 0 and is dropped here, as is any value above 5, so such
        // intents do not change previousRisk.
        if (riskValue <= 0 || riskValue > 5)
            return;
        Logger.i(LogEnum.I2007, TAG, String.valueOf(riskValue));
        Logger.v(TAG, "RISK LEVEL VALUE = " + riskValue);
        long timestamp = System.currentTimeMillis();
        LevelRisk riskLevel = LevelRisk.getLevelRiskByValue(riskValue);

        // maxRisk only grows; a lower value later in the trip never lowers it.
        if (tripStatistics.getMaxRisk() < riskLevel.getValue())
            tripStatistics.setMaxRisk(riskLevel.getValue());
        if (LevelRisk.HIGH.equals(riskLevel)) {
            EllcieAnalyticsHelper.sendEvent(mActivity, "drowsiness_alert_level_4_reached");//Important event level 4 detected
        }
        else if (LevelRisk.VERY_HIGH.equals(riskLevel)) {
            EllcieAnalyticsHelper.sendEvent(mActivity, "drowsiness_alert_level_5_reached");//Very important event level 5 detected
        }

        // Each accepted value becomes a point stamped with the phone's current time, not a time
        // sent by the glasses.
        tripStatistics.addTripPoint(timestamp, riskLevel.getValue());

        // The gauge is updated only while the trip is started and CurrentTripPage is visible, so
        // the fragment lookup by its simple class name finds the shown page.
        if (Glasses.getInstance().getTripState().equals(Glasses.TripState.TRIP_STARTED) && mActivity.isFragmentVisible(CurrentTripPage.class)) {
            ((CurrentTripPage) mActivity.getSupportFragmentManager().findFragmentByTag(CurrentTripPage.class.getSimpleName())).setRiskLevel(riskLevel);

        }
        Logger.d(TAG, "riskValue is: " + riskLevel.getValue());
        // An alert is counted only for HIGH or VERY_HIGH when the level differs from previousRisk,
        // and HIGH right after VERY_HIGH is not counted. For example, MIDDLE then HIGH adds one
        // alert, HIGH then HIGH adds none, VERY_HIGH then HIGH adds none, and HIGH then VERY_HIGH
        // adds one.
        if (riskLevel.getValue() > LevelRisk.MIDDLE.getValue()) {

            if (!riskLevel.equals(LevelRisk.HIGH) || (tripStatistics.getPreviousRisk() != LevelRisk.VERY_HIGH.getValue())) {
                if (tripStatistics.getPreviousRisk() != riskLevel.getValue()) {

                    if (riskLevel.equals(LevelRisk.HIGH)) {
                        tripStatistics.addAlert();
                    } else if (riskLevel.equals(LevelRisk.VERY_HIGH)) {
                        tripStatistics.addAlert();
                    }

                }
            }

        }
        // Stored after the alert logic so the next broadcast compares against this one.
        tripStatistics.setPreviousRisk(riskLevel.getValue());

    }


    /**
     * Returns null after onDetach or onDestroy; callers must handle that case.
     */
    @Nullable
    public List<Contact> getContactsSelected() {
        if (mContactSelected == null) {
            Logger.d(TAG, "mContactSelected is null");
            return null;
        }
        Logger.d(TAG, "getContactsSelected()");
        Logger.d(TAG, "size of contact list  = " + mContactSelected.size());
        for (Contact contact : mContactSelected)
            Logger.d(TAG, "getContactsSelected: first name" + contact.getFirstName());


        return mContactSelected;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list are seen
     * here.
     */
    public void setContactsSelected(List<Contact> mContactSrcs) {
        mContactSelected = mContactSrcs;
    }

    /**
     * Toast is posted through runOnUiThread, so the caller's thread does not matter.
     */
    private void displayToastInMainThread(final int idString) {
        mActivity.runOnUiThread(() -> Toast.makeText(mActivity, idString, Toast.LENGTH_LONG).show());
    }

    /**
     * Uses TripStoppedStrategy with null, the same argument used for a stop status that carries no
     * reason byte.
     */
    public void onTripStoppedByGlasses() {
        mTripStrategy = new TripStoppedStrategy(mActivity, null);
        mTripStrategy.execute();
    }

    /**
     * The wait popup is dismissed first whatever the code, then the first status byte picks the
     * handling; only -1 and 3 show a toast, the others are only logged and unknown values are
     * ignored.
     */
    public void onTripStartErrorReceived(byte[] status) {
        //Dismiss wait popup
        PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_TRIP_START");

        switch (status[0]) {
            case -15:
                Logger.e(LogEnum.E1004, TAG);
                Logger.d(TAG, "bad arguments");
                break;
            case -14:
                Logger.e(LogEnum.E1005, TAG);
                Logger.d(TAG, "not implemented");
                break;
            case -1:
                displayToastInMainThread(R.string.trip_start_error);
                Logger.d(TAG, "KO");
                break;
            case 1:
                Logger.d(TAG, "trip already running");
                break;
            case 2:
                Logger.d(TAG, "trip already stopped");
                break;
            case 3:
                Logger.d(TAG, "glasses in charge");
                displayToastInMainThread(R.string.disconnect_glasses_from_charger);
                break;
            default:
                break;
        }
    }


    /**
     * Static so it can run from a glasses notification before an attached controller exists. Here
     * status 0 means stopped and 1, 2 and 3 mean running, calibrating and bad signal, which is not
     * the encoding used by onTripStatusReceived.
     */
    public static void onTripStatusChanged(final HomeActivity activity, byte[] value) {
        Logger.d(TAG, "onTripStatusChanged()");
        // An empty or null payload carries no status, so nothing happens.
        if (value == null || value.length < 1)
            return;

        int status = (int) value[0];

        // Default trip id used when the payload is not exactly 4 bytes long.
        String tripId = "0000";
        // For a 4-byte payload the id is the hex value of byte 3 followed by that of byte 2.
        if (value.length == 4)
            tripId = Converters.getHexValue(value[3]) + Converters.getHexValue(value[2]);

        TripStatistics tripStatistics = TripsManager.getInstance(activity).getTripStatistics();

        Logger.d(TAG, "onTripStatusChanged:  " + Converters.getHexValue(value));

        switch (status) {
            case 0://TRIP_STOPPED
                Logger.d(TAG, "onTripStatusChanged: Tap : stop trip");
                // A stop is applied only to an attached controller; getInstance here also
                // guarantees that sInstance is non-null before it is used below.
                if (getInstance(activity).isAttached()) {

                    // With two or more bytes the second byte is passed to the stopped strategy;
                    // otherwise null is passed.
                    if (value.length >= 2) {
                        Logger.d(TAG, "onTripStatusChanged: stop with reason");
                        sInstance.mTripStrategy = new TripStoppedStrategy(activity, value[1]);
                        sInstance.mTripStrategy.execute();
                    } else {
                        Logger.d(TAG, "onTripStatusChanged: stop WITHOUT reason");
                        sInstance.mTripStrategy = new TripStoppedStrategy(activity, null);
                        sInstance.mTripStrategy.execute();
                    }
                }
                break;
            // For every started state a detached controller is first attached through the
            // activity, then a started strategy is run with the matching state.
            case 1:
                Logger.d(TAG, "onTripStatusChanged: TRIP_RUNNING :Tap : start trip");
                //If controller is not alive, recreate it
                if (!getInstance(activity).isAttached())
                    activity.attachTripController();
                //Run strategy
                sInstance.mTripStrategy = new TripStartedStrategy(activity, Glasses.TripStartedState.TRIP_RUNNING);
                sInstance.mTripStrategy.execute();
                // Departure is set only if none is recorded yet, so repeated status updates during
                // a trip keep the first start time.
                if (tripStatistics.getDepartureTimestamp() == 0L)
                    tripStatistics.setDepartureTimestamp(System.currentTimeMillis());
                tripStatistics.setTripId(tripId);
                break;
            case 2:
                Logger.d(TAG, "onTripStatusChanged: TRIP_CALIBRATION");
                if (!getInstance(activity).isAttached())
                    activity.attachTripController();
                sInstance.mTripStrategy = new TripStartedStrategy(activity, Glasses.TripStartedState.TRIP_CALIBRATION);
                sInstance.mTripStrategy.execute();
                if (tripStatistics.getDepartureTimestamp() == 0L)
                    tripStatistics.setDepartureTimestamp(System.currentTimeMillis());
                tripStatistics.setTripId(tripId);
                break;
            case 3:
                Logger.d(TAG, "onTripStatusChanged: TRIP_BAD_QUALITY_SIGNAL");
                if (!getInstance(activity).isAttached())
                    activity.attachTripController();
                sInstance.mTripStrategy = new TripStartedStrategy(activity, Glasses.TripStartedState.TRIP_BAD_QUALITY_SIGNAL);
                sInstance.mTripStrategy.execute();
                if (tripStatistics.getDepartureTimestamp() == 0L)
                    tripStatistics.setDepartureTimestamp(System.currentTimeMillis());
                tripStatistics.setTripId(tripId);
                break;
            default:
                break;
        }
    }


    /**
     * Static handler for a full status read. Here byte 0 means 0 running, 1 stopped, 2 calibrating
     * and 3 bad signal, the opposite of onTripStatusChanged for 0 and 1.
     */
    public static void onTripStatusReceived(final HomeActivity activity, @Nullable byte[] status) {
        if (status == null || status.length < 1)
            return;

        int state = (int) status[0];
        // This value is read but not used by the code below.
        boolean isStreamingEnabled = ProfileManager.getInstance(activity).getProfile().getConfiguration().isStreamingEnabled(activity);
        String tripId = "0000";
        long durationSinceStarted = 0;
        TripStatistics tripStatistics = TripsManager.getInstance(activity).getTripStatistics();

        Logger.d(TAG, "onTripStatusReceived: sizeof status: " + status.length);
        Logger.d(TAG, "onTripStatusReceived: status: " + Arrays.toString(status));
        // Only a 7-byte status carries the trip id, in bytes 6 then 5, and the seconds elapsed
        // since the start, in bytes 1 to 4; shorter payloads keep id 0000 and a duration of 0.
        if (status.length == 7) {
            Logger.d(TAG, "onTripStatusReceived: status: " + Arrays.toString(status));
            Logger.d(TAG, "onTripStatusReceived: tripId: " + status[5] + " _ " + status[6]);
            tripId = Converters.getHexValue(status[6]) + Converters.getHexValue(status[5]);
            byte[] timeStamp = Arrays.copyOfRange(status, 1, 5);
            // Little-endian 32-bit integer: bytes 3C 00 00 00 give 60 seconds, so the departure
            // below becomes the current time minus 60,000 ms.
            durationSinceStarted = ByteBuffer.wrap(timeStamp).order(ByteOrder.LITTLE_ENDIAN).getInt();
            Logger.d(TAG, "onTripStatusReceived: duration since started: " + durationSinceStarted);
        }
        // because timeStamp from glasses are in seconds
        long departureTimestamp = System.currentTimeMillis() - (1000 * durationSinceStarted);
        Logger.d(TAG, "onTripStatusReceived: departure timestamp: " + System.currentTimeMillis() + " - " + durationSinceStarted);
        Logger.d(TAG, "onTripStatusReceived: tripId: " + tripId);
        Logger.d(TAG, "onTripStatusReceived: departureTimestamp of TripStatistic: " + tripStatistics.getDepartureTimestamp());
        // For a payload without duration, the departure computed above equals the current time.
        switch (state) {
            case 0://TRIP_RUNNING
                if (!getInstance(activity).isAttached())
                    activity.attachTripController();
                Logger.d(TAG, "Trip ongoing");
                sInstance.mTripStrategy = new TripStartedStrategy(activity, Glasses.TripStartedState.TRIP_RUNNING);
                sInstance.mTripStrategy.execute();
                tripStatistics.setTripId(tripId);
                // The back-computed departure is used only when none is recorded, so a departure
                // already known locally is not moved by a later status read.
                if (tripStatistics.getDepartureTimestamp() == 0L)
                    tripStatistics.setDepartureTimestamp(departureTimestamp);

                break;
            case 1://TRIP_STOPPED
                Logger.d(TAG, "No Trip ongoing");
                // As in onTripStatusChanged, a stop is applied only to an attached controller.
                if (getInstance(activity).isAttached()) {
                    sInstance.mTripStrategy = new TripStoppedStrategy(activity, null);
                    sInstance.mTripStrategy.execute();
                }
                break;
            case 2: //TRIP_CALIBRATION
                if (!getInstance(activity).isAttached())
                    activity.attachTripController();

                sInstance.mTripStrategy = new TripStartedStrategy(activity, Glasses.TripStartedState.TRIP_CALIBRATION);
                sInstance.mTripStrategy.execute();
                tripStatistics.setTripId(tripId);
                if (tripStatistics.getDepartureTimestamp() == 0L)
                    tripStatistics.setDepartureTimestamp(departureTimestamp);
                break;
            case 3: //TRIP_BAD_QUALITY_SIGNAL
                if (!getInstance(activity).isAttached())
                    activity.attachTripController();

                sInstance.mTripStrategy = new TripStartedStrategy(activity, Glasses.TripStartedState.TRIP_BAD_QUALITY_SIGNAL);
                sInstance.mTripStrategy.execute();
                tripStatistics.setTripId(tripId);
                if (tripStatistics.getDepartureTimestamp() == 0L)
                    tripStatistics.setDepartureTimestamp(departureTimestamp);
                break;
            default:
                break;
        }
    }


    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");
    }

    /**
     * Clearing the shared instance makes the next getInstance call build a new controller.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = null;
    }


    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * Clears shared state and the singleton; mIsActive is read before being cleared to decide
     * whether a stop must still run.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        mTripStrategy = null;
        mContactsAdded = null;
        mContactSelected = null;
        sInstance = null;
        Logger.d(TAG, "onDestroy");
        if (mIsActive) {
            // The activity is copied to a local first because mActivity is set to null below,
            // before the background thread runs.
            final HomeActivity activity = mActivity;
            // The stopped strategy's onDestroy runs on a new thread, so this method returns
            // without waiting for it.
            new Thread(() -> new TripStoppedStrategy(activity, false).onDestroy()).start();
        }
        mIsActive = false;
        mActivity = null;
        sInstance = null;
    }

    /**
     * showMalfunctionPage already records MALFUNCTION_PAGE_TRIP, so Back from there leads through
     * onBackPressed's malfunction case.
     */
    public void backFromSupportPage() {
        Logger.d(TAG, "backFromSupportPage()");
        showMalfunctionPage();
        mPageDisplayed = PageDisplayed.MALFUNCTION_PAGE_TRIP;
    }

    private void setPageDisplayed(PageDisplayed page) {
        mPageDisplayed = page;
    }

    /**
     * Records STAT_TRIP so Back goes to the dashboard, then opens the statistics page with the
     * trip serialised to JSON by Gson.
     */
    public void showStatistics(TripStatistics trip) {
        Logger.d(TAG, "showStatistics");
        setPageDisplayed(PageDisplayed.STAT_TRIP);
        // The menu is shown through runOnUiThread so this method can be called from a background
        // callback.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.showMenu();
            }
        });
        StatisticsPage statPage = new StatisticsPage();
        Bundle bundle = new Bundle();
        // The page receives the trip as JSON under the TripStatistics key, together with the
        // showStatsAfterTrip key.
        bundle.putString("TripStatistics", new Gson().toJson(trip));
        bundle.putString("showStatsAfterTrip", "");
        statPage.setArguments(bundle);
        mActivity.navigateTo(statPage);
    }

    /**
     * Registers mOnTripObjectReceived for the trip identified by the glasses id and trip id;
     * removeListenerOfTripObject must be given the same pair to remove it.
     */
    public void addListenerOfTripObject(String dongleId, String tripId) {
        Logger.d(TAG, "addListenerOfTripObject()");
        Logger.d(TAG, "addListenerOfTripObject: serialNumber: " + dongleId);
        Logger.d(TAG, "addListenerOfTripObject: tripId: " + tripId);
        FirebaseDataHelper.getInstance().addListenerToSpecificTrip(dongleId, tripId, mOnTripObjectReceived);
    }

    /**
     * Registers mOnTripDetailsObjectReceived, whose updates replace the statistics' point list.
     */
    public void addListenerOfTripDetailsObject(String dongleId, String tripId) {
        Logger.d(TAG, "addListenerOfTripDetailsObject()");
        Logger.d(TAG, "addListenerOfTripDetailsObject: serialNumber: " + dongleId);
        Logger.d(TAG, "addListenerOfTripDetailsObject: tripId: " + tripId);
        FirebaseDataHelper.getInstance().addListenerToSpecificTripDetails(dongleId, tripId, mOnTripDetailsObjectReceived);
    }

    /**
     * Removal is keyed by the same glasses id and trip id that were used to register.
     */
    public void removeListenerOfTripObject(String dongleId, String tripId) {
        Logger.d(TAG, "removeListenerOfTripObject()");
        Logger.d(TAG, "removeListenerOfTripObject: serialNumber: " + dongleId);
        Logger.d(TAG, "removeListenerOfTripObject: tripId: " + tripId);
        FirebaseDataHelper.getInstance().removeListenerToSpecificTrip(dongleId, tripId);
    }

    /**
     * Counterpart of addListenerOfTripDetailsObject, keyed the same way.
     */
    public void removeListenerOfTripDetailsObject(String dongleId, String tripId) {
        Logger.d(TAG, "removeListenerOfTripDetailsObject()");
        Logger.d(TAG, "removeListenerOfTripDetailsObject: serialNumber: " + dongleId);
        Logger.d(TAG, "removeListenerOfTripDetailsObject: tripId: " + tripId);
        FirebaseDataHelper.getInstance().removeListenerToSpecificTripDetails(dongleId, tripId);
    }

    /**
     * Returns an empty string in every case.
     */
    public String getFormattedDurationSinceLastBreakTime() {
        return "";
    }
}
