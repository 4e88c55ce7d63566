/*
 * Contract for a streamed-data file writer: open, append chunks, stop, and recheck stored files.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

public interface StreamingFileStrategy
{
    boolean isStreamingOnGoing();

    void initStreamingFile();

    void onStreamingStopped();

    void writeStreamingData(byte[] data);

    void checkFilesPresence();
}
