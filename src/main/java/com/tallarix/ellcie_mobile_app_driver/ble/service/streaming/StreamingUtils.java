package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * File helpers shared by the streaming strategies. Streaming files are named
 * "userId_serialNumber_tripId-NNN", with "_d" appended for algo event files.
 */
public class StreamingUtils
{
    private static final String TAG = "StreamingUtils";

    /**
     * File of the given name in the given folder of the app's internal storage; the folder is
     * created if needed.
     */
    public static File createFileInternal( Context context, String fileName, String folder )
    {
        File dir = new File( context.getFilesDir(), folder );
        if ( !dir.exists() && !dir.mkdirs() )
        {
            Logger.e( TAG, "createFileInternal: cannot create folder " + dir.getAbsolutePath() );
        }
        return new File( dir, fileName );
    }

    /**
     * Opens an output stream on the file, or returns null if it cannot be opened.
     */
    @Nullable
    public static FileOutputStream createStreamingFos( File file )
    {
        try
        {
            return new FileOutputStream( file );
        }
        catch ( FileNotFoundException e )
        {
            Logger.e( TAG, "createStreamingFos: " + e.getMessage() );
            return null;
        }
    }

    /**
     * Reads the user id, serial number and trip id back from a streaming file name. Parts that
     * cannot be read are empty.
     */
    @NonNull
    public static StreamingTripInfo retrieveUserIdTripId( String fileName )
    {
        String[] parts = fileName.split( "_" );
        String userId = parts.length >= 3 ? parts[ 0 ] : "";
        String serialNumber = parts.length >= 3 ? parts[ 1 ] : "";
        String tripId = parts.length >= 3 ? parts[ 2 ] : "";
        if ( tripId.contains( "-" ) )
        {
            tripId = tripId.substring( 0, tripId.lastIndexOf( '-' ) );
        }
        return new StreamingTripInfo( userId, serialNumber, tripId );
    }

    /**
     * Ids carried by a streaming file name.
     */
    public static class StreamingTripInfo
    {
        private final String mUserId;
        private final String mSerialNumber;
        private final String mTripId;

        StreamingTripInfo( String userId, String serialNumber, String tripId )
        {
            mUserId = userId;
            mSerialNumber = serialNumber;
            mTripId = tripId;
        }

        public String getUserId()
        {
            return mUserId;
        }

        public String getSerialNumber()
        {
            return mSerialNumber;
        }

        public String getTripId()
        {
            return mTripId;
        }
    }
}
