/*
 * Starts the app through AppRun, checks that its first controller is an InitController, then idles
 * the looper until the welcome HostPage shows; closing the run destroys the activity and stops the
 * version-check server.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;

import com.tallarix.ellcie_mobile_app_driver.controllers.InitController;
import com.tallarix.ellcie_mobile_app_driver.fragments.host.HostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: splash, version check, then the welcome page.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startReachesTheWelcomePageThroughTheVersionCheck() throws Exception {
        try (AppRun run = new AppRun()) {
            assertEquals(InitController.class, run.activity().getCurrentController().getClass());
            run.until("welcome page", () -> run.activity().isFragmentVisible(HostPage.class));
        }
    }
}
