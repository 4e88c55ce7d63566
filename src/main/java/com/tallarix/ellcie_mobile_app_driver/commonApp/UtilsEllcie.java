package com.tallarix.ellcie_mobile_app_driver.commonApp;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;

/**
 * File useful function that can be used in the application
 */
public class UtilsEllcie {

    /**
     * Get major application version
     * @return major application version
     */
    public static String getMajorNumberVersion() {
        String version = BuildConfig.VERSION_NAME;
        // split takes a regular expression, so the dot must be escaped. For "10.3.2" the result is
        // "10".
        String[] parts = version.split("\\.");
        return parts[0];
    }
}
