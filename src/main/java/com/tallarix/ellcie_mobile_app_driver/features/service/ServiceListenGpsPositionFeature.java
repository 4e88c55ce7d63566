/*
 * Requests high-accuracy fused location updates from Google Play services and passes each fix to
 * the registered IGpsSubscriber objects as latitude and longitude. Starting the feature checks GPS
 * permission first and stops itself at once if it is missing. Otherwise, updates are requested on
 * the main looper with a 120 s preferred and 60 s fastest interval. mLatestPosition caches the
 * last fix for polling and is cleared on stop. onDestroy stops updates and empties the subscriber
 * list.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.features.IGpsSubscriber;
import com.tallarix.ellcie_mobile_app_driver.model.PermissionManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.ArrayList;

/** Feature designed to send to GPS position to the {@link IGpsSubscriber} subscriber's.
 * It works like an observable from RX java or reactive extension.
 */
public class ServiceListenGpsPositionFeature extends ServiceFeature implements LocationListener {
    private static final String TAG = "ServiceListenGpsPosit";

    /**
     * Subscribers in insertion order. Duplicates are allowed, and each entry is called once per
     * fix.
     */
    private ArrayList<IGpsSubscriber> mSubscriber;

    private LocationRequest mLocationRequest;

    /**
     * Null before the first fix and after stop.
     */
    private Location mLatestPosition;

    private long UPDATE_INTERVAL =  120000; //120 secs

    /** The fastest rate for active location updates. Exact. Updates will never be more frequent
     * than this value, but they may be less frequent. */
    private long FASTEST_INTERVAL = 60000; // 60 secs

    /**
     * Fused client results arrive here and are forwarded through the same onLocationChanged used
     * by the LocationListener interface. Only the newest location of a batch is passed on.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    public ServiceListenGpsPositionFeature(EllcieService service){
        super();
        Logger.d(TAG, "ServiceListenGpsPositionFeature()");
        mService = service;
        mSubscriber = new ArrayList<>();
    }

    protected void startLocationUpdates() {

        Logger.d(TAG, "startLocationUpdates()");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        final LocationSettingsRequest locationSettingsRequest = builder.build();

        // Submits the settings check for this request; the updates below are requested without
        // waiting on it.
        SettingsClient mSettingsClient = LocationServices.getSettingsClient(mService);
        mSettingsClient.checkLocationSettings(locationSettingsRequest);

        //noinspection MissingPermission
        LocationServices.getFusedLocationProviderClient(mService).removeLocationUpdates(mLocationCallback);

        // Removing the same callback just above keeps a repeated call from registering it twice.
        // Callbacks run on the main looper.
        LocationServices.getFusedLocationProviderClient(mService).requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());

    }


    @Override
    protected void onStartFeature() {
        Logger.d(TAG, "onStartFeature()");
        // stop() works from here because start() has already set the started flag before calling
        // onStartFeature. The flag is therefore cleared, and onStopFeature removes any updates.
        if (!PermissionManager.getInstance()
                .checkGpsAccessPermission(mService.getApplicationContext())){
            stop();
        } else {
            startLocationUpdates();
        }
    }

    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");
        mLatestPosition = null;
        // Unregisters the callback so no further fixes reach subscribers.
        LocationServices.getFusedLocationProviderClient(mService)
                .removeLocationUpdates(mLocationCallback);
    }


    @Nullable
    public Location getLatestPosition(){
        return mLatestPosition;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.d(TAG, "onLocationChanged: location is: lat: "
                + location.getLatitude() + " long: " + location.getLongitude());
        Logger.d(TAG, "onLocationChanged: nb subscribers:" + mSubscriber.size());

        // Stored before notifying, so a subscriber reading getLatestPosition sees this fix.
        mLatestPosition = location;

        // Each subscriber gets the same coordinates, in list order, on the calling thread; for
        // fused updates that is the main looper.
        for (IGpsSubscriber subscriber : mSubscriber){
            subscriber.done(mLatestPosition.getLatitude(), mLatestPosition.getLongitude());
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public void addSubscriber(IGpsSubscriber subscriber){
        Logger.d(TAG, "addSubscriber()");
        mSubscriber.add(subscriber);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        super.onDestroy();

        if (isStarted()){
            stop();
        }
        // Clearing the service and the subscribers after stopping means no later fix can reach a
        // subscriber.
        mService = null;

        mSubscriber.clear();
    }
}
