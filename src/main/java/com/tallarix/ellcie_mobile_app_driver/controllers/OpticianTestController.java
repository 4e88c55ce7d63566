/*
 * Runs an optician blink test on connected glasses from a single shared screen controller. It
 * shows a welcome page, asks the glasses to start a test, counts the blinks the optician confirms
 * with an eye button, then stops the test and shows the glasses' own blink count as a pass or fail
 * result. State moves WELCOME_PAGE → TEST_IN_PROGRESS → TEST_RESULTS, and the start, each click,
 * the stop, the stop reason, any error code and the result are written through the optician test
 * database writer. Command replies and glasses events (disconnection, trip status) all lead into
 * stopBlinkAcquisition, which picks how the test ends from its StopReason. Voice messages are
 * suspended while a test runs and resumed when it ends.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.event.IEllcieEventSubscriber;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.event.OpticianTestChangeEvent;
import com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest.RunningOpticianTestPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest.WelcomeOpticianTestPage;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.IOpticianTestDbWriter;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.opticianTest.OpticianTest;
import com.tallarix.ellcie_mobile_app_driver.model.opticianTest.StopReason;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WaitAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.WarningDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.tallarix.ellcie_mobile_app_driver.vocale.VoiceMessageManager;
import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class OpticianTestController extends BaseController implements IEllcieEventSubscriber {
    private static final String TAG = "OpticianTestControll";

    /**
     * Action label written with every optician click through writeOpticianAction, next to the
     * click time.
     */
    private static final String ACTION_CLICK_VALUE = "BlinkDetectedByOptician";

    /**
     * Armed only once the glasses accept a start; if the test is still in progress when it fires,
     * the test stops with TIMEOUT.
     */
    private static final long TIMEOUT_OPTICIAN_TEST = 300000; // ms , 5 min
    /**
     * Wait for a stop reply, given to the result popup's timeout callback; each timeout counts
     * toward COUNTER_STOP_OPTICIAN_MAX before the stop request is sent again.
     */
    private static final long TIMEOUT_STOP_OPTICIAN_TEST = 2000;
    private static final int COUNTER_STOP_OPTICIAN_MAX = 3;

    // Keys of the optician test parameters in the database
    private static String COUNT_OF_BLINKS_TO_DETECT_BY_OPTICIAN_KEYWORD = "countOfBlinksToDetectByOptician";
    /**
     * Read into mCountOfExpectedBlinks; the key above is read into
     * mCountOfBlinksToDetectByOptician.
     */
    private static String COUNT_OF_REQUIRED_BLINKS_KEYWORD = "countOfRequiredBlinks";

    /**
     * Page currently shown; it decides back navigation, whether trip status is forwarded, whether
     * the timeout acts and whether a stop reply is handled.
     */
    private enum State {
        WELCOME_PAGE,
        TEST_IN_PROGRESS,
        TEST_RESULTS
    }

    /**
     * True from an accepted start until any stopBlinkAcquisition; onBackPressed reads it to know
     * whether leaving the test page must also stop the glasses.
     */
    private boolean mBlinkAcquisitionOngoing;
    /**
     * Non-null only while a test runs; stopBlinkAcquisition treats null as no test, so a second
     * stop for the same test writes nothing.
     */
    private OpticianTest mCurrentTest;
    private State mState;

    /**
     * Static, so it is shared and kept across attach and detach; stays 5 until the database config
     * is loaded, and onEyeButtonClicked ends the test once the optician count reaches it.
     */
    private static int mCountOfBlinksToDetectByOptician = 5;
    private IOpticianTestDbWriter mFirebaseDb;

    /**
     * Counts stop-reply timeouts for the current result wait; waitForGlassesResults resets it to
     * 0.
     */
    private int mCounterStopOpticianTest =0;


    /**
     * Blink count handed to each new OpticianTest, 1 until the config gives another value.
     */
    private int mCountOfExpectedBlinks = 1;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread wherever postDelayed is
     * called from, including the start reply callback.
     */
    private Handler mOpticianTestTimeout = new Handler(Looper.getMainLooper());

    private Runnable mOpticianTestTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Nothing to stop once the controller is inactive.
            if (!isAttached())
                return;

            // Only a running test can time out; on the welcome or results page the timer does
            // nothing.
            if(mState.equals(State.TEST_IN_PROGRESS)) {
                stopBlinkAcquisition(StopReason.TIMEOUT, (byte) 0);
            }
        }
    };


    private static OpticianTestController sInstance = null;


    private OpticianTestController(HomeActivity activity) {
        super(activity);
    }


    /**
     * Returns the one shared controller, rebinding it to the newest activity so later dialogs,
     * navigation and system services go through that activity.
     */
    public static OpticianTestController getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new OpticianTestController(activity);
        } else {
            sInstance.mActivity = activity;
        }

        return sInstance;
    }

    @Override
    public void onAttach() {
        Logger.d(TAG, "onAttach()");

        // mFirebaseDb must be set before showWelcomePage, because that call loads the config
        // through it.
        mIsActive = true;
        mBlinkAcquisitionOngoing = false;
        mCurrentTest = null;
        mFirebaseDb = FirebaseDataHelper.getInstance();
        Glasses.getInstance().addSubscriber(this);

        showWelcomePage();

    }

    @Override
    public void onDetach() {
        // Clears every trace of a test and cancels the timer so nothing fires after detach;
        // mActivity is cleared last because the vibrator and voice manager calls above still need
        // it.
        mState = State.WELCOME_PAGE;
        mIsActive = false;
        mFirebaseDb = null;
        mBlinkAcquisitionOngoing = false;
        mCurrentTest = null;
        mOpticianTestTimeout.removeCallbacks(mOpticianTestTimeoutRunnable);

        // Stops a click or test-done vibration that may still be playing.
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null){
            v.cancel();
        }
        VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);
        Glasses.getInstance().removeSubscriber(this);
        mActivity = null;
    }

    @Override
    public boolean isAttached() {
        return mIsActive;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onResume() {

        // Reloads the blink counts from the database each time the screen resumes.
        loadDefaultOpticianTestValues();

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

        // Same clean-up as detach for vibration and subscription, without touching the test state.
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null){
            v.cancel();
        }
        // The glasses outlive the activity: a controller without one must not get their events.
        Glasses.getInstance().removeSubscriber(this);
        mFirebaseDb = null;
        mActivity = null;
        mIsActive = false;
    }

    @Override
    public boolean onBackPressed() {
        // From the welcome page, back goes to the dashboard; from the test or results page it
        // returns to the welcome page, always reporting the key press as unhandled.
        if(mState.equals(State.WELCOME_PAGE)) {
            mActivity.callNextController(DashboardController.getInstance(mActivity));
        }
        else if(mState.equals(State.TEST_IN_PROGRESS)||mState.equals(State.TEST_RESULTS)) {
            // Runs before the stop so the state is already WELCOME_PAGE, which makes mCbStop
            // ignore the glasses' reply to this cancel.
            showWelcomePage();

            if(mBlinkAcquisitionOngoing) {
                stopBlinkAcquisition(StopReason.TEST_CANCELLED_BY_USER, (byte)0);
            }
        }

        return false;
    }

    @Override
    public void onEllcieAppHaveToBeKilled() {

    }

    @Override
    public void onConnectionError(final Intent intent) {

    }

    @Override
    public void onError(final Intent intent) {

    }

    @Override
    public void onGlassesDisconnected() {
        // Ends a running test; with no current test stopBlinkAcquisition only clears the flag and
        // timer.
        stopBlinkAcquisition(StopReason.GLASSES_DISCONNECTED, (byte)0);
    }

    @Override
    public void onDeviceReady(Intent intent) {

    }

    @Override
    public void onSerialNumber(Intent intent) {

    }

    @Override
    public void onFirmwareRevision(Intent intent) {

    }

    @Override
    public void onSilentModeReceived(Intent intent) {

    }

    @Override
    public void onRiskLevel(Intent intent) {

    }

    @Override
    public void onPedometerValueReceived(Intent intent) {

    }

    @Override
    public void onBatteryLevel(Intent intent) {

    }

    @Override
    public void onFindMyPhoneReceived(Intent intent) {

    }

    @Override
    public void onBondState(Intent intent) {

    }

    @Override
    public void onConnectionState(Intent intent) {

    }

    @Override
    public void onBatteryValueInitiated() {

    }

    @Override
    public void onHardwareFault(Intent intent) {

    }

    @Override
    public void onShutdownInitiated(Intent intent) {

    }

    @Override
    public void onRebootInitated(Intent intent) {

    }

    @Override
    public void onSoftwareError(Intent intent) {

    }

    @Override
    public void onBatteryPowerStateReceived(boolean batteryOk) {

    }

    @Override
    public void onBatteryTemperatureReceived(Intent intent) {

    }

    @Override
    public void onAmbientPressure(Intent intent) {

    }

    @Override
    public void onAmbientLightReceived(Intent intent) {

    }

    @Override
    public void onAmbientTemperature(Intent intent) {

    }

    @Override
    public void onAmbientHumidity(Intent intent){  }

    @Override
    public void onTripStatusReceived(Intent intent){

    }

    @Override
    public void onTripStatusChanged(Intent intent){
        // Byte 0 picks the case: 0 means the glasses report an error whose code is byte 1, and 1
        // is forwarded to TripController only when no test page is showing. For example {0, 5}
        // stops the test as ERROR with code 5.
        byte[] tripStatus = intent.getByteArrayExtra("VALUE");
        Logger.d(TAG, "onTripStatusChanged:  "+ Converters.getHexValue(tripStatus));

        // Both cases read byte 1 or pass two bytes on, so shorter or missing payloads are dropped.
        if(tripStatus == null || tripStatus.length < 2)
            return;

        if(tripStatus[0] == 0){
            byte errorCode = tripStatus[1];
            stopBlinkAcquisition(StopReason.ERROR, errorCode);
        }else if( tripStatus[0] == 1 && (mState.equals(State.WELCOME_PAGE)||mState.equals(State.TEST_RESULTS))) {
            TripController.onTripStatusChanged(mActivity, tripStatus);
        }
    }

    @Override
    public void onWarning(Intent intent){

    }

    @Override
    public void onOtaFirebase(Intent intent){

    }

    @Override
    public void onGlassesReadyForUser() {
        // Dismisses by the shared popup tag, which the error and timeout dialogs also use, so
        // those dialogs close too when the glasses become ready again.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_GLASSES_DISCONNECTED_OPTICIAN_TEST");
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Needs a running test, since it uses mCurrentTest directly. Each click is counted and logged
     * with its time; with the default threshold of 5, clicks one to four give a short buzz and the
     * fifth plays the done pattern and stops with TEST_DONE.
     */
    public void onEyeButtonClicked() {

        mCurrentTest.addOneBlinkDetectedByOptician();
        mFirebaseDb.writeOpticianAction(mCurrentTest.getUserId(), mCurrentTest.getSerialNumber(), mCurrentTest.getTimestampId(), String.valueOf(System.currentTimeMillis()), ACTION_CLICK_VALUE);

        if(mCurrentTest.getNbBlinksDetectedByOptician() >= mCountOfBlinksToDetectByOptician) {
            vibrateTestDone();
            stopBlinkAcquisition(StopReason.TEST_DONE, (byte)0);
        }
        else {
            vibrateOnClick();
        }
    }

    /**
     * A 50 ms buzz, through VibrationEffect on API 26 and later and the older vibrate(long) below.
     */
    private void vibrateOnClick() {
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if(v== null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            v.vibrate(50);
        }
    }

    /**
     * In both patterns the first value is the delay before vibrating and the rest alternate on and
     * off; -1 in the older call plays the pattern once, and the two branches use different
     * timings.
     */
    private void vibrateTestDone() {
        Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if(v== null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(new long[]{100, 100, 100, 100}, VibrationEffect.DEFAULT_AMPLITUDE));
        }
        else {
            v.vibrate(new long[]{ 100, 200, 100, 200, 100}, -1);
        }
    }

    /**
     * Reloads the config each time, so the next test starts with the latest blink counts.
     */
    private void showWelcomePage() {
        mState = State.WELCOME_PAGE;
        loadDefaultOpticianTestValues();
        mActivity.navigateTo(new WelcomeOpticianTestPage());
    }

    private void showTestPage() {
        mState = State.TEST_IN_PROGRESS;
        mActivity.navigateTo(new RunningOpticianTestPage());
    }

    /**
     * Pass or fail comes from OpticianTest.isTestSuccessful with the glasses' count; the result is
     * written to the database and posted on the EventBus as TEST_RESULT_AVAILABLE with "success"
     * set to the string "true" or "false".
     */
    private void showResults(int nbBlinkDetectedByGlasses) {
        Logger.d(TAG, "showResults()");
        Logger.d(TAG, "nbBlinkDetectedByGlasses : " + nbBlinkDetectedByGlasses);

        mState = State.TEST_RESULTS;

        Map<String, String> testResultCallbackParams = new HashMap<>();
        boolean testStatus = mCurrentTest.isTestSuccessful(nbBlinkDetectedByGlasses);
        if(testStatus) {
            testResultCallbackParams.put("success", Boolean.toString(true));
        }
        else {
            testResultCallbackParams.put("success", Boolean.toString(false));
        }

        mFirebaseDb.writeResultOpticianTest(
                mCurrentTest.getUserId(),
                mCurrentTest.getSerialNumber(),
                mCurrentTest.getTimestampId(),
                mCurrentTest.getNbExpectedBlinks(),
                nbBlinkDetectedByGlasses,
                String.valueOf(testStatus));
        EventBus.getDefault().post(new OpticianTestChangeEvent(OpticianTestChangeEvent.MessageType.TEST_RESULT_AVAILABLE, testResultCallbackParams));
    }

    /**
     * Non-cancelable popup that stays until the start reply dismisses it by its tag.
     */
    private void waitForTestStarted() {

        WaitAlertDialog createProfileAlertDialog = new WaitAlertDialog();

        createProfileAlertDialog.setCancelable(false);

        createProfileAlertDialog.setWaitReason(mActivity.getString(R.string.optician_test_wait_start));
        PopUpManager.getInstance(mActivity).show(createProfileAlertDialog, "POP_UP_TAG_WAIT_START_OPTICIAN_TEST");
    }

    /**
     * Does nothing unless the glasses are ready for the user. Otherwise shows the wait popup and
     * sends the start command with the profile's user id; the reply decides whether a test begins.
     */
    public void startBlinkAcquisition() {
        Logger.d(TAG, "startBlinkAcquisition()");

        if(!Glasses.getInstance().isReadyForUser()){
            return;
        }

        waitForTestStarted();

        String userID = ProfileManager.getInstance(mActivity).getProfile().getIdUser();

        EllcieCommandResponse callback = new EllcieCommandResponse() {
            @Override
            public void onResponseReceived(byte[] response) {

                // A first reply byte of 0 means the glasses accepted the start.
                if(response[0] == 0x00) {
                    Logger.d(TAG, "startBlinkAcquisition : response ok");
                    // Popup changes are posted to the UI thread, since this reply callback does
                    // not run through runOnUiThread itself.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_START_OPTICIAN_TEST");
                        }
                    });
                    // The five-minute limit counts from acceptance, not from the button press.
                    mOpticianTestTimeout.postDelayed(mOpticianTestTimeoutRunnable, TIMEOUT_OPTICIAN_TEST);

                    String userId = ProfileManager.getInstance(mActivity).getProfile().getIdUser();
                    String serialNumber =  Glasses.getInstance().getSerialNumber();
                    // One clock value serves as the test's database key and the streaming id,
                    // which ties the stream to the stored records.
                    String timestampId = String.valueOf(System.currentTimeMillis());

                    Glasses.getInstance().startOpticianStreaming(timestampId);

                    mCurrentTest = new OpticianTest(
                            mCountOfExpectedBlinks,
                            userId,
                            serialNumber,
                            timestampId);

                    mFirebaseDb.writeStartOpticianTestTimestamp(mCurrentTest.getUserId(), mCurrentTest.getSerialNumber(), mCurrentTest.getTimestampId(), Glasses.getInstance().getFirmwareVersion(),timestampId);

                    // From here the back button treats leaving the page as a user cancel.
                    mBlinkAcquisitionOngoing = true;

                    // Voice messages stay silent until one of the stop paths resumes them.
                    VoiceMessageManager.getInstance(mActivity).setIsSuspended(true);

                    showTestPage();
                }
                else {

                    // On refusal only the popup closes and a toast shows; no test is created and
                    // the state stays WELCOME_PAGE.
                    Logger.d(TAG, "startBlinkAcquisition : response != ok");
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_START_OPTICIAN_TEST");
                            Toast.makeText(mActivity, R.string.optician_test_start_error, Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        };

        Glasses.getInstance().startOpticianTest(userID, callback);
    }

    /**
     * Shows a non-cancelable popup whose timeout callback fires after TIMEOUT_STOP_OPTICIAN_TEST
     * and either resends the stop or gives up.
     */
    private void waitForGlassesResults() {
        Logger.d(TAG, "waitForGlassesResults()");
        mCounterStopOpticianTest = 0;
        WaitAlertDialog createProfileAlertDialog = new WaitAlertDialog();

        createProfileAlertDialog.setCancelable(false);

        createProfileAlertDialog.setWaitReason(mActivity.getString(R.string.optician_test_result));
        PopUpManager.getInstance(mActivity).show(createProfileAlertDialog, "POP_UP_TAG_WAIT_STOP_OPTICIAN_TEST", new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean isSucces) {
                Logger.d(TAG, "waitForGlassesResults: popup timeout: mCounterStopOpticianTest");
                mCounterStopOpticianTest++;

                // Trace: timeouts one to three raise the counter to 1, 2 and 3 and each resends
                // the stop; the fourth makes it 4, which is greater than 3, so the wait is
                // abandoned.
                if(mCounterStopOpticianTest > COUNTER_STOP_OPTICIAN_MAX)
                {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.d(TAG, "waitForGlassesResults(), timeout reached 3times");
                            mCounterStopOpticianTest = 0;
                            PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_STOP_OPTICIAN_TEST");
                            // Abandoning the wait drops the test without results, resumes voice
                            // and returns to the welcome page.
                            mCurrentTest = null;
                            VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);
                            showWelcomePage();
                        }
                    });

                }
                else {

                    Logger.d(TAG, "waitForGlassesResults() timeout, retry stopping optician test");
                    Glasses.getInstance().stopOpticianTest(mCbStop);
                }
            }
        }, TIMEOUT_STOP_OPTICIAN_TEST, true);
    }

    /**
     * Common end for every way a test stops. The flag and timer are cleared before the null check,
     * so even a stop with no current test leaves no timeout pending.
     */
    public void stopBlinkAcquisition(StopReason stopReason, byte errorCode) {

        Logger.d(TAG, "stopBlinkAcquisition(), stop reason : "+stopReason.getStopReason() + ", reason code : "+errorCode);
        mBlinkAcquisitionOngoing = false;
        mOpticianTestTimeout.removeCallbacks(mOpticianTestTimeoutRunnable);

        // A missing test means it already ended or never started, so a later disconnect, error or
        // timeout writes nothing more.
        if(mCurrentTest == null){
            Logger.d(TAG, "No test ongoing, return");
            return;
        }

        // Stop time and reason name are written for every reason before the branch, while
        // mCurrentTest still holds the ids.
        mFirebaseDb.writeStopOpticianTestTimestamp(mCurrentTest.getUserId(), mCurrentTest.getSerialNumber(), mCurrentTest.getTimestampId(), String.valueOf(System.currentTimeMillis()));
        mFirebaseDb.writeStopReasonOpticianTest(mCurrentTest.getUserId(), mCurrentTest.getSerialNumber(), mCurrentTest.getTimestampId(),stopReason.name());
        

        switch (stopReason){

            case TEST_DONE:
                Logger.d(TAG, "Test done");
                EventBus.getDefault().post(new OpticianTestChangeEvent(OpticianTestChangeEvent.MessageType.ANALYSE_RUNNING,null));
                // The result popup is shown before the stop command goes out. mCurrentTest is kept
                // and the state stays TEST_IN_PROGRESS, so mCbStop can read the count and call
                // showResults.
                waitForGlassesResults();
                Glasses.getInstance().stopOpticianTest(mCbStop);
                break;
            case TEST_CANCELLED_BY_USER:
                Logger.d(TAG, "Test cancelled by user");
                showWelcomePage();
                Glasses.getInstance().stopOpticianTest(mCbStop);
                // mCbStop drops the reply of a cancelled test, so the test ends here.
                mCurrentTest = null;
                VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);
                break;
            case GLASSES_DISCONNECTED:
                // No stop command is sent here; the test is dropped and the reconnect dialog
                // shown.
                Logger.d(TAG, "glasses disconnected");

                final WarningDialog glassesDisconnectedDialog = new WarningDialog();
                glassesDisconnectedDialog.setActivity(mActivity);
                glassesDisconnectedDialog.setTitle(mActivity.getString(R.string.glasses_disconnected_message));
                glassesDisconnectedDialog.setDescription(mActivity.getString(R.string.please_reconnect_glasses_message));

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PopUpManager.getInstance(mActivity).show(glassesDisconnectedDialog,"POP_UP_TAG_GLASSES_DISCONNECTED_OPTICIAN_TEST");
                    }
                });

                mCurrentTest = null;
                VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);
                showWelcomePage();

                break;
            case ERROR:
                Logger.d(TAG, "stopBlinkAcquisition: error happened");
                // No stop command is sent here either; the glasses' error code is stored and the
                // test dropped.
                final WarningDialog errorDialog = new WarningDialog();
                errorDialog.setActivity(mActivity);
                errorDialog.setTitle(mActivity.getString(R.string.oups));
                errorDialog.setDescription(mActivity.getString(R.string.oups_optician_test_description_message));

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PopUpManager.getInstance(mActivity).show(errorDialog,"POP_UP_TAG_GLASSES_DISCONNECTED_OPTICIAN_TEST");
                    }
                });


                // Must run before mCurrentTest is cleared, because it needs the test's ids; the
                // single code byte is stored in hex form.
                mFirebaseDb.writeErrorCodeOpticianTest(mCurrentTest.getUserId(), mCurrentTest.getSerialNumber(), mCurrentTest.getTimestampId(),Converters.getHexValueForDb(new byte[] {errorCode}));
                mCurrentTest = null;
                VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);

                showWelcomePage();

                break;
            case TIMEOUT:

                // The stop uses its own callback that only resumes voice, not mCbStop, so no
                // result is read or shown for a timed-out test.
                final WarningDialog timeoutErrorDialog = new WarningDialog();
                timeoutErrorDialog.setActivity(mActivity);
                timeoutErrorDialog.setTitle(mActivity.getString(R.string.oups));
                timeoutErrorDialog.setDescription(mActivity.getString(R.string.user_blink_doesnt_blink_enough));

                EllcieCommandResponse cb = new EllcieCommandResponse() {
                    @Override
                    public void onResponseReceived(byte[] response) {
                        VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);
                    }
                };

                Glasses.getInstance().stopOpticianTest(cb);

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PopUpManager.getInstance(mActivity).show(timeoutErrorDialog,"POP_UP_TAG_GLASSES_DISCONNECTED_OPTICIAN_TEST");
                    }
                });


                mCurrentTest = null;
                showWelcomePage();

                Logger.d(TAG, "stopBlinkAcquisition: timeout");

                break;

        }

    }

    /**
     * Reply handler shared by the done stop, its retries and the cancel stop. It always closes the
     * result popup, but handles the reply only while the state is still TEST_IN_PROGRESS, which is
     * true only on the done path.
     */
    private EllcieCommandResponse mCbStop = new EllcieCommandResponse() {
        @Override
        public void onResponseReceived(byte[] response) {
            Logger.d(TAG, "stop optician test cb : "+Converters.getHexValue(response));
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PopUpManager.getInstance(mActivity).dismiss("POP_UP_TAG_WAIT_STOP_OPTICIAN_TEST");
                }
            });

            if(!mState.equals(State.TEST_IN_PROGRESS))
                return;

            // Byte 0 equal to 0 is success; byte 1 is read unsigned, so 0xFA gives 250 blinks
            // rather than -6. A one-byte success reply shows no result.
            if(response[0] == 0x00) {
                int nbBlinkDetectedByGlasses = -1;
                Logger.d(TAG, "stop optician test cb, OK ");

                if(response.length >= 2){
                    nbBlinkDetectedByGlasses = response[1] & 0xFF;
                    showResults(nbBlinkDetectedByGlasses);
                }
            } else if(response[0] == (byte) 0xFF){
                // A 0xFF reply is only logged; the test is still dropped below.
                Logger.d(TAG, "stop optician test cb, KO");
            }

            // The done path ends here: the test is cleared and voice messages resume whatever the
            // reply said.
            mCurrentTest = null;
            VoiceMessageManager.getInstance(mActivity).setIsSuspended(false);

        }
    };

    /**
     * Read by the test pages to show how many blinks the optician must confirm.
     */
    public int getCountOfBlinksToDetectByOptician() {
        return mCountOfBlinksToDetectByOptician;
    }

    /**
     * Fetches the test parameters asynchronously. A snapshot with no value keeps the current
     * counts, and each key that is present replaces its count; its value is turned to text and
     * parsed, so a stored 7 becomes "7" and then 7.
     */
    private void loadDefaultOpticianTestValues() {

        Logger.d(TAG, "loadDefaultOpticianTestValues()");
        mFirebaseDb.getOpticianTestParameters(
            new EllcieCallbackGetGeneric<DataSnapshot>() {
                @Override
                public void done(DataSnapshot defaultConfigData) {
                    Logger.d(TAG, "loadDefaultOpticianTestValues: default config: "+defaultConfigData.toString());
                    if(defaultConfigData.getValue() == null){
                        Logger.e(TAG, "loadDefaultOpticianTestValues: Impossible to retrieve default values for optician test");
                        return;
                    }

                    if(defaultConfigData.hasChild(COUNT_OF_REQUIRED_BLINKS_KEYWORD)){
                        mCountOfExpectedBlinks =  Integer.valueOf(defaultConfigData.child(COUNT_OF_REQUIRED_BLINKS_KEYWORD).getValue().toString());
                        Logger.d(TAG, "loadDefaultOpticianTestValues: count of expected blinks: "+mCountOfExpectedBlinks);
                    }


                    if(defaultConfigData.hasChild(COUNT_OF_BLINKS_TO_DETECT_BY_OPTICIAN_KEYWORD)) {
                        Logger.d(TAG, "loadDefaultOpticianTestValues: count of blinks to detect by optician: " + mCountOfExpectedBlinks);
                        mCountOfBlinksToDetectByOptician = Integer.valueOf(defaultConfigData.child(COUNT_OF_BLINKS_TO_DETECT_BY_OPTICIAN_KEYWORD).getValue().toString());
                    }

                }
        });
    }
}
