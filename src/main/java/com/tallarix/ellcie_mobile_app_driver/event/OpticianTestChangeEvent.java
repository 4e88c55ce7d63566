/*
 * Event reporting a stage of an optician test (test running, analysis running or result available)
 * together with a map of string payload values, both kept as given.
 */
package com.tallarix.ellcie_mobile_app_driver.event;

import java.util.Map;

public class OpticianTestChangeEvent {

    public enum MessageType {
        TEST_RUNNING,
        ANALYSE_RUNNING,
        TEST_RESULT_AVAILABLE
    }

    private MessageType mMessageType;
    private Map<String, String> mPayload;

    public OpticianTestChangeEvent(MessageType messageType, Map<String, String> payload) {
        mMessageType = messageType;
        mPayload = payload;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public Map<String, String> getPayload() {
        return mPayload;
    }
}
