/*
 * Periodically pulls stored event logs from the glasses over BLE. It parses them according to the
 * firmware's record format and forwards them to the app logger, to analytics events and, for the
 * newer format, to a Firebase push. A run begins when startTimer is triggered by the feature start
 * or by one of several glasses events: action claims the mBusy flag and picks a starting sequence
 * number, getLogs sends a request, and each reply comes back through mCbResponse into
 * onLogsReceived. An OK reply advances the sequence number and requests the next pair of records.
 * A final, failed or unknown reply ends the run in actionCompleted, which frees mBusy and
 * schedules the next run on mHandleTimeout. Requests and reply handling are both posted to the
 * main looper with a 100 ms delay, so the polling loop runs on the main thread.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.common.Converters;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.compatibility.GlassesLogFb;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.ArrayUtils;

public class ServiceLoadGlassesLogsFeature extends ServiceFeature implements ILifeServiceCycleListener {

    //
    // CONSTANTS
    //

    private final static String     TAG                         = "ServiceLoadGlassesLo";
    /**
     * Delay before the next run while mGlassesInTrip is true: 30 s.
     */
    private static final long       GLASSES_LOGS_IN_TRIP_TIMER  = 30000;
    /**
     * Delay before the next run outside a trip: 10 × 60 × 1000 = 600 000 ms, i.e. ten minutes.
     */
    private static final long       GLASSES_LOGS_NO_TRIP_TIMER  = 10 * 60 * 1000;
    /**
     * Firmware that Converters.isLowerVersion reports as below this value uses 9-byte ASCII log
     * records (V1); any other version uses 8-byte binary records (V2).
     */
    private final static String     LOG_OFFLINE_V2              = "5.0.0";
    /**
     * Wait applied both before sending each request and before handling each reply.
     */
    private static final int        DELAY_BETWEEN_TWO_GET_LOGS_MS = 100;

    //
    // ATTRIBUTES
    //

    private EllcieCommandResponse   mCbResponse                 =   new EllcieCommandResponse() {
                                                                        @Override
                                                                        public void onResponseReceived(final byte[] response) {
                                                                            // Handling is deferred onto the main looper, so
                                                                            // onLogsReceived, its retries and the next request
                                                                            // run on the main thread 100 ms after the reply
                                                                            // arrives.
                                                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    onLogsReceived(response);
                                                                                }
                                                                            }, DELAY_BETWEEN_TWO_GET_LOGS_MS);
                                                                        }
                                                                    };

    /**
     * Stays null until setFirmwareVersion is called; while it is null, action refuses to start a
     * run because the record format cannot be chosen.
     */
    private String                  mFirmwareVersion            = null;

    /**
     * Sequence number sent with each request; incrementSequenceNumber keeps it between -126
     * ((byte)0x82) and -110 ((byte)0x92).
     */
    private byte                    mSequenceNumber             = -126;
    /**
     * Number of extra requests allowed after a 0xff reply, so one sequence number is sent at most
     * three times.
     */
    private int                     MAX_RETRY                   = 2;
    /**
     * Retries used for the current sequence number; it is cleared at the start of a run and after
     * every handled reply.
     */
    private int                     mNbRetry;
    /**
     * Read only in actionCompleted, to choose between the in-trip and no-trip delays.
     */
    private boolean                 mGlassesInTrip              = false;
    /**
     * Handler carrying the pending scheduled run. stopTimer sets it to null, which stops
     * actionCompleted from rescheduling until startTimer creates a new one.
     */
    private Handler                 mHandleTimeout              = new Handler(Looper.getMainLooper());
    /**
     * True while a run is in progress. compareAndSet in action keeps two runs from overlapping,
     * and getLogs sends nothing once the flag is false.
     */
    private AtomicBoolean           mBusy                       = new AtomicBoolean(false);


    //
    // PUBLIC
    //

    /**
     * Constructor, the BLE service to use is linked.
     *
     * @param service   ELLCIE BLE service used to perform operations.
     */
    public ServiceLoadGlassesLogsFeature(EllcieService service) {
        mService = service;
        mSequenceNumber = -126;
    }

    @Override
    protected void onStartFeature() {
        Logger.d(TAG, "onStartFeature()");
        // Starting the feature triggers an immediate run rather than waiting for the first delay.
        startTimer();
    }

    @Override
    protected void onStopFeature() {
        Logger.d(TAG, "onStopFeature()");
        // Passing stopAction true clears mBusy and drops the handler. A reply still in flight then
        // neither sends another request nor schedules a new run.
        actionCompleted(false, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each of these glasses events restarts the cycle: any scheduled run is cancelled and a new
     * one is posted at once.
     */
    public void onRiskLevel() {
        Logger.d(TAG, "onRiskLevel()");
        startTimer();
    }

    public void onTripStatusReceived() {
        startTimer();
    }

    public void onTripStatusChanged() {
        startTimer();
    }

    public void onSilentModeReceived() {
        startTimer();
    }

    public void onGlassesReadyForUser() {
        startTimer();
    }

    public void setEllcieService(EllcieService service) {
        // Nothing to do
    }

    public void setTripState(boolean tripState) {
        // Takes effect on the delay chosen after the current run ends; it does not reschedule a
        // run that is already pending.
        mGlassesInTrip = tripState;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        // Must be set before action can run; it also selects the V1 or V2 record format each time
        // a reply is parsed.
        mFirmwareVersion = firmwareVersion;
    }

    //
    // PRIVATE
    //

    private boolean action() {
        Logger.d(TAG, "action()");
        Logger.d(TAG, "action: busy ? " + mBusy.get());
        Logger.d(TAG, "action: started ? " + isStarted());
        Logger.d(TAG, "action: FW ? " + mFirmwareVersion);
        Logger.d(TAG, "action: SN ? " + mService.getSerialNumber());

        // The conditions short-circuit, so compareAndSet claims mBusy only once the feature is
        // started and both the firmware version and the serial number are known. If any check
        // fails, actionCompleted still schedules the next attempt with the usual delay, provided
        // the handler exists.
        if (!isStarted() || mFirmwareVersion == null || mService.getSerialNumber() == null || !mBusy.compareAndSet(false, true)) {
            actionCompleted(false, false);
            return false;
        }

        Logger.i(LogEnum.IS006, TAG);
        // The starting sequence number is -126 plus the last decimal digit of the current time in
        // ms, so it falls in -126..-117; for example, a time ending in 7 gives -119.
        mSequenceNumber = (byte)((Byte.decode(String.valueOf(System.currentTimeMillis() % 10)) - 126));

        // The retry count is reset before the first request of the run.
        mNbRetry = 0;
        getLogs();
        return true;
    }

    private void stopTimer() {
        if (mHandleTimeout != null) {
            // Removing all callbacks cancels any scheduled run before the handler is dropped.
            mHandleTimeout.removeCallbacksAndMessages(null);
            mHandleTimeout = null;
        }
    }

    private void startTimer() {
        // Cancelling first ensures that only one scheduled run exists after repeated events.
        stopTimer();
        mHandleTimeout = new Handler(Looper.getMainLooper());
        mHandleTimeout.post(new Runnable() {
            @Override
            public void run() {
                action();
            }
        });
    }

    private void actionCompleted(boolean isSuccess, boolean stopAction) {
        Logger.d(TAG, "actionCompleted()");

        Logger.d(TAG, "actionCompleted: success ? " + isSuccess);

        // mBusy is released before rescheduling so that the next action can claim it.
        mBusy.set(false);
        // The sequence number is advanced on every completion, including failures and stops.
        incrementSequenceNumber();
        if (isSuccess) {
            Logger.i(LogEnum.IS007, TAG);
        }

        // Example: outside a trip the next run follows after 600 000 ms; in a trip it follows
        // after 30 000 ms.
        long delay = GLASSES_LOGS_NO_TRIP_TIMER;
        if (mGlassesInTrip) {
            delay = GLASSES_LOGS_IN_TRIP_TIMER;
        }

        if (!stopAction) {
            if (mHandleTimeout != null) {
                // Reschedules on the same handler, so a later startTimer or stopTimer can cancel
                // it.
                mHandleTimeout.postDelayed(()-> action(), delay);
            }
        } else {
            stopTimer();
        }
    }

    private void getLogs() {
        Logger.d(TAG, "getLogs: mSequenceNumber: " + Converters.getHexValue(mSequenceNumber));
        Logger.d(TAG, "getLogs: mBusy: " + mBusy.get());

        Logger.i(LogEnum.IS009, TAG);

        // Sends only while a run holds mBusy, so a reply that arrives after a stop does not
        // trigger another request.
        if (mBusy.get()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The request reads mSequenceNumber when it runs, 100 ms later, not when it
                    // was queued.
                    mService.getLogs(mSequenceNumber, mCbResponse);
                }
            }, DELAY_BETWEEN_TWO_GET_LOGS_MS);
        }
    }

    private int incrementSequenceNumber() {
        // Update the sequence number
        Logger.d(TAG, "incrementSequenceNumber: current sequence number: " + Converters.getHexValue(mSequenceNumber));
        // Byte arithmetic: after -110 ((byte)0x92) the value becomes -109, which fails the range
        // check and wraps to -126 ((byte)0x82), giving a cycle of 17 values.
        mSequenceNumber++;
        if (mSequenceNumber > (byte) 0x92) {
            mSequenceNumber = (byte) 0x82;
        }
        Logger.d(TAG, "incrementSequenceNumber: next sequence number: " + Converters.getHexValue(mSequenceNumber));

        return mSequenceNumber;
    }

    private void parseLogV2(byte[] log) {
        long timestamp;
        String eventCode, eventReason;
        String source;

        String sourceLog = Converters.getHexValueForDb(log);

        // get log timestamp
        byte[] buf = Arrays.copyOfRange(log, 0, 4);
        // Bytes 0-3 are a little-endian seconds count. getInt is signed, and multiplying by 1000
        // after widening to long gives milliseconds; for example, bytes 10 00 00 00 give 16 s, or
        // 16000 ms.
        timestamp = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
        timestamp = timestamp * 1000;

        // get event
        eventCode = Converters.getHexValueForDb(Arrays.copyOfRange(log, 4, 5));
        // Bytes 4 and 5 hold the event code and reason, kept as hex strings that analyzeLogV2
        // matches.
        eventReason = Converters.getHexValueForDb(Arrays.copyOfRange(log, 5, 6));

        Logger.d(TAG, "parseLogV2: code: " + eventCode);
        Logger.d(TAG, "parseLogV2: reason: " + eventReason);


        analyzeLogV2(eventCode, eventReason);

        // get event source
        byte[] sourceBytes = Arrays.copyOfRange(log, 6, 8);
        // Bytes 6-7 are reversed before formatting, so the source field, stored little-endian,
        // reads with its high byte first.
        ArrayUtils.reverse(sourceBytes);
        source = Converters.getHexValueForDb(sourceBytes);

        String deviceUuid = mService.getSerialNumber();
        // The record is sent to Firebase only when a serial number is available, and the push runs
        // on its own thread rather than on the main thread.
        if (deviceUuid != null) {
            GlassesLogFb newLog = new GlassesLogFb(timestamp, eventCode, eventReason, source, deviceUuid);
            new Thread(()-> FirebaseDataHelper.getInstance().pushGlassesLog(mService, newLog)).start();
        }
    }

    private void parseLogV1(byte[] log) {
        LogEnum e;
        long    timestamp;

        byte[] buf;

        String sourceLog = Converters.getHexValueForDb(log);
        // Get Ascii value
        buf = Arrays.copyOfRange(log, 4, 9);
        // Bytes 4-8 are five ASCII characters naming a LogEnum constant.
        String logStr = Converters.getAsciiValue(buf);

        // get log timestamp
        buf = Arrays.copyOfRange(log, 0, 4);
        // Same little-endian seconds-to-milliseconds conversion as in parseLogV2.
        timestamp = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
        timestamp = timestamp * 1000;

        // Names with no matching LogEnum constant are dropped silently, which also keeps valueOf
        // from throwing.
        if (!LogEnum.exist(logStr)) {
            return;
        }

        e = LogEnum.valueOf(logStr);
        analyzeLogV1(e);
        // Known V1 logs go to analytics and to the app logger, stamped with the glasses timestamp.
        Logger.addLogFromGlasses(e, timestamp);
    }

    private void parseFistLogCompat(byte[] logsBuffer) {
        // Logs under the text parseSecondLogCompat, the same as the following method.
        Logger.d(TAG, "parseSecondLogCompat: mFirmwareVersion:" + mFirmwareVersion);

        int realLogSize = 9;
        int requiredBufferSize = 9;

        // Record size follows the firmware: 9 bytes for V1 and 8 for V2. The first record needs at
        // least that many bytes after the status byte.
        if (Converters.isLowerVersion(mFirmwareVersion, LOG_OFFLINE_V2)) {
            realLogSize = 9;
            requiredBufferSize = 9;
        } else {
            realLogSize = 8;
            requiredBufferSize = 8;
        }

        // Shorter buffers, such as the single placeholder byte from onLogsReceived, are ignored.
        if (logsBuffer.length < requiredBufferSize) {
            return;
        }

        byte[] firstLog = Arrays.copyOfRange(logsBuffer, 0, realLogSize);

        if (Converters.isLowerVersion(mFirmwareVersion, LOG_OFFLINE_V2)) {
            parseLogV1(firstLog);
        } else {
            parseLogV2(firstLog);
        }
    }

    private void parseSecondLogCompat(byte[] logsBuffer) {
        Logger.d(TAG, "parseSecondLogCompat: mFirmwareVersion:" + mFirmwareVersion);

        int realLogSize = 9;
        int requiredBufferSize = 18;

        // The second record is read only when the buffer holds exactly two records: 18 bytes for
        // V1, 16 for V2.
        if (Converters.isLowerVersion(mFirmwareVersion, LOG_OFFLINE_V2)) {
            realLogSize = 9;
            requiredBufferSize = 18;
        } else {
            realLogSize = 8;
            requiredBufferSize = 16;
        }

        // Any other length, such as a lone 8-byte V2 record, leaves only the first record parsed.
        if (logsBuffer.length != requiredBufferSize) {
            return;
        }

        int startSecondLog = realLogSize;
        // Example for V2: the second record spans bytes 8 to 15 of logsBuffer.
        int endSecondLog = startSecondLog + realLogSize;

        byte[] secondLog = Arrays.copyOfRange(logsBuffer, startSecondLog, endSecondLog);

        if (Converters.isLowerVersion(mFirmwareVersion, LOG_OFFLINE_V2)) {
            parseLogV1(secondLog);
        } else {
            parseLogV2(secondLog);
        }
    }

    private void onLogsReceived(@NonNull byte [] data) {
        Logger.d(TAG, "onLogsReceived()");

        // Byte 0 is the status and the rest holds up to two log records. A status-only reply
        // yields a one-byte buffer that both parse methods reject by length.
        byte    response        = data[0];
        byte [] logsBuffer      = (data.length > 1) ? Arrays.copyOfRange(data, 1, data.length) : new byte[]{0};

        Logger.d(TAG, "onLogsReceived: response: " + response);
        Logger.d(TAG, "onLogsReceived: datas: " + Arrays.toString(logsBuffer));

        // Retry mechanism
        switch (response) {
            // Failure status: the same sequence number is requested again up to MAX_RETRY times.
            // Returning early keeps the retry counter; once retries are used up, the run ends as a
            // failure.
            case (byte) (0xff):
                Logger.e(LogEnum.E3002, TAG, Byte.toString(response));
                if (mNbRetry < MAX_RETRY) {
                    Logger.d(TAG, "onLogsReceived: retry: " + mNbRetry);
                    mNbRetry++;
                    getLogs();
                    return;
                } else {
                    Logger.d(TAG, "onLogsReceived: KO");
                }
                break;

            // Bad arguments end the run at once, without any retry.
            case (byte) (0xf1): // BAD_ARGUMENTS
                Logger.e(LogEnum.E3002, TAG, Byte.toString(response));
                Logger.d(TAG, "onLogsReceived: BAD_ARGUMENTS");
                break;

            // OK means more logs follow: both records are parsed, and below, the next sequence
            // number is requested.
            case (byte) (0x00): // OK
                Logger.d(TAG, "onLogsReceived: OK");
                parseFistLogCompat(logsBuffer);
                parseSecondLogCompat(logsBuffer);
                break;

            // Only one record is expected here, so only the first is parsed.
            case (byte) (0x01): // LAST_LOG
                Logger.d(TAG, "onLogsReceived: LAST_LOG");
                parseFistLogCompat(logsBuffer);
                break;

            case (byte) (0x02): // LAST_TWO_LOGS
                Logger.d(TAG, "onLogsReceived: LAST_TWO_LOGS");
                parseFistLogCompat(logsBuffer);
                parseSecondLogCompat(logsBuffer);
                break;

            // No records to parse; the run ends as a success.
            case (byte) (0x03): // NO_MORE_LOG
                Logger.d(TAG, "onLogsReceived: NO_MORE_LOG");
                break;

            // Unknown status values end the run as a failure.
            default:
                Logger.e(LogEnum.E3002, TAG, "Unknown command: " + Byte.toString(response));
                break;
        }

        // Every status that reaches this point resets the retry counter for the next sequence
        // number.
        mNbRetry = 0;
        Logger.d(TAG, "onLogsReceived: reset retry counter: " + mNbRetry);

        // Treat response
        if (response != 0x00) {
            Logger.d(TAG, "onLogsReceived: response not OK");
            // Statuses 0x01, 0x02 and 0x03 count as success, while exhausted 0xff, 0xf1 and
            // unknown values count as failure. Every one of these reschedules the next run.
            boolean isSuccess = (response == 0x02 || response == 0x01 || response == 0x03);
            actionCompleted(isSuccess, false);
        } else { // If success
            // Only an OK reply keeps the run going, and the next request carries the advanced
            // sequence number.
            incrementSequenceNumber();
            getLogs();
        }
    }

    private void analyzeLogV1(LogEnum log) {
        Logger.d(TAG, "analyzeLogV1: log is: " + log);

        // Only these five codes trigger analytics events; other known codes are only logged.
        if (log.equals(LogEnum.W2003)) {
            EllcieAnalyticsHelper.sendEvent(mService, "hard_reset_glasses");
        } else if (log.equals(LogEnum.I2207)) {
            EllcieAnalyticsHelper.sendEvent(mService, "shake_glasses");
        } else if (log.equals(LogEnum.I5001)) {
            EllcieAnalyticsHelper.sendEvent(mService, "low_battery_shutdown_occurred");
        } else if (log.equals(LogEnum.I5002)) {
            EllcieAnalyticsHelper.sendEvent(mService, "low_temperature_shutdown_occurred");
        } else if (log.equals(LogEnum.I5003)) {
            EllcieAnalyticsHelper.sendEvent(mService, "high_temperature_shutdown_occurred");
        }
    }

    private void analyzeLogV2(String eventCode, String eventReason) {
        Logger.d(TAG, "analyzeLogV2: eventCode is: " + eventCode);
        Logger.d(TAG, "analyzeLogV2: eventReason is: " + eventReason);

        // Codes and reasons are compared as hex text, so matching depends on the exact format
        // produced by Converters.getHexValueForDb; unmatched pairs send no event.
        if (eventCode.equals("03") && eventReason.equals("02")) { // Reset button pressed
            Logger.d(TAG, "analyzeLogV2: reset pressed");
            EllcieAnalyticsHelper.sendEvent(mService, "hard_reset_glasses");
        } else if (eventCode.equals("01") && eventReason.equals("01")) {
            Logger.d(TAG, "analyzeLogV2: low battery shutdown");
            EllcieAnalyticsHelper.sendEvent(mService, "low_battery_shutdown_occurred");
        } else if (eventCode.equals("03") && (eventReason.equals("06") || eventReason.equals("0A"))) {
            Logger.d(TAG, "analyzeLogV2: Temperature too low for operation shutdown");
            EllcieAnalyticsHelper.sendEvent(mService, "low_temperature_shutdown_occurred");
        } else if (eventCode.equals("03") && (eventReason.equals("07") || eventReason.equals("0B"))) {
            Logger.d(TAG, "analyzeLogV2: Temperature too high for operation shutdown");
            EllcieAnalyticsHelper.sendEvent(mService, "high_temperature_shutdown_occurred");
        }
    }


}
