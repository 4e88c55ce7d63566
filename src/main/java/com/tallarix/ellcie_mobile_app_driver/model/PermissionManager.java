/*
 * Checks and requests Android runtime permissions for phone state, contacts, external storage
 * writes, fine location and phone calls, and reports each outcome to callbacks. Each request
 * method stores its callback under that permission's request code in a map, then asks the system.
 * The activity must forward its onRequestPermissionsResult here so the matching callbacks can be
 * answered. The result is read again from the current permission state, and each callback waiting
 * on that code is called once and then removed. When the system says a rationale should be shown,
 * a permission-required popup appears; for location and calls the callbacks wait until it closes,
 * while for phone state and contacts they are answered first.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.PermissionRequiredDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionManager {
    private static PermissionManager sInstance = null;

    private static final String TAG = "PermissionManager";

    /**
     * Pending callbacks keyed by request code; several callers can wait on the same code, and
     * notifyRequester empties a code's list when it answers it.
     */
    private ConcurrentHashMap<Integer, List<EllcieCallbackGetBoolean>> mPermissionsRequestMap =
            new ConcurrentHashMap<>();

    /**
     * Request codes passed to requestPermissions and returned by the system in the result; they
     * also serve as map keys, so each must be distinct.
     */
    private static final int READ_PHONE_STATE_PERMISSION_TAG = 100;
    private static final int CONTACTS_PERMISSION_TAG = 101;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_TAG = 103;
    private static final int GPS_FINE_PERMISSION_TAG = 104;
    private static final int CALL_PHONE_TAG = 105;

    /**
     * Creates the shared instance on first use; the manager keeps no context, so it does not hold
     * on to any activity between calls.
     */
    public static PermissionManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionManager();
        }
        return sInstance;
    }

    private PermissionManager() {

    }

    /**
     * Each check reads the current grant state of one permission and returns true only for
     * PERMISSION_GRANTED.
     */
    public boolean checkPhoneStateAccessPermission(Context context) {
        int ret = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        return (ret == PackageManager.PERMISSION_GRANTED);
    }

    public boolean checkContactAccessPermission(Context context) {
        int ret = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
        return (ret == PackageManager.PERMISSION_GRANTED);
    }

    public boolean checkCallPermission(Context context) {
        int ret = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
        return (ret == PackageManager.PERMISSION_GRANTED);
    }

    public boolean checkGpsAccessPermission(Context context) {
        int ret = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return (ret == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Each request method stores the callback before asking the system, so the result, which
     * arrives later through onRequestPermissionsResult, can find it. Two calls made before an
     * answer queue two callbacks, and the first result for that code answers both.
     */
    public void requestGpsFineAccessPermission(Activity activity, EllcieCallbackGetBoolean ecgb) {
        Logger.d(TAG, "requestGpsFineAccessPermission()");
        addRequest(GPS_FINE_PERMISSION_TAG, ecgb);
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                GPS_FINE_PERMISSION_TAG);
    }

    public void requestPhoneStateAccessPermission(Activity activity, EllcieCallbackGetBoolean ecgb) {
        addRequest(READ_PHONE_STATE_PERMISSION_TAG, ecgb);
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.READ_PHONE_STATE},
                READ_PHONE_STATE_PERMISSION_TAG);
    }

    public void requestContactAccessPermission(Activity activity, EllcieCallbackGetBoolean ecgb) {
        Logger.d(TAG, "requestContactAccessPermission()");
        addRequest(CONTACTS_PERMISSION_TAG, ecgb);
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.READ_CONTACTS},
                CONTACTS_PERMISSION_TAG);
    }

    public void requestWriteStoragePermission(Activity activity, EllcieCallbackGetBoolean ecgb) {
        addRequest(WRITE_EXTERNAL_STORAGE_PERMISSION_TAG, ecgb);
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                WRITE_EXTERNAL_STORAGE_PERMISSION_TAG);
    }

    public void requestCallPermission(Activity activity, EllcieCallbackGetBoolean ecgb) {
        addRequest(CALL_PHONE_TAG, ecgb);
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.CALL_PHONE},
                CALL_PHONE_TAG);
    }

    /**
     * Appends to the list for the code and creates the list on first use; duplicates are not
     * filtered, so the same callback added twice is called twice.
     */
    private void addRequest(int tag, EllcieCallbackGetBoolean ecgb) {
        Logger.d(TAG, "addRequest()");
        if (!this.mPermissionsRequestMap.containsKey(tag)) {
            Logger.d(TAG, "addRequest: key doesnt exist");
            List<EllcieCallbackGetBoolean> newListOfCallbacks = new ArrayList<>();
            newListOfCallbacks.add(ecgb);
            this.mPermissionsRequestMap.put(tag, newListOfCallbacks);
        } else {
            Logger.d(TAG, "addRequest: key already exist");
            this.mPermissionsRequestMap.get(tag).add(ecgb);
        }
    }

    /**
     * Must be called from the activity's own permission-result callback. The outcome is taken from
     * checkSelfPermission at this moment rather than from the permissions or grantResults arrays.
     */
    public final void onRequestPermissionsResult(final HomeActivity activity,
                                                 int requestCode,
                                                 String permissions[],
                                                 int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult()");
        boolean permissionGranted = false;
        final List<EllcieCallbackGetBoolean> requests = mPermissionsRequestMap.get(requestCode);

        // Codes other than the five tags match no case, so nothing is notified and any callbacks
        // stored under them stay queued.
        switch (requestCode) {
            case GPS_FINE_PERMISSION_TAG: {
                Logger.d(TAG, "onRequestPermissionsResult: GPS_FINE_PERMISSION_TAG");
                permissionGranted = checkGpsAccessPermission(activity);
                // On a location denial, if the system wants a rationale, the answer is held back
                // until the popup is dismissed. Otherwise, as after "never ask again", callers are
                // told false at once.
                if (!permissionGranted) {
                    Logger.d(TAG, "onRequestPermissionsResult: GPS_FINE_PERMISSION_TAG: not granted");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        Logger.d(TAG, "onRequestPermissionsResult: shouldShowRequestPermissionRationale");
                        PermissionRequiredDialog dialog = new PermissionRequiredDialog();
                        dialog.setActivity(activity);
                        dialog.setTargetPermission(PermissionRequiredDialog.Permission.GPS);
                        // The lambda needs a final copy of the flag; its value is always false
                        // here, because this branch runs only when the permission was denied.
                        final boolean fPermissionGranted = permissionGranted;
                        // Runs when the popup is destroyed, so callers continue only after the
                        // user has dismissed the explanation.
                        dialog.setCallbackOnDestroy((unused) -> {
                            Logger.d(TAG, "onRequestPermissionsResult: shouldShowRequestPermissionRationale: done");
                            notifyRequester(GPS_FINE_PERMISSION_TAG, fPermissionGranted);
                        });
                        PopUpManager.getInstance(activity).
                                show(dialog, "popup_required_permission");
                    } else {
                        notifyRequester(GPS_FINE_PERMISSION_TAG, permissionGranted);
                    }
                } else {
                    Logger.d(TAG, "onRequestPermissionsResult: GPS_FINE_PERMISSION_TAG: granted");
                    notifyRequester(GPS_FINE_PERMISSION_TAG, permissionGranted);
                }
            } break;

            case READ_PHONE_STATE_PERMISSION_TAG: {
                Logger.d(TAG, "onRequestPermissionsResult: READ_PHONE_STATE_PERMISSION_TAG");
                permissionGranted = checkPhoneStateAccessPermission(activity);
                // Phone-state callers are answered before any popup, so they receive false
                // straight away and the explanation dialog is shown independently of them.
                notifyRequester(READ_PHONE_STATE_PERMISSION_TAG, permissionGranted);
                if (!permissionGranted) {
                    Logger.d(TAG, "onRequestPermissionsResult: READ_PHONE_STATE_PERMISSION_TAG: not granted");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.READ_PHONE_STATE)) {
                        PermissionRequiredDialog dialog = new PermissionRequiredDialog();
                        dialog.setActivity(activity);
                        dialog.setTargetPermission(PermissionRequiredDialog.Permission.PHONE_STATE);
                        PopUpManager.getInstance(activity).show(dialog, "popup_required_permission");
                        Logger.d(TAG, "onRequestPermissionsResult: READ_PHONE_STATE_PERMISSION_TAG: shouldShowRequestPermissionRationale");
                    } else {
                        // Permission denied with box checked "never ask again"
                        Logger.d(TAG, "onRequestPermissionsResult: READ_PHONE_STATE_PERMISSION_TAG: do nothing");
                    }
                } else {
                    Logger.d(TAG, "onRequestPermissionsResult: READ_PHONE_STATE_PERMISSION_TAG: granted");
                }
            } break;

            case CONTACTS_PERMISSION_TAG: {
                Logger.d(TAG, "onRequestPermissionsResult: CONTACTS_PERMISSION_TAG");
                permissionGranted = checkContactAccessPermission(activity);
                // Uses the same order as phone state: callers are answered first, then an optional
                // explanation popup is shown with no callback attached.
                notifyRequester(CONTACTS_PERMISSION_TAG, permissionGranted);
                if (!permissionGranted) {
                    Logger.d(TAG, "onRequestPermissionsResult: CONTACTS_PERMISSION_TAG: not granted");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.READ_CONTACTS)) {
                        Logger.d(TAG, "onRequestPermissionsResult: CONTACTS_PERMISSION_TAG: shouldShowRequestPermissionRationale");
                        PermissionRequiredDialog dialog = new PermissionRequiredDialog();
                        dialog.setActivity(activity);
                        dialog.setTargetPermission(PermissionRequiredDialog.Permission.CONTACTS);
                        PopUpManager.getInstance(activity).show(dialog, "popup_required_permission");
                    } else {
                        // Permission denied with box checked "never ask again"
                        Logger.d(TAG, "onRequestPermissionsResult: CONTACTS_PERMISSION_TAG: do nothing");
                    }
                }
            } break;

            case WRITE_EXTERNAL_STORAGE_PERMISSION_TAG: {
                Logger.d(TAG, "onRequestPermissionsResult: WRITE_EXTERNAL_STORAGE_PERMISSION_TAG");
                // Storage has no rationale handling, so callers simply receive the current grant
                // state.
                permissionGranted = ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                notifyRequester(WRITE_EXTERNAL_STORAGE_PERMISSION_TAG, permissionGranted);
            } break;

            case CALL_PHONE_TAG: {
                Logger.d(TAG, "onRequestPermissionsResult: CALL_PHONE_TAG");
                // Calls follow the location pattern: if a rationale popup is shown, the false
                // answer is deferred until the popup closes.
                permissionGranted = checkCallPermission(activity);
                if (!permissionGranted) {
                    Logger.d(TAG, "onRequestPermissionsResult: CALL_PHONE_TAG: not granted");
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.CALL_PHONE)) {
                        PermissionRequiredDialog dialog = new PermissionRequiredDialog();
                        dialog.setActivity(activity);
                        dialog.setTargetPermission(PermissionRequiredDialog.Permission.CALL);
                        final boolean fPermissionGranted = permissionGranted;
                        dialog.setCallbackOnDestroy((unused) -> {
                            Logger.d(TAG, "onRequestPermissionsResult: shouldShowRequestPermissionRationale: done");
                            notifyRequester(CALL_PHONE_TAG, fPermissionGranted);
                        });
                        PopUpManager.getInstance(activity).
                                show(dialog, "popup_required_permission");

                    } else {
                        notifyRequester(CALL_PHONE_TAG, permissionGranted);
                    }
                } else {
                    Logger.d(TAG, "onRequestPermissionsResult: CALL_PHONE_TAG: granted");
                    notifyRequester(CALL_PHONE_TAG, permissionGranted);
                }
            }

        }
    }

    /**
     * Answers and drops every callback waiting on the tag, while an unknown tag is only logged.
     * Walking from the last index down lets remove(len) run without shifting the elements still to
     * be visited. For example, with three callbacks, indices 2, 1 and 0 are called and removed in
     * turn, leaving an empty list, so the most recently added callback is answered first.
     */
    private void notifyRequester(int tag, boolean isPermissionGranted) {
        Logger.d(TAG, "notifyRequester()");
        if (!mPermissionsRequestMap.containsKey(tag)) {
            Logger.d(TAG, "notifyRequester: request tag doesnt exist: " + tag);
        } else {
            Logger.d(TAG, "notifyRequester: request tag exist: " + tag);
            List<EllcieCallbackGetBoolean> requesters = mPermissionsRequestMap.get(tag);
            int nbRequesters = requesters.size();
            for(int len = nbRequesters - 1; len > -1;len -= 1) {
                Logger.d(TAG, "notifyRequester: nbRequesters: " + nbRequesters);
                requesters.get(len).done(isPermissionGranted);
                requesters.remove(len);
            }
        }
    }
}
