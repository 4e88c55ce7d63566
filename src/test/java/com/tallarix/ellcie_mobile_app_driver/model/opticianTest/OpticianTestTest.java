package com.tallarix.ellcie_mobile_app_driver.model.opticianTest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpticianTestTest {

    /** The test passes when the glasses detect at least the blinks expected. */
    @Test
    public void passesWithTheExpectedBlinksDetectedByTheGlasses() {
        OpticianTest test = new OpticianTest(3, "uid", "SN", "1");
        assertTrue(test.isTestSuccessful(3));
        assertTrue(test.isTestSuccessful(4));
        assertFalse(test.isTestSuccessful(2));
    }
}
