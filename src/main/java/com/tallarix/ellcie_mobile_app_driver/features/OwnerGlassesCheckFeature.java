/*
 * Checks whether the signed-in user owns the connected glasses and, if not, offers to register
 * them as owner. action() first checks that the feature is started, that the required information
 * is present and that no check is already running. It then calls currentUserIsOwner, which reads
 * the serial number from Glasses and the user id from ProfileManager and asks FirebaseDataHelper
 * for the owner registered for that serial. A NOT_OWNER answer opens two chained yes/no dialogs,
 * and only two "yes" answers push the user id as owner. mBusy is set when action() starts and
 * cleared on each branch that ends the flow, so action() calls made meanwhile are ignored.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class OwnerGlassesCheckFeature extends Feature {

    //------------------------------------------------------------------------------------------
    // Private Members
    //------------------------------------------------------------------------------------------

    private static final String TAG = "OwnerGlassesCheckFeatur";

    /**
     * Single shared instance, created lazily by getInstance and cleared in onDestroy.
     */
    private static OwnerGlassesCheckFeature sInstance;
    /**
     * True from the moment action() claims the check until the owner check or its dialogs finish;
     * it stays true while either dialog is on screen.
     */
    private AtomicBoolean mBusy = new AtomicBoolean(false);


    //------------------------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------------------------


    public static OwnerGlassesCheckFeature getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new OwnerGlassesCheckFeature();
        }
        // The activity is replaced on every call, so later dialogs and profile lookups use
        // whichever activity was passed last.
        sInstance.mActivity = activity;
        return sInstance;
    }

    private OwnerGlassesCheckFeature() {
        // Nothing
    }

    //------------------------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------------------------


    public boolean requiredInformationsAreAvailable() {
        // Returns true only when both the glasses serial number and the profile user id are
        // non-empty strings, the two keys needed for the Firebase lookup.
        Logger.d(TAG, "requiredInformationsAreAvailable()");
        // check if glasses are available
        String serialNumber = Glasses.getInstance().getSerialNumber();
        if (serialNumber.equals("")) {
            return false;
        }
        // check if the user id is available
        String uid = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
        if (uid.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * The result arrives through cbResult, synchronously with OWNER_INFO_NOT_AVAILABLE when the
     * required information is missing, otherwise later from one of the three Firebase callbacks
     * below.
     */
    public void currentUserIsOwner(final EllcieCallbackGetGeneric<OwnerStatus> cbResult) {
        Logger.d(TAG, "currentUserIsOwner()");
        // check if glasses informations are available
        if (!requiredInformationsAreAvailable()) {
            Logger.d(TAG, "currentUserIsOwner: informations not available to sent a request to firebase");
            cbResult.done(OwnerStatus.OWNER_INFO_NOT_AVAILABLE);
            return;
        }
        // Both values are captured as finals so the anonymous callbacks can compare against them
        // when Firebase answers.
        final String uid = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
        final String serialNumber = Glasses.getInstance().getSerialNumber();
        EllcieCallbackGetString getOwnerId = new EllcieCallbackGetString() {
            @Override
            public void done(String ownerId) {
                // Plain string comparison: with uid "abc", an ownerId of "abc" gives IS_OWNER,
                // while any other value, including null, gives NOT_OWNER.
                if (uid.equals(ownerId)) {
                    Logger.d(TAG, "currentUserIsOwner: uid received: is owner");
                    cbResult.done(OwnerStatus.IS_OWNER);
                } else {
                    Logger.d(TAG, "currentUserIsOwner: uid received: not owner");
                    cbResult.done(OwnerStatus.NOT_OWNER);
                }
            }
        };
        // This path reports NOT_OWNER rather than OWNER_INFO_NOT_AVAILABLE, so action() goes on to
        // ask the user to become owner; the boolean argument is ignored.
        EllcieCallbackGetBoolean getInfoNA = new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean value) {
                Logger.d(TAG, "currentUserIsOwner: informations not available to sent a request to firebase");
                cbResult.done(OwnerStatus.NOT_OWNER);
            }
        };
        // A failed request maps to OWNER_INFO_NOT_AVAILABLE, which makes action() release the busy
        // flag without showing any dialog.
        EllcieCallbackGetBoolean cbFail = new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean value) {
                Logger.d(TAG, "currentUserIsOwner: FAIL");
                cbResult.done(OwnerStatus.OWNER_INFO_NOT_AVAILABLE);
            }
        };
        // if informations are available, sent a request to firebase
        FirebaseDataHelper.getInstance().findOwnerBySerialNumber(serialNumber, getOwnerId, getInfoNA, cbFail);
    }

    public void action() {
        Logger.d(TAG, "action()");
        // check if feature is started
        if (!isStarted()) {
            Logger.d(TAG, "action: not started");
            return;
        }
        // check if informations are available
        if (!requiredInformationsAreAvailable()) {
            Logger.d(TAG, "action: abort");
            return;
        }
        // check if feature is busy
        if (!mBusy.compareAndSet(false, true)) {
            Logger.d(TAG, "action: busy");
            return;
        }
        // is current user is owner
        currentUserIsOwner(new EllcieCallbackGetGeneric<OwnerStatus>() {
            @Override
            public void done(OwnerStatus result) {
                switch (result) {
                    case IS_OWNER:
                        // the user is the owner
                        mBusy.set(false);
                        break;
                    case NOT_OWNER:
                        // ask the user to confirm
                        askUserToBeOwner();
                        break;
                    case OWNER_INFO_NOT_AVAILABLE:
                        // nothing to do because informations are not available
                        mBusy.set(false);
                        break;
                    default:
                        break;
                }
            }

        });
    }

    //------------------------------------------------------------------------------------------
    // Inherited methods
    //------------------------------------------------------------------------------------------

    @Override
    protected void onStartFeature() {
        //Do nothing
    }

    @Override
    protected void onStopFeature() {
        //Do nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static instance makes the next getInstance build a fresh object whose busy
        // flag starts false.
        sInstance = null;
    }


    //------------------------------------------------------------------------------------------
    // Private Methods
    //------------------------------------------------------------------------------------------

    private void askUserToBeOwner() {
        // First of two prompts: "yes" leads to a second confirmation instead of writing the owner
        // at once, and "no" ends the flow by clearing the busy flag.
        Logger.d(TAG, "askUserToBeOwner()");
        YesNoDialog dialog = new YesNoDialog();
        dialog.setText(mActivity.getString(R.string.dialog_owner_current_ask));
        dialog.setButtonOrientation(0);
        dialog.setActivity(mActivity);
        // Without cancel, the dialog can only close through a button, and the buttons are where
        // mBusy is released.
        dialog.setCancelable(false);
        dialog.setPositiveButton(mActivity.getString(R.string.yes), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean value) {
                showConfirmUserPopup();
            }
        });
        dialog.setNegativeButton(mActivity.getString(R.string.no), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean value) {
                mBusy.set(false);
            }
        });
        PopUpManager.getInstance(mActivity).show(dialog, "popup_owner_user_ask");
    }

    private void showConfirmUserPopup() {
        // Second prompt, shown only after a first "yes": "yes" writes the owner, and either answer
        // releases the busy flag.
        Logger.d(TAG, "showConfirmUserPopup()");
        YesNoDialog dialog = new YesNoDialog();
        dialog.setText(mActivity.getString(R.string.dialog_owner_confirm_ask));
        dialog.setButtonOrientation(0);
        dialog.setActivity(mActivity);
        dialog.setCancelable(false);
        dialog.setPositiveButton(mActivity.getString(R.string.yes), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean value) {
                // The owner id is pushed before the flag is cleared.
                pushOwnerIdToFirebase();
                mBusy.set(false);
            }
        });
        dialog.setNegativeButton(mActivity.getString(R.string.no), new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean value) {
                mBusy.set(false);
            }
        });
        PopUpManager.getInstance(mActivity).show(dialog, "popup_confirm_owner_user_ask");
    }

    private void pushOwnerIdToFirebase() {
        // Serial number and user id are read again at confirmation time, not taken from the
        // earlier check, so they reflect whatever glasses and profile are current when the user
        // answers.
        Logger.d(TAG, "pushOwnerIdToFirebase()");
        final String serialNumber = Glasses.getInstance().getSerialNumber();
        final String uid = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
        FirebaseDataHelper.getInstance().pushOwnerId(serialNumber, uid);
    }

    //------------------------------------------------------------------------------------------
    // Inner Class
    //------------------------------------------------------------------------------------------
    public enum OwnerStatus {
        /**
         * Result of the owner check, handed to currentUserIsOwner's callback.
         */
        IS_OWNER,
        NOT_OWNER,
        OWNER_INFO_NOT_AVAILABLE
    }


}
