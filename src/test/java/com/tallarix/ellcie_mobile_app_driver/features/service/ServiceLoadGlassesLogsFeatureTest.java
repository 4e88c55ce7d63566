/*
 * Feeds canned pages of the glasses' stored logs to ServiceLoadGlassesLogsFeature through a
 * subclassed service. For firmware 5.1.0 it reads the records back from the user's GlassesLogs
 * node in the database; for firmware 4.2.0 it reads them from Logger. Each page is one leading
 * byte followed by records. From 5.0.0 on, a record is a 4-byte time, then code, reason and a
 * 2-byte source. Before 5.0.0, a record is a time followed by an event name. The loop on the main
 * looper advances time in 100 ms steps, so the feature's spaced requests can run.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tallarix.ellcie_mobile_app_driver.AppRun;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCommandResponse;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.HostPage;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The glasses' stored logs as the feature reads them, page by page: binary records from firmware
 * 5.0.0 on, to the database; named records before it, to the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLoadGlassesLogsFeatureTest {

    /** The service, its glasses answering each logs request with the next page. */
    public static class LogsService extends EllcieService {
        /**
         * Pages are consumed in order, one per getLogs call. Once the queue is empty, poll hands
         * the feature null.
         */
        private final Queue<byte[]> mPages = new LinkedList<>();

        @Override
        public String getSerialNumber() {
            return "SN1";
        }

        @Override
        public void getLogs(byte sequenceNumber, EllcieCommandResponse response) {
            // The sequence number the feature asks for is ignored. The page order alone decides
            // what the feature receives.
            response.onResponseReceived(mPages.poll());
        }
    }

    @Test
    public void readsOneOrTwoRecordsAPageRetriesAndKeepsNamedRecordsInTheAppLog() throws Exception {
        try (AppRun run = new AppRun()) {
            run.until("the welcome page, the database known", () -> run.activity().isFragmentVisible(HostPage.class));
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("logs@example.com", "secret1");
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            LogsService service = Robolectric.buildService(LogsService.class).get();
            ServiceLoadGlassesLogsFeature feature = new ServiceLoadGlassesLogsFeature(service);
            // At or above 5.0.0, so the binary layout applies and records go to the database.
            feature.setFirmwareVersion("5.1.0");
            // Two records, a failed page asked again, the last two: time in seconds (little
            // endian), code, reason, source (little endian).
            service.mPages.add(bytes(0x00, 0x00, 0xF1, 0x53, 0x65, 0x03, 0x02, 0x34, 0x12, 0x01, 0xF1, 0x53, 0x65, 0x01, 0x01, 0x00, 0x01));
            // A page that is not a page of records. The feature asks again, and the next page
            // continues from where the records stopped.
            service.mPages.add(bytes(0xFF));
            service.mPages.add(bytes(0x02, 0x02, 0xF1, 0x53, 0x65, 0x03, 0x0A, 0x01, 0x00, 0x03, 0xF1, 0x53, 0x65, 0x03, 0x0B, 0x02, 0x00));
            feature.start();
            List<String> logs = new ArrayList<>();
            // pass advances time on every poll, so the feature's delayed requests run while the
            // database is read again, until four logs appear.
            run.until("four logs", () -> pass() && logs(uid, logs).size() == 4);
            // Worked trace of the first record: time bytes 00 F1 53 65 little endian give
            // 1700000000 seconds, stored as 1700000000000 ms. Code is 03, reason 02, and source
            // bytes 34 12 give 1234. The second record's source bytes 00 01 read as 0100.
            assertEquals("[1700000000000 03 02 1234 SN1, 1700000001000 01 01 0100 SN1, "
                    + "1700000002000 03 0A 0001 SN1, 1700000003000 03 0B 0002 SN1]", logs.toString());

            // Before 5.0.0, a record names its event; one the app doesn't know is left out.
            feature.setFirmwareVersion("4.2.0");
            Logger.takeLogItems();
            // Before 5.0.0 a page is one leading byte, a 4-byte time and a name. Here 10 F1 53 65
            // gives 1700000016 s with the name W2003. The next page's X9999 is a name the app does
            // not know, so it does not appear.
            service.mPages.add(bytes(0x00, 0x10, 0xF1, 0x53, 0x65, 'W', '2', '0', '0', '3'));
            service.mPages.add(bytes(0x01, 0x11, 0xF1, 0x53, 0x65, 'X', '9', '9', '9', '9'));
            // The ready-for-user event starts the second reading. Unlike the first reading, it is
            // not begun with start.
            feature.onGlassesReadyForUser();
            // The wait ends when both queued pages have been taken. It does not wait for the
            // logged items to appear.
            run.until("both pages read", () -> pass() && service.mPages.isEmpty());
            List<String> appLog = new ArrayList<>();
            for (Logger.LogItem item : Logger.takeLogItems()) {
                if (item.getTrace().startsWith("Glasses")) {
                    appLog.add(item.getTime() + " " + item.getID());
                }
            }
            assertEquals("[1700000016000 W2003]", appLog.toString());
        }
    }

    /** The logs of the user in the database, oldest first, as "time code reason source glasses". */
    private static List<String> logs(String uid, List<String> logs) {
        FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference("1.0/GlassesLogs").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Sorting by the ts value gives oldest-first order. Two logs with the same ts
                // would keep only the last one read.
                Map<Long, String> byTime = new TreeMap<>();
                for (DataSnapshot day : snapshot.getChildren()) {
                    for (DataSnapshot log : day.getChildren()) {
                        // Logs sit two levels below the uid. Each child of the uid is walked, then
                        // each child of that.
                        byTime.put((Long) log.child("ts").getValue(), log.child("ts").getValue() + " " + log.child("code").getValue()
                                + " " + log.child("reason").getValue() + " " + log.child("source").getValue() + " " + log.child("glasses").getValue());
                    }
                }
                // The caller's list is emptied and refilled in place, so the lambda in until sees
                // each new read through the same list.
                logs.clear();
                logs.addAll(byTime.values());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return logs;
    }

    /** Lets the feature's delays pass: it spaces its requests by 100 ms. */
    private static boolean pass() {
        // Returns true so it can be joined with && inside an until condition. Each poll then
        // advances the main looper by 100 ms before the condition is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }
}
