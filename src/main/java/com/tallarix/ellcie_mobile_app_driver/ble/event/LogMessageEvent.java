package com.tallarix.ellcie_mobile_app_driver.ble.event;

/**
 * Event triggered to notify Data logging activity that it has to display payload
 *
 */
public class LogMessageEvent {

    private byte[] mValuesReceived;
    private byte mResponse;

    /**
     * Default constructor
     *
     * @param values
     *        New value to display
     * @param response
     *        Command response type
     */
    public LogMessageEvent( byte response, byte[] values) {
        // The constructor takes the response byte first and the payload second. The array is kept
        // by reference, so later writes to it by the sender show through getPayload.
        this.mValuesReceived = values;
        this.mResponse = response;
    }

    /**
     * Accessor to retrieve the event command response type
     *
     * @return Command response type
     */
    public byte getResponse() {
        return mResponse;
    }

    /**
     * Accessor to retrieve received payload
     *
     * @return Received payload
     */
    public byte[] getPayload() {
        return mValuesReceived;
    }
}
