/*
 * Writes one optician test's raw sensor frames to a file in the StreamingOptician folder under the
 * app's files directory, then uploads it through FirebaseDataHelper. initStreamingFile opens the
 * stream, writeStreamingData appends to it while it is open, and onStreamingStopped closes it and
 * starts the upload. The open stream is the only state that marks a test in progress.
 * checkFilesPresence uploads whatever files sit in the folder.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

import android.content.Context;
import android.text.TextUtils;

import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Streams the sensor frames of an optician test to one file in the "StreamingOptician" folder,
 * uploaded when the test stops.
 */
public class StreamingOpticianStrategy implements StreamingFileStrategy
{
    private static final String TAG = "StreamingOpticianStrategy";

    private static final String STREAMING_OPTICIAN_PATH = "StreamingOptician";

    private Context mContext;
    private String mTestId = "";
    private String mUserId = "";
    private String mSerialNumber = "";
    private FileOutputStream mStreamingFos;
    private File mStreamingFile;

    public StreamingOpticianStrategy( Context context, String userId, String serialNumber, String testId )
    {
        mContext = context;
        mUserId = userId;
        mSerialNumber = serialNumber;
        mTestId = testId;
    }

    /**
     * User id and serial number stay empty here, so initStreamingFile opens nothing;
     * checkFilesPresence still works because it needs only the context.
     */
    public StreamingOpticianStrategy( Context context )
    {
        mContext = context;
    }

    @Override
    public boolean isStreamingOnGoing()
    {
        // False before initStreamingFile, after an init that was refused, and after
        // onStreamingStopped.
        return mStreamingFos != null;
    }

    /**
     * Opens the test's file, named "userId_serialNumber_testId-001".
     */
    @Override
    public void initStreamingFile()
    {
        // The test id is not checked: user u1, serial S9 and test T3 give u1_S9_T3-001, while an
        // empty test id gives u1_S9_-001.
        if ( TextUtils.isEmpty( mUserId ) || TextUtils.isEmpty( mSerialNumber ) )
        {
            Logger.e( TAG, "initStreamingFile: user id or serial number missing" );
            return;
        }
        mStreamingFile = StreamingUtils.createFileInternal( mContext,
                mUserId + "_" + mSerialNumber + "_" + mTestId + "-001", STREAMING_OPTICIAN_PATH );
        mStreamingFos = StreamingUtils.createStreamingFos( mStreamingFile );
    }

    /**
     * Closes and uploads the test's file.
     */
    @Override
    public void onStreamingStopped()
    {
        Logger.d( TAG, "onStreamingStopped()" );
        if ( mStreamingFos != null )
        {
            try
            {
                mStreamingFos.close();
            }
            catch ( IOException e )
            {
                Logger.e( TAG, "onStreamingStopped: " + e.getMessage() );
            }
            // Nulled even when close failed, so the test ends, later frames are dropped and the
            // file is still uploaded.
            mStreamingFos = null;
            uploadOpticianFile( mStreamingFile );
        }
    }

    @Override
    public void writeStreamingData( byte[] data )
    {
        if ( mStreamingFos != null )
        {
            try
            {
                // A failed write loses only that frame; the stream stays open for the next one.
                mStreamingFos.write( data );
            }
            catch ( IOException e )
            {
                Logger.e( TAG, "writeStreamingData: " + e.getMessage() );
            }
        }
    }

    /**
     * Uploads every optician file left in the folder.
     */
    @Override
    public void checkFilesPresence()
    {
        Logger.d( TAG, "checkFilesPresence()" );
        File[] files = new File( mContext.getFilesDir(), STREAMING_OPTICIAN_PATH ).listFiles();
        // listFiles returns null when the folder does not exist or cannot be read.
        if ( files == null )
        {
            return;
        }
        for ( File file : files )
        {
            uploadOpticianFile( file );
        }
    }

    private void uploadOpticianFile( File file )
    {
        // The user id and serial number sent with the upload come from parsing the file name, not
        // from this instance's fields, which lets files left by earlier tests be uploaded as well.
        StreamingUtils.StreamingTripInfo info = StreamingUtils.retrieveUserIdTripId( file.getName() );
        FirebaseDataHelper.getInstance().uploadStreamingOpticianFile( file.getAbsolutePath(),
                info.getUserId(), info.getSerialNumber() );
    }
}
