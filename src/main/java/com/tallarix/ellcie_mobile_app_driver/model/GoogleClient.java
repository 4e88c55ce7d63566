/*
 * Wraps a GoogleApiClient that is built for the location services API, with this object registered
 * as both its connection callbacks and its failure listener. Callers call connect and disconnect,
 * and can reach the underlying client. The callbacks only log: success and suspension become debug
 * lines, and a failure becomes the coded error E4001. No caller learns the outcome through this
 * class, so callers check isConnected themselves.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Connection to Google Play services' location API, used to check the location settings.
 */
public class GoogleClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GoogleClient";

    private final GoogleApiClient mGoogleApiClient;

    public GoogleClient(Context context) {
        // Building does not connect the client; isConnected stays false until connect has been
        // called and the connection has succeeded.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public void connect() {
        mGoogleApiClient.connect();
    }

    public void disconnect() {
        mGoogleApiClient.disconnect();
    }

    public boolean isConnected() {
        return mGoogleApiClient.isConnected();
    }

    /**
     * The raw client is returned, so calls made on it share this object's connection and its
     * disconnect.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.d(TAG, "onConnected()");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.d(TAG, "onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The result's text, which carries its error code, goes with E4001 into Logger's kept
        // coded events as well as Android's log.
        Logger.e(LogEnum.E4001, TAG, connectionResult.toString());
    }
}
