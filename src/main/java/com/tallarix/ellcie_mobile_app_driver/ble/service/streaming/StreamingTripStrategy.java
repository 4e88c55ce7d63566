/*
 * Writes streamed sensor bytes into numbered files under the app's internal "SensorsData" folder,
 * and hands each closed file to FirebaseDataHelper for upload. initStreamingFile opens the first
 * file and posts a main-looper runnable that closes the current file and opens the next;
 * onStreamingStopped cancels that runnable and closes the last file. The three ids must be set,
 * through the constructor or updateVariables, before initStreamingFile; otherwise no file opens
 * and every write is dropped. On upload the ids are read back from the file name through
 * StreamingUtils, not from the fields.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Streams the sensor frames of a trip to files in the "SensorsData" folder. Every 10 minutes the
 * current file is closed and uploaded, and a new one is opened.
 */
public class StreamingTripStrategy implements StreamingFileStrategy
{
    private static final String TAG = "StreamingTripStrategy";

    /**
     * 10 * 60 * 1_000 = 600,000 ms, the delay passed to postDelayed between two roll-overs.
     */
    private static final int TIME_PER_FILE = 10 * 60 * 1_000;// 10 minutes in millis
    private static final String STREAMING_TRIP_PATH = "SensorsData";
    /**
     * Names ending with this suffix are skipped by checkFilesPresence, so those files are never
     * uploaded from here.
     */
    private static final String ALGO_EVENT_SUFFIX = "_d";

    private Context mContext;
    /**
     * The ids start as "" rather than null, so the context-only constructor leaves
     * createSensorsDataFile refusing to open a file until updateVariables fills them.
     */
    private String mTripId = "";
    private String mUserId = "";
    private String mSerialNumber = "";
    private FileOutputStream mStreamingFos;
    private File mStreamingFile;
    /**
     * Built on the main looper, so the roll-over runnable runs on the main thread.
     */
    private Handler mStreamingHandler;
    /**
     * Incremented before each file is named, so the first file of a trip ends in "-001".
     */
    private int mFilesCounter = 0;

    public StreamingTripStrategy( Context context, String userId, String serialNumber, String tripId )
    {
        mContext = context;
        updateVariables( userId, serialNumber, tripId );
    }

    public StreamingTripStrategy( Context context )
    {
        mContext = context;
    }

    /**
     * Sets the ids that name the next files; the file counter restarts when one of them changes.
     */
    public void updateVariables( String userId, String serialNumber, String tripId )
    {
        // The counter resets only when an id changes, so a stream restarted with the same ids goes
        // on numbering rather than reusing an earlier file name.
        if ( !TextUtils.equals( mUserId, userId ) || !TextUtils.equals( mSerialNumber, serialNumber )
                || !TextUtils.equals( mTripId, tripId ) )
        {
            mUserId = userId;
            mSerialNumber = serialNumber;
            mTripId = tripId;
            mFilesCounter = 0;
        }
    }

    @Override
    public boolean isStreamingOnGoing()
    {
        // Stays null when an id is missing or StreamingUtils could not open the stream.
        return mStreamingFos != null;
    }

    /**
     * Opens the first file and starts the 10-minute roll-over.
     */
    @Override
    public void initStreamingFile()
    {
        createSensorsDataFile();
        if ( mStreamingHandler != null )
        {
            // Drops any roll-over left by an earlier init, so only one timer is ever pending.
            mStreamingHandler.removeCallbacksAndMessages( null );
        }
        mStreamingHandler = new Handler( Looper.getMainLooper() );
        mStreamingHandler.postDelayed( mSensorsDataFileTimeout, TIME_PER_FILE );
    }

    /**
     * Stops the roll-over, then closes and uploads the current file.
     */
    @Override
    public void onStreamingStopped()
    {
        Logger.d( TAG, "onStreamingStopped()" );
        if ( mStreamingHandler != null )
        {
            mStreamingHandler.removeCallbacksAndMessages( null );
        }
        closeStreamingFile();
    }

    @Override
    public void writeStreamingData( byte[] data )
    {
        // Bytes that arrive while no file is open are dropped without a log.
        if ( mStreamingFos != null )
        {
            try
            {
                mStreamingFos.write( data );
            }
            catch ( IOException e )
            {
                Logger.e( TAG, "writeStreamingData: " + e.getMessage() );
            }
        }
    }

    /**
     * Uploads every trip file (not ending with "_d") left in the streaming folder.
     */
    @Override
    public void checkFilesPresence()
    {
        Logger.d( TAG, "checkFilesPresence()" );
        // listFiles returns null when the folder does not exist yet, for example before the first
        // stream.
        File[] files = new File( mContext.getFilesDir(), STREAMING_TRIP_PATH ).listFiles();
        if ( files == null )
        {
            return;
        }
        for ( File file : files )
        {
            if ( !file.getName().endsWith( ALGO_EVENT_SUFFIX ) )
            {
                uploadSensorsDataFile( file );
            }
        }
    }

    private void createSensorsDataFile()
    {
        // All three ids are needed to name a file.
        if ( TextUtils.isEmpty( mTripId ) || TextUtils.isEmpty( mUserId ) || TextUtils.isEmpty( mSerialNumber ) )
        {
            Logger.e( TAG, "createSensorsDataFile: user id, serial number or trip id missing" );
            return;
        }
        // With user "u1", serial "s9", trip "t3" and a third file, the name is "u1_s9_t3-003";
        // past 999 the number simply grows to four digits.
        mFilesCounter++;
        String filename = mUserId + "_" + mSerialNumber + "_" + mTripId + "-" + String.format( "%03d", mFilesCounter );
        mStreamingFile = StreamingUtils.createFileInternal( mContext, filename, STREAMING_TRIP_PATH );
        mStreamingFos = StreamingUtils.createStreamingFos( mStreamingFile );
    }

    private void closeStreamingFile()
    {
        if ( mStreamingFos != null )
        {
            try
            {
                mStreamingFos.close();
            }
            catch ( IOException e )
            {
                Logger.e( TAG, "closeStreamingFile: " + e.getMessage() );
            }
            // Nulled before the upload, so isStreamingOnGoing reads false and a second close does
            // not upload the same file again.
            mStreamingFos = null;
            uploadSensorsDataFile( mStreamingFile );
        }
    }

    private void uploadSensorsDataFile( File file )
    {
        // A name without three "_"-separated parts gives an empty user id, and then nothing is
        // uploaded.
        StreamingUtils.StreamingTripInfo info = StreamingUtils.retrieveUserIdTripId( file.getName() );
        if ( file.exists() && !info.getUserId().equals( "" ) )
        {
            FirebaseDataHelper.getInstance().uploadSensorsDataFile( mContext, file.getAbsolutePath(),
                    info.getTripId(), info.getUserId(), info.getSerialNumber() );
        }
    }

    /**
     * Closes and uploads the current file, opens the next one and waits again.
     */
    private Runnable mSensorsDataFileTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            // Closing comes first because it uploads mStreamingFile, which createSensorsDataFile
            // then replaces with the next file.
            closeStreamingFile();
            createSensorsDataFile();
            // Re-posting itself keeps the roll-over going every 10 minutes until
            // onStreamingStopped removes the callbacks.
            mStreamingHandler.postDelayed( mSensorsDataFileTimeout, TIME_PER_FILE );
        }
    };
}
