/*
 * Logger keeps coded events in a static list that takeLogItems hands over and empties. The test
 * drains that list first, so items left by other tests do not count.
 */
package com.tallarix.ellcie_mobile_app_driver.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The coded events kept for the log upload (FirebaseDataHelper.writeLog).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void keepsCodedEventsInOrderUntilTheyAreHandedOver() {
        Logger.takeLogItems();
        // An uncoded debug line is not kept.
        Logger.d("Test", "not kept");
        Logger.w(LogEnum.W2002, "Test", "no link");
        Logger.addLogFromGlasses(LogEnum.W2001, 1600000000000L);

        List<Logger.LogItem> logItems = Logger.takeLogItems();
        assertEquals(2, logItems.size());
        assertEquals("W2002", logItems.get(0).getID());
        // The trace joins the tag, the code's own text and the message.
        assertEquals("Test: Glasses not connected no link", logItems.get(0).getTrace());
        Map<String, Object> stored = logItems.get(1).convertForFirebaseDatabase("uid1");
        assertEquals("W2001", stored.get("code"));
        // The stored timestamp is the one passed in with the glasses' event.
        assertEquals(1600000000000L, stored.get("ts"));
        assertEquals("uid1", stored.get("uid"));
        // The earlier take emptied the list.
        assertTrue(Logger.takeLogItems().isEmpty());
    }
}
