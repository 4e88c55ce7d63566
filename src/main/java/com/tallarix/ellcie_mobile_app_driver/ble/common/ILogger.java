package com.tallarix.ellcie_mobile_app_driver.ble.common;

import android.support.annotation.StringRes;

/**
 * Interface of an embedded logger, that needs to be defined outside this library.
 *
 */
public interface ILogger {

    /**
     * Method to log a message.
     *
     * @param level       The level of the message to log.
     * @param logMessage  The message to log.
     *
     */
    void log(int level, String logMessage);

    /**
     * Method to log a message.
     *
     * @param level         The level of the message to log.
     * @param logMessageId  The string resource of the message to log.
     * @param extraInfo     The extra information for the message to log.
     *
     */
    void log(int level, @StringRes int logMessageId, Object... extraInfo);

}
