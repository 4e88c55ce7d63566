/*
 * Puts firmware entries, a minimal version and slot files into the database and storage the app
 * reads, then runs the app with paired simulated glasses and answers its dialogs. The app picks a
 * firmware entry, offers it or forces it, streams slot 0 to the glasses and waits for them to come
 * back on the new version. Each test checks what was shown, the bytes the glasses received and
 * what was written to the glasses' inventory node. A firmware is put before the PairedRun opens,
 * or before checkAgain sends the connectivity broadcast, so that the app reads it on its next
 * check.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PairedRun;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Firmware update over the air: the newest firmware for the glasses' hardware and the user's role
 * offered, downloaded, sent to the glasses, which restart on it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    /**
     * Used in two places: as the url field of every firmware entry, and as the folder under
     * filesDir/firebase-storage that holds that firmware's slot files.
     */
    private static final String URL = "firmwares/ANTI/5.2.0";

    @Test
    public void userAcceptsTheNewFirmwareAndTheGlassesRestartOnIt() throws Exception {
        // Release date 1000 ms after the epoch counts as already released. The minimal 5.0.0 keeps
        // this an offer, with a yes or no, rather than a forced update.
        byte[] image = image(1000);
        putFirmware("5.2.0", 1000L, image);
        putMinimalVersion("5.0.0");
        try (PairedRun run = new PairedRun()) {
            // The version that the simulated glasses report once they restart on the received
            // image. The wait below needs it to equal 5.2.0.
            run.glasses.setImageVersion("5.2.0");
            answer(run, "popup_ask_ota", R.id.ask_ota_yes);
            answer(run, "popup_reboot", R.id.ok_button_dialog);
            run.until("glasses back on the new firmware", () -> Glasses.getInstance().isReadyForUser()
                    && "5.2.0".equals(Glasses.getInstance().getFirmwareVersion()));
            assertEquals("100%", shownText(R.id.ota_in_progress_percentage));
            // Byte-for-byte equal: the transfer neither dropped, repeated nor reordered any packet
            // of the 1000-byte slot-0 image.
            assertArrayEquals(image, run.glasses.getOtaImage());
            assertNotNull(run.valueAt("Inventory/" + PairedRun.SERIAL_NUMBER + "/firmware/updateTS"));
            assertEquals("5.2.0", run.valueAt("Inventory/" + PairedRun.SERIAL_NUMBER + "/firmware/version"));
        }
    }

    @Test
    public void firmwareIsOfferedWhenNewerAndForcedBelowTheMinimal() throws Exception {
        byte[] image = image(500);
        putFirmware("5.0.0", 3000L, image);
        putFirmware("5.1.0", 4000L, image);
        // Released one day after now (86400000 ms), so it is not yet out. It must not be offered
        // even though it is the highest version.
        putFirmware("5.3.0", System.currentTimeMillis() + 86400000L, image);
        putMinimalVersion("5.0.0");
        try (PairedRun run = new PairedRun()) {
            checkAgain(run);
            // shownText returns null when no dialog holds this view. That proves no offer dialog
            // appeared for 5.0.0, 5.1.0 or the unreleased 5.3.0.
            assertNull("older, same or unreleased firmware offered", shownText(R.id.ask_ota_firmware_version));

            // Two newer entries: 5.2.5 released at 500 and 5.2.0 at 1000. The offer below shows
            // 5.2.0, so the choice goes by the later release date, not the higher version number.
            putFirmware("5.2.5", 500L, image);
            putFirmware("5.2.0", 1000L, image);
            checkAgain(run);
            shown(run, "popup_ask_ota");
            // The leading space is part of the shown text.
            assertEquals(" 5.2.0", shownText(R.id.ask_ota_firmware_version));
            answer(run, "popup_ask_ota", R.id.ask_ota_no);
            // Declining the offer sends nothing: the glasses hold an empty image.
            assertEquals(0, run.glasses.getOtaImage().length);

            // With the minimal version at 5.2.0, the glasses' version now falls below it. The next
            // check goes straight to the transfer and the reboot dialog, with no question.
            putMinimalVersion("5.2.0");
            checkAgain(run);
            shown(run, "popup_reboot");
            assertArrayEquals(image, run.glasses.getOtaImage());
            // Counts every dialog shown in the test that has a yes button. Exactly one means the
            // forced update did not ask again.
            assertEquals("asked once", 1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.ask_ota_yes) != null).count());
        }
    }

    @Test
    public void transferResumesFromTheSequenceNumberThatTheGlassesGive() throws Exception {
        byte[] image = image(1000);
        putFirmware("5.2.0", 1000L, image);
        putMinimalVersion("5.0.0");
        try (PairedRun run = new PairedRun()) {
            // The simulated glasses spoil packet 20. The app must resend from the sequence number
            // the glasses report, and the final image is still compared whole.
            run.glasses.damageOtaPacket(20);
            answer(run, "popup_ask_ota", R.id.ask_ota_yes);
            shown(run, "popup_reboot");
            assertArrayEquals(image, run.glasses.getOtaImage());
        }
    }

    /** The network comes back: the app checks the minimal version and the firmwares again. */
    private static void checkAgain(PairedRun run) {
        // Sending the connectivity broadcast and running the looper leads the app to read the
        // minimal version and the firmware list again.
        run.activity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A firmware for the hardware "ANTI" and the role RELEASE, with its slot files in storage: the
     * image for slot 0, where the glasses take it, and a blank one for slot 1.
     */
    private static void putFirmware(String version, long releaseDate, byte[] image) throws Exception {
        // The inventory product is set to ANTI-S while the firmware is filed under ANTI.
        PairedRun.database().child("Inventory").child(PairedRun.SERIAL_NUMBER).child("product").setValue("ANTI-S");
        Map<String, Object> firmware = new HashMap<>();
        firmware.put("mobileVersion", "1.0.0");
        firmware.put("note", "Better alerts");
        firmware.put("url", URL);
        firmware.put("version", version);
        firmware.put("releaseDate", releaseDate);
        // Dots become underscores in the key, so 5.2.0 is stored under 5_2_0.
        PairedRun.database().child("Firmwares").child("ANTI").child("RELEASE").child(version.replace('.', '_')).setValue(firmware);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/" + URL);
        folder.mkdirs();
        Files.write(new File(folder, "slot_0.bin").toPath(), image);
        // Slot 1 is all zeros and the same length as the image. Only slot 0's bytes are compared.
        Files.write(new File(folder, "slot_1.bin").toPath(), new byte[image.length]);
    }

    private static void putMinimalVersion(String version) {
        // The child key 10 is used as it stands. The value is the version below which the update
        // is forced.
        PairedRun.database().child("Defaults").child("minimalFwVersion").child("10").setValue(version);
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i is i*7 truncated to a byte, for example i=37 gives 259, which becomes 3. This
            // spreads distinct values across the image, so a shifted or repeated packet shows in
            // the comparison.
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    /** Taps a button of the dialog shown under this tag, once it is shown. */
    private static void answer(PairedRun run, String tag, int button) throws Exception {
        shown(run, tag).findViewById(button).performClick();
    }

    /** The text of this view in the last dialog shown that holds it. */
    private static String shownText(int id) {
        String text = null;
        // All shown dialogs are scanned and the text is overwritten each time a dialog holds the
        // view, so the text from the most recent dialog wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(id) != null) {
                text = ((TextView) dialog.findViewById(id)).getText().toString();
            }
        }
        return text;
    }

    /** The dialog shown under this tag, once it is shown. */
    private static Dialog shown(PairedRun run, String tag) throws Exception {
        // Waits through run.until until the fragment manager holds a fragment with this tag. Only
        // then is its dialog taken, so the result is never null because the dialog was not yet
        // shown.
        run.until(tag, () -> run.activity().getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) run.activity().getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
