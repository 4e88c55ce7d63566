/*
 * Both tests open a PairedRun and start a trip through startTrip. The labeling test stores the
 * labeling permission and two protocols as flat slash paths. It then goes through protocol choice,
 * parameter choice and a label tap, and reads the label and config back under
 * Lab/dataLabeling/data. The streaming test sets the user's streaming settings and sends sensor
 * frames. It then checks that the bytes written to a local file match those uploaded to storage
 * once the trip ends.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling.DataLabelingPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.dataLabeling.ProtocolChoicePage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CurrentTripPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.NewTripPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * What a trip records beside the risk levels: the labels that the user's role may put on its
 * moments, and the glasses' sensor data when the settings ask for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelingAndStreamingTest {

    @Test
    public void aLabelIsWrittenWithTheProtocolChosen() throws Exception {
        // The slash paths given to updateChildren build a nested tree holding two protocols, night
        // and road, each with its parameters and labels.
        PairedRun.database().child("Defaults/FeaturesPermissions/RELEASE/dataLabeling").setValue("ALWAYS");
        Map<String, Object> protocols = new HashMap<>();
        protocols.put("night/parameters/light/values/dark/default", true);
        protocols.put("night/labels/glare/color", "#FFEE58");
        protocols.put("night/labels/glare/label", "Glare");
        protocols.put("road/parameters/road/values/city/default", false);
        protocols.put("road/parameters/road/values/highway/default", true);
        protocols.put("road/labels/yawn/color", "#FF8800");
        protocols.put("road/labels/yawn/label", "Yawn");
        PairedRun.database().child("Lab/dataLabeling/config/protocols").updateChildren(protocols);
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            startTrip(run);
            activity.findViewById(R.id.current_trip_labeling_button).performClick();
            run.until("the protocols", () -> activity.isFragmentVisible(ProtocolChoicePage.class));
            Spinner protocol = activity.findViewById(R.id.protocol_choice_spinner);
            // The spinner lists both protocols with road at index 1, so selecting position 1 picks
            // road.
            assertEquals(2, protocol.getCount());
            assertEquals("road", protocol.getItemAtPosition(1));
            protocol.setSelection(1);
            ViewGroup parameters = activity.findViewById(R.id.protocol_choice_parameters_layout);
            // The parameter layout holds two child groups, one with the parameter's name and one
            // with its spinner. The spinner starts on highway, the value whose default is true,
            // and index 0 switches it to city.
            run.until("the road's parameter", () -> parameters.getChildCount() == 2
                    && "road : ".equals(((TextView) ((ViewGroup) parameters.getChildAt(0)).getChildAt(0)).getText().toString()));
            Spinner road = (Spinner) ((ViewGroup) parameters.getChildAt(1)).getChildAt(0);
            assertEquals("highway", road.getSelectedItem().toString()); // the default
            road.setSelection(0);
            activity.findViewById(R.id.protocol_choice_parameters_ok).performClick();

            run.until("the labels", () -> activity.isFragmentVisible(DataLabelingPage.class));
            ViewGroup labels = activity.findViewById(R.id.data_labeling_labels_layout);
            // The first label button is Yawn, road's only label. The time taken before the tap
            // sets a lower bound for the key the label is stored under.
            Button yawn = (Button) ((ViewGroup) labels.getChildAt(0)).getChildAt(0);
            assertEquals("Yawn", yawn.getText().toString());
            long before = System.currentTimeMillis();
            yawn.performClick();
            // Under trip 0001 the label is stored with a millisecond key no earlier than the tap
            // and the label's id yawn as value. The protocol config records road with city chosen.
            String trip = "Lab/dataLabeling/data/" + run.uid + "/" + PairedRun.SERIAL_NUMBER + "/0001";
            run.until("the label written", () -> run.valueAt(trip + "/labeling") != null);
            Map.Entry<?, ?> label = ((Map<?, ?>) run.valueAt(trip + "/labeling")).entrySet().iterator().next();
            assertEquals("yawn", label.getValue());
            assertEquals(true, Long.parseLong((String) label.getKey()) >= before);
            assertEquals("{protocolName=road, road=city}", new TreeMap<>((Map<?, ?>) run.valueAt(trip + "/config/protocols/road")).toString());

            // Finishing the labeling returns to the current trip page.
            activity.findViewById(R.id.data_labeling_finish_button).performClick();
            run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));
        }
    }

    @Test
    public void theSensorFramesGoToAFileUploadedAfterTheTrip() throws Exception {
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            // The driver's settings: the eye sensor streamed, left and right.
            PairedRun.database().child("Users/" + run.uid + "/config/streaming").setValue(true);
            PairedRun.database().child("Users/" + run.uid + "/config/streamingType").setValue("EyeSensor");
            startTrip(run);
            // Starting the trip must request sensors 12 then 11 from the glasses, as read by
            // streamed.
            assertEquals("[12, 11]", streamed(run).toString());
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // Three samples are sent for each of the two sensors, each 13-byte frame starting with
            // its sensor number. Every frame is also kept in sent to compare with the file.
            for (int sample = 0; sample < 3; sample++) {
                for (int eye = 12; eye >= 11; eye--) {
                    byte[] frame = {(byte) eye, 0, 0, 0, (byte) sample, 0x01, (byte) (0x10 * sample), 0, 0, 0x01, 0x20, 0, 0};
                    run.glasses.sendSensorFrame(frame);
                    sent.write(frame);
                }
            }
            // Frames go to SensorsData under a name built from the uid, the serial number and
            // 0001-001. The test waits until the file's length equals all the bytes sent.
            String name = run.uid + "_" + PairedRun.SERIAL_NUMBER + "_0001-001";
            File file = new File(activity.getFilesDir(), "SensorsData/" + name);
            run.until("the frames written", () -> file.length() == sent.size());

            // A trip change of 0, 0 ends the trip. The file must then appear under
            // firebase-storage with the same bytes while the local one is gone, and a third
            // request, for sensor 0, ends the streaming.
            run.glasses.sendTripChange(0, 0);
            File uploaded = new File(activity.getFilesDir(), "firebase-storage/streaming/" + run.uid + "/" + PairedRun.SERIAL_NUMBER + "/0001/" + name);
            run.until("the file uploaded", () -> uploaded.exists() && !file.exists());
            assertArrayEquals(sent.toByteArray(), Files.readAllBytes(uploaded.toPath()));
            run.until("the streaming stopped", () -> streamed(run).size() == 3 && streamed(run).get(2) == 0);
        }
    }

    /** The sensors whose frames the app asked the glasses for, 0 for none. */
    private static List<Integer> streamed(PairedRun run) {
        // Collects the third byte of every command whose second byte is 0xDF, in the order sent,
        // so a stop request shows up as a trailing 0.
        List<Integer> sensors = new ArrayList<>();
        for (byte[] command : run.glasses.getCommands()) {
            if (command[1] == (byte) 0xDF) {
                sensors.add((int) command[2]);
            }
        }
        return sensors;
    }

    /** The trip started as the driver does: new trip on the dashboard, then GO. */
    private static void startTrip(PairedRun run) throws Exception {
        HomeActivity activity = run.activity();
        activity.findViewById(R.id.dash_but_new).performClick();
        // Each step waits for its page, since the fragment changes only take effect as the main
        // looper runs.
        run.until("new trip page", () -> activity.isFragmentVisible(NewTripPage.class));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // GO takes a tap once its sweep is over
        activity.findViewById(R.id.go_view).performClick();
        run.until("the gauge", () -> activity.isFragmentVisible(CurrentTripPage.class));
    }
}
