package com.tallarix.ellcie_mobile_app_driver.ble.common;

/**
 * Class holding all wrapper functions around an embedded logger; in this build every call is a no-op.
 *
 */
public class DebugLogger {

    /**
     * Every method here has an empty body, so nothing is logged, though callers still build their
     * message strings before calling.
     */
    public static void i(String tagName, String logMessage) {}

    public static void e(String tagName, String logMessage) {}
    public static void e(String tagName, String logMessage, Throwable tr) {}
    public static void v(String tagName, String logMessage) {}
    public static void w(String tagName, String logMessage) {}
    public static void wtf(String tagName, String logMessage) {}
    public static void wtf(String tagName, String logMessage, Throwable tr) {}
    public static void d(String tagName, String logMessage) {}

}
