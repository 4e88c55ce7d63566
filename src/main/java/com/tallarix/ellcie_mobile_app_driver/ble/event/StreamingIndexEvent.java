package com.tallarix.ellcie_mobile_app_driver.ble.event;

/**
 * Simple event containing a streaming index
 *
 */
public class StreamingIndexEvent {
    // Index to transmit
    private int mIndex;

    /**
     * Default constructor
     *
     * @param index Index to send
     */
    public StreamingIndexEvent(int index) {
        // The index is stored unchanged, with no range check, so any int, negatives included,
        // reaches subscribers.
        this.mIndex = index;
    }

    /**
     * Get the event streaming index
     * @return Sent index
     */
    public int getIndex() {
        return mIndex;
    }
}
