/*
 * Stand-in for Google Play services' older location-settings check, SettingsApi through a
 * GoogleApiClient, which can't connect here: a Robolectric shadow of the library's SettingsApi
 * (LocationServices.SettingsApi, set up in robolectric.properties) that answers at once from the
 * phone's location setting, as ShadowSettingsClient does: the providers' states, and with location
 * off a resolution required, the system's location settings.
 */
package stubs.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The library's SettingsApi is its class below (play-services-location 16.0.0). */
@Implements(className = "com.google.android.gms.internal.location.zzbk")
public class ShadowSettingsApi {

    @Implementation
    protected PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gps, network, false, true, true, false);
        Status status = Status.RESULT_SUCCESS;
        if (!manager.isLocationEnabled()) {
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
        }
        return PendingResults.immediatePendingResult(new LocationSettingsResult(status, states));
    }
}
