/*
 * Checks two things the app reads from paired glasses. The first is the information page, whose
 * RecyclerView rows rows collects into a sorted map that is compared as one string. The second is
 * the glasses' stored logs, which after ten idle minutes appear under GlassesLogs for the user.
 * Values the app needs at start are written to the database before the PairedRun opens.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.fragments.moreinfos.MoreInfosPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * What the glasses tell of themselves: their information on the information page, and their
 * stored logs, which the app fetches and writes to the database.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesInfoAndLogsTest {

    /**
     * A fixed firmware update time in epoch milliseconds. The expected Last update text is
     * formatted from it with the activity's date format, so the check matches whatever date format
     * the activity uses.
     */
    private static final long FIRMWARE_UPDATE = 1700000000000L;

    @Test
    public void theInformationPageShowsWhatTheGlassesGive() throws Exception {
        // The firmware time and the step-counter permission are stored before the run starts, so
        // the page has them when it first shows.
        PairedRun.database().child("Inventory/" + PairedRun.SERIAL_NUMBER + "/firmware/updateTS").setValue(FIRMWARE_UPDATE);
        PairedRun.database().child("Defaults/FeaturesPermissions/RELEASE/stepCounter").setValue("ALWAYS");
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            activity.findViewById(R.id.dash_but_infos).performClick();
            run.until("the information page", () -> activity.isFragmentVisible(MoreInfosPage.class));
            // rows returns a TreeMap, so the labels appear in alphabetical order in its toString.
            assertEquals("{Air temperature=21°C, App version=10.3.2, Atmospheric pressure=1013 hPa, Battery level=80 %, Firmware version=5.1.0, "
                    + "Humidity=45 %, Last update=" + DateFormat.getDateFormat(activity).format(new Date(FIRMWARE_UPDATE))
                    + ", Serial number=A123456789ABCDEF, Steps=1234}", rows(run).toString());

            run.glasses.sendBatteryLevel(55);
            // A new battery level from the glasses refreshes the page's row, which shows the value
            // with a space before the % sign.
            run.until("the new battery level", () -> "55 %".equals(rows(run).get("Battery level")));
        }
    }

    @Test
    public void theGlassesLogsAreWrittenToTheDatabase() throws Exception {
        try (PairedRun run = new PairedRun()) {
            // Two events stored by the glasses: a reset (code 03, reason 02) and a low-battery
            // shutdown, each with its time in seconds and its source.
            run.glasses.addLog(new byte[]{0x00, (byte) 0xF1, 0x53, 0x65, 0x03, 0x02, 0x34, 0x12});
            run.glasses.addLog(new byte[]{0x10, (byte) 0xF1, 0x53, 0x65, 0x01, 0x01, 0x00, 0x01});
            // The app asks again every ten minutes outside a trip.
            ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
            // GlassesLogs under the uid holds a map of maps. The test waits until the first inner
            // map has two entries, one for each log added.
            run.until("the logs written", () -> run.valueAt("GlassesLogs/" + run.uid) != null
                    && ((Map<?, ?>) ((Map<?, ?>) run.valueAt("GlassesLogs/" + run.uid)).values().iterator().next()).size() == 2);
            Map<?, ?> days = (Map<?, ?>) run.valueAt("GlassesLogs/" + run.uid);
            // Each log is keyed by its ts and rendered as a sorted map with the uid replaced, so
            // the string compared does not depend on the order of the stored keys.
            Map<Object, Object> logs = new TreeMap<>();
            for (Object log : ((Map<?, ?>) days.values().iterator().next()).values()) {
                logs.put(((Map<?, ?>) log).get("ts"), new TreeMap<>((Map<?, ?>) log).toString().replace(run.uid, "uid"));
            }
            assertEquals("{1700000000000={code=03, glasses=A123456789ABCDEF, reason=02, source=1234, ts=1700000000000, uid=uid}, "
                    + "1700000016000={code=01, glasses=A123456789ABCDEF, reason=01, source=0100, ts=1700000016000, uid=uid}}", logs.toString());
        }
    }

    /** The page's rows, label and value, read as the driver scrolls through them. */
    private static Map<String, String> rows(PairedRun run) throws Exception {
        // Each position is scrolled to and awaited before its views are read. Positions whose row
        // has no text view are skipped.
        RecyclerView list = run.activity().findViewById(R.id.recycler);
        Map<String, String> rows = new TreeMap<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            int shown = position;
            list.scrollToPosition(shown);
            run.until("row " + shown, () -> list.findViewHolderForAdapterPosition(shown) != null);
            TextView label = list.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.text);
            if (label != null) {
                rows.put(label.getText().toString(),
                        ((TextView) list.findViewHolderForAdapterPosition(shown).itemView.findViewById(R.id.infos)).getText().toString());
            }
        }
        return rows;
    }
}
