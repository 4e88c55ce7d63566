/*
 * Shows the app's dialogs one at a time. show() wraps each dialog in a RequestPopup and queues it,
 * and showNextPopup() moves the head of the queue into mCurrentPopup and adds it through the
 * activity's fragment manager. A popup only appears or goes away while the app is in the
 * foreground; otherwise RequestPopup records the pending show or dismiss, and onResume() replays
 * it. Dismissing the current popup, reset() or forceShowNextDialog() marks it destroyed, which
 * lets showNextPopup() replace it. An optional callback gets true after a timeout, once or
 * repeatedly, until the popup is destroyed.
 */
package com.tallarix.ellcie_mobile_app_driver;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.model.ILifeAppCycleListener;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows one dialog at a time and queues the rest. The popup on screen is held in mCurrentPopup and
 * is no longer in mPendingRequests, so the queue holds only popups still waiting.
 */
public class PopUpManager implements ILifeAppCycleListener {
    private static final String TAG = "PopUpManager";
    private static final String TAG_REQUEST = "RequestPopup";

    public static final String POP_UP_TAG_LOGIN = "popup_registration";
    public static final String POP_UP_TAG_REGISTRATION = "popup_registration";
    public static final String POP_UP_TAG_ASK_FEEDBACK = "popup_ask_feedback";
    public static final String POP_UP_TAG_NETWORK_REQUIRED = "popup_network_required";
    public static final String POP_UP_TAG_GPS_REQUIRED = "popup_gps_required";
    public static final String POP_UP_TAG_WAIT_CONNECTION = "popup_wait_connection";
    public static final String POP_UP_TAG_REBOOT = "popup_reboot";
    public static final String POP_UP_TAG_REMIND_EMAIL = "popup_remind_email";
    public static final String POP_UP_TAG_REQUIRED_PERMISSION = "popup_required_permission";
    public static final String POP_UP_TAG_ASK_OTA = "popup_ask_ota";
    public static final String POP_UP_TAG_UNPLUG_BATTERY = "popup_unplug_battery";
    public static final String POP_UP_TAG_OTA_FAIL = "popup_ota_fail";
    public static final String POP_UP_TAG_OTA_IN_PROGRESS = "popup_ota_in_progress";
    public static final String POP_UP_TAG_SELECT_ITEMS = "popup_select_item";
    public static final String POP_UP_TAG_LOW_BATTERY_TRIP = "popup_low_battery_trip";
    public static final String POP_UP_TAG_UNAVAILABLE = "popup_unavailable";
    public static final String POP_UP_TAG_YES_NO_SHUTDOWN = "popup_yes_no_shutdown";
    public static final String POP_UP_TAG_SOON_UNAVAILABLE = "popup_soon_unavailable";
    public static final String POP_UP_TAG_BIRTHDATE = "popup_birthdate";
    public static final String POP_UP_TAG_OWNER_USER_ASK = "popup_owner_user_ask";
    public static final String POP_UP_TAG_CONFIRM_CHANGE_GLASSES = "popup_confirm_change_glasses";
    public static final String POP_UP_TAG_CONFIRM_OWNER_USER_ASK = "popup_confirm_owner_user_ask";
    public static final String POP_UP_TAG_CONFIRM_CALL_EUROPE_ASSISTANCE = "popup_call_europe_assistance";
    public static final String POP_UP_TAG_WAIT_TRIP_START = "POP_UP_TAG_WAIT_TRIP_START";
    public static final String POP_UP_TAG_CONTINUE_TRIP = "POP_UP_TAG_CONTINUE_TRIP";
    public static final String POP_UP_TAG_WAIT_TRIP_DETAILS = "POP_UP_TAG_WAIT_TRIP_DETAILS";
    public static final String POP_UP_TAG_MASCOT_END_TRIP = "popup_mascot_end_trip";
    public static final String POP_UP_TAG_WAIT_TRIP_STOP = "POP_UP_TAG_WAIT_TRIP_STOP";
    public static final String POP_UP_TAG_WAIT_START_OPTICIAN_TEST = "POP_UP_TAG_WAIT_START_OPTICIAN_TEST";
    public static final String POP_UP_TAG_WARNING_OPTICIAN_TEST = "POP_UP_TAG_GLASSES_DISCONNECTED_OPTICIAN_TEST";
    public static final String POP_UP_TAG_WAIT_STOP_OPTICIAN_TEST = "POP_UP_TAG_WAIT_STOP_OPTICIAN_TEST";

    //singleton
    private static PopUpManager sInstance = null;
    private AppCompatActivity mActivity;
    private RequestPopup mCurrentPopup;

    //request
    private ConcurrentLinkedQueue<RequestPopup> mPendingRequests = new ConcurrentLinkedQueue<>();

    /**
     * Only the activity given on the first call is kept; later arguments are ignored until
     * onDestroy() clears sInstance, after which the next call builds a manager around the new
     * activity.
     */
    public static PopUpManager getInstance(AppCompatActivity activity) {
        if (sInstance == null) {
            sInstance = new PopUpManager(activity);
        }
        return sInstance;
    }

    private PopUpManager(AppCompatActivity activity) {
        mActivity = activity;
        mCurrentPopup = null;
    }

    public void show(@NonNull DialogFragment dialog, @NonNull String tag) {
        // No callback and a timeout of -1, so RequestPopup.show() never starts a timer for this
        // dialog.
        show(dialog, tag, null, -1, false);
    }

    public void show(@NonNull DialogFragment dialog, @NonNull String tag, @Nullable EllcieCallbackGetBoolean callback, long timeOut, boolean isHandlerRetriggerable) {
        Logger.d(TAG, "show()");
        Logger.d(TAG, "show: size map" + mPendingRequests.size());

        // A request whose tag matches the popup currently held is dropped, so asking again for a
        // dialog already on screen neither duplicates nor replaces it.
        if (mCurrentPopup != null && mCurrentPopup.mTag.equals(tag)) {
            return;
        }

        // Removing an earlier waiting request with the same tag keeps at most one pending request
        // per tag, and the new one goes to the back: queue [A, B] plus a new A becomes [B, A].
        removeOldSameRequest(tag);
        mPendingRequests.offer(new RequestPopup(tag, dialog, callback, timeOut, isHandlerRetriggerable));
        // Size 1 means the queue was empty before this offer. If a live popup is on screen,
        // showNextPopup() leaves it and the new request waits; otherwise the request is polled and
        // shown at once.
        if (mPendingRequests.size() == 1) {
            showNextPopup();
        }
    }

    private void removeOldSameRequest(String tag) {
        // Stops after the first match, which is enough because show() never lets two pending
        // requests share a tag.
        for (RequestPopup requestPopup : mPendingRequests) {
            if (requestPopup.mTag.equals(tag)) {
                mPendingRequests.remove(requestPopup);
                return;
            }
        }
    }

    public void dismiss(String tag) {
        Logger.d(TAG, "dismiss()");
        Logger.d(TAG, "dismiss: tag received: " + tag);
        Logger.d(TAG, "dismiss: size map: " + mPendingRequests.size());
        Logger.d(TAG, "dismiss: mCurrentPopup is null ?: " + (mCurrentPopup == null));

        //if the current displayed popup is the good one, we dismiss it
        if (null == mCurrentPopup) {
            Logger.d(TAG, "dismiss: null");
        } else if (mCurrentPopup.mTag.equals(tag)) {
            Logger.d(TAG, "dismiss: of the current");
            // In the background this only sets mDismissRequested, so the popup is not destroyed
            // and the following showNextPopup() keeps it; onResume() later finishes the dismissal
            // and advances the queue.
            mCurrentPopup.dismiss();
            showNextPopup();
            return;
        }

        //else we look in the request queue for its index / if found => remove it
        Iterator<RequestPopup> iterator = mPendingRequests.iterator();
        // Reached when there is no current popup or its tag differs; only the first waiting
        // request with this tag is removed, and an unknown tag changes nothing.
        while (iterator.hasNext()) {
            if (iterator.next().mTag.equals(tag)) {
                Logger.d(TAG, "dismiss: remove a non current request");

                iterator.remove();
                return;
            }
        }
    }

    private void showNextPopup() {
        Logger.d(TAG, "showNextPopup()");

        // Four cases: nothing held and nothing queued does nothing; nothing held promotes the
        // queue head; a held popup that is destroyed is replaced by the next request or cleared; a
        // held popup still alive is kept and the queue waits.
        if (mCurrentPopup == null && mPendingRequests.size() == 0) {
            Logger.d(TAG, "showNextPopup: A1");
            Logger.d(TAG, "showNextPopup: no current popup and no popup in queue");
        } else if (mCurrentPopup == null && mPendingRequests.size() > 0) {
            Logger.d(TAG, "showNextPopup: A2");
            Logger.d(TAG, "showNextPopup: no current popup running");
            mCurrentPopup = mPendingRequests.poll();
            // If the app is in the background, RequestPopup.show() displays nothing and mDisplayed
            // stays false, so onResume() shows it later.
            mCurrentPopup.show();
        } else if (mCurrentPopup.mDestroyed) {
            if (mPendingRequests.size() == 0) {
                Logger.d(TAG, "showNextPopup: no popup to display");
                mCurrentPopup = null;
            } else {
                Logger.d(TAG, "showNextPopup: show next popup");
                mCurrentPopup = mPendingRequests.poll();
                mCurrentPopup.show();
            }
        } else {
            Logger.d(TAG, "showNextPopup: A3");
            Logger.d(TAG, "showNextPopup: A3: currentPopup is: " + mCurrentPopup.mTag + " , do nothing");
        }
    }


    public void reset() {
        // The queue is cleared first so no waiting request can be promoted; the current popup
        // stays referenced but marked destroyed, and its timer no longer calls back because the
        // runnable checks mDestroyed.
        mPendingRequests.clear();

        if (mCurrentPopup != null) {
            Logger.d(TAG, "reset: current popup " + mCurrentPopup.mTag);
            mCurrentPopup.dismiss();
            // Set here because in the background dismiss() only records mDismissRequested and
            // would leave the popup counted as alive.
            mCurrentPopup.mDestroyed = true;
        }

        Logger.d(TAG, "reset: size of queue: " + mPendingRequests.size());
    }

    public void forceShowNextDialog() {
        Logger.d(TAG, "forceShowNextDialog()");
        //popup exist, destroy it, if exist
        if (mCurrentPopup != null) {
            mCurrentPopup.dismiss();
            // Marking it destroyed even when dismiss() only deferred makes the following
            // showNextPopup() take the destroyed branch: the next request is shown or
            // mCurrentPopup becomes null.
            mCurrentPopup.mDestroyed = true;
        }

        showNextPopup();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onStateAppChanged: appInForeground");

        // Replays work put off while the app was in the background: queued requests that never got
        // to start, a dismissal recorded in mDismissRequested, or a polled popup whose show() was
        // skipped so mDisplayed is still false.
        if (mCurrentPopup == null && mPendingRequests.size() > 0) {
            Logger.d(TAG, "onStateAppChanged: current popup is null & map size > 0");
            showNextPopup();
        } else if (mCurrentPopup == null && mPendingRequests.size() == 0) {
            return;
        } else if (mCurrentPopup.mDismissRequested) {
            Logger.d(TAG, "onStateAppChanged: dismiss requested");
            // Now in the foreground, dismiss() cancels the timer and marks the popup destroyed, so
            // showNextPopup() can move on to the next request.
            mCurrentPopup.dismiss();
            showNextPopup();
        } else if (!mCurrentPopup.mDisplayed) {
            Logger.d(TAG, "onStateAppChanged: display requested");
            mCurrentPopup.show();
        }

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        // After reset() the current popup is only marked destroyed; clearing the reference and
        // sInstance lets the next getInstance() build a new manager bound to a new activity.
        reset();

        mCurrentPopup = null;
        sInstance = null;
    }

    //private class
    private class RequestPopup {
        private DialogFragment mDialogFragment;
        private String mTag;
        private EllcieCallbackGetBoolean mCallback;
        private Handler mHandler;
        private Runnable mCurrentRunnable;
        /**
         * Set once the popup is dismissed in the foreground or forced out; it stops the timer from
         * calling back or rescheduling and lets showNextPopup() replace this popup.
         */
        private boolean mDestroyed = false;
        /**
         * True once the fragment has been added; keeps the same DialogFragment from being added
         * twice when show() runs again from onResume().
         */
        private boolean mDisplayed = false;
        /**
         * Records a dismiss asked for while the app was in the background, for onResume() to carry
         * out.
         */
        private boolean mDismissRequested = false;
        /**
         * Delay in milliseconds before the callback fires, and between repeats when
         * mIsHandlerRetriggerable is true; only used when a callback was given.
         */
        private long mTimeout;
        private boolean mIsHandlerRetriggerable;


        public RequestPopup(@NonNull String tag, @NonNull DialogFragment dialog, @Nullable EllcieCallbackGetBoolean callback, long timeOut, boolean isHandlerRetriggerable) {
            Logger.d(TAG, "RequestPopup: constructor");
            mDisplayed = false;
            mTag = tag;
            mCallback = callback;
            mDialogFragment = dialog;
            mTimeout = timeOut;
            mIsHandlerRetriggerable = isHandlerRetriggerable;
        }

        public void show() {
            Logger.d(TAG_REQUEST, "show()");

            //if app is in foreground, we display the popup and begin the handler for the queue
            if (ApplicationEllcie.appInForeground() && !mDisplayed) {
                Logger.d(TAG_REQUEST, "show: app is in foreground");
                // commitAllowingStateLoss() lets the transaction go through even after the
                // activity has saved its state, where a plain commit() would throw.
                mDisplayed = true;
                //show
                mActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .add(mDialogFragment, mTag)
                        .commitAllowingStateLoss();

                //we handle callback
                if (mCallback != null) {
                    Logger.d(TAG_REQUEST, "show: callback not null, creation of an handler");
                    // The timer runs on the main looper, so the callback fires on the UI thread.
                    // With timeOut 5000 and isHandlerRetriggerable false, done(true) is called
                    // once after 5 s; with true, it is called every 5 s until the popup is
                    // destroyed.
                    mHandler = new Handler(Looper.getMainLooper());
                    mCurrentRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG_REQUEST, "show: run for tag: " + mTag);
                            //call callback
                            if (!mDestroyed) {
                                mCallback.done(true);
                            }

                            //if popup are not destroyed yet and is retriggerable
                            if (!mDestroyed && mIsHandlerRetriggerable) {
                                Logger.d(TAG_REQUEST, "show: run: not destroy && retriggerable");

                                //create a new handler and insert it a new runnable timeout
                                mHandler = new Handler(Looper.getMainLooper());
                                // this is the same object as mCurrentRunnable, and mHandler now
                                // holds the handler it is posted on, so dismiss() can still cancel
                                // the repeat.
                                mHandler.postDelayed(this, mTimeout);
                            }
                        }
                    };
                    mHandler.postDelayed(mCurrentRunnable, mTimeout);
                }
            }
        }

        public void dismiss() {
            Logger.d(TAG_REQUEST, "dismiss()");
            // The fragment is touched only in the foreground; otherwise the request is kept in
            // mDismissRequested and the popup stays alive until onResume().
            if (ApplicationEllcie.appInForeground()) {
                if (mHandler != null) {
                    Logger.d(TAG_REQUEST, "dismiss: mHandler not null");
                    try {
                        mHandler.removeCallbacks(mCurrentRunnable);
                    } catch (RuntimeException e) {
                        Logger.e(TAG_REQUEST, "dismiss: " + e.getMessage());
                    }
                }

                // Skipped for a popup whose show() never added the fragment or that is already
                // destroyed, so the fragment is dismissed at most once.
                if (mDisplayed && !mDestroyed) {
                    mDialogFragment.dismiss();
                }
                mDestroyed = true;
            } else {
                mDismissRequested = true;
            }
        }
    }
}
