/*
 * Registers two requests keyed by command byte and answers only one. It then lets looper time pass
 * so the other times out. Replies arriving after a request's callback has fired are dropped.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A command that awaits the glasses' reply gets it once, or {-1} when none comes in time. The
 * package is instrumented so that the helper's clock follows the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.tallarix.ellcie_mobile_app_driver.ble.model")
public class RequestHelperTest {

    @Test
    public void aCommandGetsItsReplyOnceOrTimesOut() {
        RequestHelper helper = new RequestHelper();
        List<byte[]> answered = new ArrayList<>();
        List<byte[]> unanswered = new ArrayList<>();
        // Each callback appends to its own list, so the sizes show how often it fired.
        helper.addRequest((byte) 6, answered::add);
        helper.addRequest((byte) 5, unanswered::add);

        helper.onResponseReceived((byte) 6, new byte[]{0x00, 0x01});
        // After 4 s of looper time, the unanswered request has not timed out yet.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(0, unanswered.size());

        // By 9 s it has timed out. The reply for 5 and the second reply for 6 then find nothing
        // pending, so each list keeps exactly one entry.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        helper.onResponseReceived((byte) 5, new byte[]{0x00});
        helper.onResponseReceived((byte) 6, new byte[]{0x00});
        assertEquals(1, answered.size());
        assertArrayEquals(new byte[]{0x00, 0x01}, answered.get(0));
        assertEquals(1, unanswered.size());
        assertArrayEquals(new byte[]{-1}, unanswered.get(0));
    }
}
