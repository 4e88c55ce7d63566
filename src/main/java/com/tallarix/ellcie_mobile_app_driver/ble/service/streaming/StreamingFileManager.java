package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

import android.content.Context;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Tells which file the sensor frames received from the glasses go to: none, the trip's or the
 * optician test's.
 */
public class StreamingFileManager
{
    private static final String TAG = "StreamingFileManager";

    public enum StreamingState
    {
        NO_STREAMING,
        STREAMING_TRIP,
        STREAMING_OPTICIAN
    }

    private Context mContext;
    private StreamingState mStreamingState = StreamingState.NO_STREAMING;

    public StreamingFileManager( Context context )
    {
        mContext = context;
    }

    public StreamingState getStreamingState()
    {
        return mStreamingState;
    }

    public void setStreamingState( StreamingState streamingState )
    {
        Logger.d( TAG, "setStreamingState: " + streamingState );
        mStreamingState = streamingState;
    }
}
