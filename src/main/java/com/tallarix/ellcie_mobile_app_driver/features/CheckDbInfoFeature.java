/*
 * Decides which database prefix the app uses and whether this build may keep running. action reads
 * the cached prefix, state and major version, and drops the cached prefix when the major version
 * changed. It then queries a remote function when online, or falls back to the cache when offline.
 * The response or the cached values set the Firebase prefix and become a state that either
 * finishes the caller's callback or shows a dialog. Offline with no usable cache, it shows a
 * network-required dialog and subscribes to network changes so a reconnect retries the request.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackNoType;
import com.tallarix.ellcie_mobile_app_driver.commonApp.DbStateEnum;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;
import com.tallarix.ellcie_mobile_app_driver.commonApp.UtilsEllcie;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.broadcast.INetworkSubscriber;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.OkDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves the database prefix and state for the current major version, falling back
 * on the cached values, and shows the matching dialog to the user.
 * Subscribes to network changes when no cached version is available offline.
 */
public class CheckDbInfoFeature extends Feature implements INetworkSubscriber {


    /**
     * The request URL joins a prefix, the current major version and this product suffix.
     */
    private static final String GET_DB_PART_2 = "&product=driver_mobile";
    private static final String GET_DB_PROD_URL_PART_1 = "https://prod-functions.example/mobileHttpCheckAppversion?majorVersion=";
    private static final String GET_DB_TEST_URL_PART_1 = "https://test-functions.example/mobileHttpCheckAppversion?majorVersion=";

    /**
     * Keys read from the JSON response; if either is missing, parsing fails and the cached values
     * are used instead.
     */
    private static final String DB_STATE = "db_state";
    private static final String DB_VERSION = "db_prefix";
    private static final String TAG = "CheckDbInfoFeature";

    /**
     * Set by action and cleared on stop. It is finished on three paths: when offline with
     * subscription requested, on the available state, or when the user declines the update.
     */
    private EllcieCallbackNoType mCallback;
    private static CheckDbInfoFeature sInstance;
    /**
     * Created on the first request and reused afterwards; onDestroy stops it and drops the
     * reference.
     */
    private RequestQueue mQueue;


    private CheckDbInfoFeature() {
    }

    public static CheckDbInfoFeature getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new CheckDbInfoFeature();
        }
        // Rebinds the activity on every call, since onDestroy sets it to null.
        sInstance.mActivity = activity;
        return sInstance;
    }

    @Override
    protected void onStartFeature() {

    }

    @Override
    protected void onStopFeature() {
        // Unsubscribing here means a reconnect after stop no longer triggers another request.
        NetworkManager.removeSubscriber(this);
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mQueue != null) {
            mQueue.stop();
            mQueue = null;
        }
        sInstance = null;
        mActivity = null;
    }

    public void action(boolean subscribeToNetwork, EllcieCallbackNoType callback) {
        // Calls made before the feature is started are ignored and keep the previous callback.
        if (!isStarted()) {
            return;
        }
        mCallback = callback;
        checkDbVersion(subscribeToNetwork);
    }


    /**
     * Only a reconnect while started sends the remote request again; disconnects are ignored and
     * the subscription stays in place until stop.
     */
    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        Logger.d(TAG, "onNetworkStateChanged()");
        if (isStarted()) {
            if (isConnected) {
                String dbVersion = SharedPreferencesController.getInstance().getDbVersion(mActivity);
                getDbVersionRequest(dbVersion);
            }
        }
    }


    /**
     * Opens the store app through its market scheme first, and falls back to the web store page
     * when no activity handles that scheme.
     */
    private void redirectToPlayStore() {
        final String appPackageName = mActivity
                .getPackageName(); // getPackageName() from Context or Activity object
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void checkDbVersion(boolean subscribeToNetwork) {
        // With subscribeToNetwork true, being offline ends the flow at once: the callback is
        // finished and the feature stopped, with no cache check or dialog.
        if (subscribeToNetwork && !NetworkManager.networkIsAvailable(mActivity)) {
            if (mCallback != null) {
                mCallback.finish();
            }
            stop();
            return;
        }
        //http request to cloud function in order to check if it is a "test version" or "production version"
        //the request contain the major androd version +the prefix

        //retrieve db version in cache
        String cacheDbVersion = SharedPreferencesController.getInstance().getDbVersion(mActivity);
        // The prefix, state and major version are read together so the major-version check below
        // can invalidate the prefix before it is used.
        String cacheMajorVersion = SharedPreferencesController.getInstance().getMajorVersion(mActivity);
        String cacheDbState = SharedPreferencesController.getInstance().getDbState(mActivity);
        Logger.d(TAG, "DB version (cache) : " + cacheDbVersion);
        Logger.d(TAG, "DB version state (cache) : " + cacheDbState);
        Logger.d(TAG, "Major version (cache) : " + cacheMajorVersion);

        //Check of the previous version was a major version 10 for example if I make an update to version 11
        //remove old db origin informations
        if (!UtilsEllcie.getMajorNumberVersion().equals(cacheMajorVersion)) {
            Logger.d(TAG, "Major version not corresponding, removing db info" + cacheMajorVersion);
            SharedPreferencesController.getInstance().removeDbInformation(mActivity);
            cacheDbVersion = "-1";
        }

        //cache version can be "-1" (default) or x.y
        boolean cacheDbVersionValid = !cacheDbVersion.equals("-1");
        //Two cases
        //no internet, if there is a db version in cache use it if not show a message to the user
        if (!NetworkManager.networkIsAvailable(mActivity)) {
            Logger.d(TAG, "No internet");
            if (cacheDbVersionValid) {
                Logger.d(TAG, "DB version in cache : " + cacheDbVersion);
                //use db version in cache
                FirebaseDataHelper.getInstance().setDatabasePrefix(cacheDbVersion);
                // Offline with a valid cached prefix, the cached state drives the same dialogs a
                // fresh response would.
                checkDbState(DbStateEnum.getDbStateEnum(cacheDbState));
            } else {
                //no db version in cache need to show a no internet page
                Logger.d(TAG, "No DB version in cache, need an internet connection");
                NetworkRequiredAlertDialog dialog = new NetworkRequiredAlertDialog();
                dialog.setCancelable(true);
                dialog.setActivity(mActivity);
                PopUpManager.getInstance(mActivity).show(dialog, "popup_network_required");
                // Subscribing lets onNetworkStateChanged send the request once a connection
                // returns, while the cancelable dialog can be dismissed in the meantime.
                NetworkManager.addSubscriber(mActivity, this);
            }
        } else {
            Logger.d(TAG, "Internet connection, retrieve db version");
            //internet does a request to retrieve db information and keep the current one in cache for a potential refresh
            getDbVersionRequest(cacheDbVersion);
        }

    }

    private void getDbVersionRequest(final String cacheDbVersion) {
        // Instantiate the RequestQueue.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
        }
        RequestQueue queue = mQueue;
        String majorVersion = UtilsEllcie.getMajorNumberVersion();
        Logger.d(TAG, "major number : " + majorVersion);
        // The first branch is always taken; its prefix can be replaced through the checkDbInfo.url
        // system property and is followed by the major version and product suffix.
        String url = "production".equals("production") ? System.getProperty("checkDbInfo.url", GET_DB_PROD_URL_PART_1) + majorVersion +
                GET_DB_PART_2 : GET_DB_TEST_URL_PART_1 + majorVersion + GET_DB_PART_2;

        JsonObjectRequest dbRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {

            // Runs when the response arrives; if onDestroy has cleared the activity in the
            // meantime, nothing is done.
            @Override
            public void onResponse(JSONObject response) {
                // display response
                if (mActivity == null) {
                    Logger.d(TAG, "getDbVersionRequest: onResponse: activity is null");
                    return;
                }
                Logger.d(TAG, "db Version() : " + response.toString());

                try {
                    Logger.d(TAG, "state : " + response.get(DB_STATE).toString());
                    Logger.d(TAG, "version : " + response.get(DB_VERSION).toString());
                    // Both keys must be present; a missing one throws JSONException, which leads
                    // to the cache fallback below before anything is stored.
                    final String dbVersion = response.get(DB_VERSION).toString();
                    final String dbState = response.get(DB_STATE).toString();

                    //store dbPrefix
                    SharedPreferencesController.getInstance().storeDbVersion(mActivity, dbVersion);
                    SharedPreferencesController.getInstance().storeDbState(mActivity, dbState);
                    // The cache is written before the prefix is applied, so a later offline start
                    // or failed request reuses these values.
                    FirebaseDataHelper.getInstance().setDatabasePrefix(dbVersion);
                    checkDbState(DbStateEnum.getDbStateEnum(dbState));
                } catch (JSONException e) {
                    e.printStackTrace();
                    //use cache version if cache valid
                    final String dbVersion = SharedPreferencesController.getInstance().getDbVersion(mActivity);
                    final String dbState = SharedPreferencesController.getInstance().getDbState(mActivity);
                    // With no cached prefix, the state is looked up from an empty string instead
                    // of the cached state.
                    if (!dbVersion.equals("-1")) {
                        FirebaseDataHelper.getInstance().setDatabasePrefix(dbVersion);
                        checkDbState(DbStateEnum.getDbStateEnum(dbState));
                    } else {
                        // no valid version in cache
                        checkDbState(DbStateEnum.getDbStateEnum(""));
                    }
                }
            }
        }, new Response.ErrorListener() {

            // Network and server errors take the same cache fallback as a malformed response,
            // unless the activity is already gone.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, "db Version() error : " + error.getMessage());
                if (mActivity == null) {
                    Logger.d(TAG, "getDbVersionRequest: onErrorResponse: activity is null");
                    return;
                }
                //use cache version if cache valid
                final String dbVersion = SharedPreferencesController.getInstance().getDbVersion(mActivity);
                final String dbState = SharedPreferencesController.getInstance().getDbState(mActivity);

                if (!dbVersion.equals("-1")) {
                    FirebaseDataHelper.getInstance().setDatabasePrefix(dbVersion);
                    checkDbState(DbStateEnum.getDbStateEnum(dbState));
                } else {
                    // no valid version in cache
                    checkDbState(DbStateEnum.getDbStateEnum(""));
                }
            }
        });
        // Caching is off so each check reaches the server instead of being answered from a stored
        // HTTP response.
        dbRequest.setShouldCache(false);

        queue.add(dbRequest);
    }

    /**
     * Maps the state to the next step. AVAILABLE lets the caller continue, UNAVAILABLE blocks with
     * a dialog that only opens the store, and SOON_UNAVAILABLE offers to update or continue.
     * UNDEFINED shows a dialog that closes the activity. Any other value does nothing and leaves
     * the callback pending.
     */
    private void checkDbState(DbStateEnum dbState) {
        switch (dbState) {
            case AVAILABLE:
                // Without a callback the feature is not stopped, so it stays subscribed to network
                // changes if it had subscribed.
                if (mCallback != null) {
                    mCallback.finish();
                    stop();
                }
                break;
            case UNAVAILABLE:
                OkDialog dbUnavailable = new OkDialog();
                dbUnavailable.setActivity(mActivity);
                dbUnavailable.setReason(mActivity.getString(R.string.db_unavailable));
                dbUnavailable.setCancelable(false);
                // The dialog cannot be cancelled and its button only opens the store, so the
                // callback is never finished on this path.
                dbUnavailable.setOkButton(mActivity.getString(R.string.db_unavailable_button), true, v ->
                        redirectToPlayStore());
                PopUpManager.getInstance(mActivity).show(dbUnavailable, "popup_unavailable");

                break;
            case SOON_UNAVAILABLE:
                YesNoDialog dbSoonUnavailable = new YesNoDialog();
                dbSoonUnavailable.setActivity(mActivity);
                dbSoonUnavailable.setCancelable(false);
                dbSoonUnavailable.setText(mActivity.getString(R.string.db_soon_unavailable));
                // Accepting the update opens the store and then finishes the activity.
                dbSoonUnavailable.setPositiveButton(mActivity.getString(R.string.db_soon_unavailable_button_yes), v -> {
                    redirectToPlayStore();
                    mActivity.finish();
                });
                // Declining finishes the callback and stops the feature so the caller goes on with
                // the current build.
                dbSoonUnavailable.setNegativeButton(mActivity.getString(R.string.db_soon_unavailable_button_no), v -> {
                    if (mCallback != null) {
                        mCallback.finish();
                        stop();
                    }
                });
                PopUpManager.getInstance(mActivity).show(dbSoonUnavailable, "popup_soon_unavailable");
                break;
            case UNDEFINED:
                OkDialog dbUndefined = new OkDialog();
                dbUndefined.setActivity(mActivity);
                dbUndefined.setReason(mActivity.getString(R.string.db_undefined));
                dbUndefined.setCancelable(false);
                // The only way out of this non-cancelable dialog closes the activity.
                dbUndefined.setOkButton(mActivity.getString(R.string.dialog_ok), false,
                        v -> mActivity.finish());
                PopUpManager.getInstance(mActivity).show(dbUndefined, "popup_unavailable");
                break;
            default:
                break;
        }
    }
}
