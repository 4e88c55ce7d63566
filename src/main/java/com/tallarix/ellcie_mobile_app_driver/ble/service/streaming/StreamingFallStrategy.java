/*
 * Writes streamed fall data into numbered files under the app's internal "fall" directory,
 * starting a new file every ten minutes. initStreamingFile opens the first file and schedules
 * fallFileTimeout on the main looper; that runnable closes the current file, opens the next one
 * and reposts itself. writeStreamingData appends to whichever stream is open, and
 * onStreamingStopped cancels the schedule and closes the last file. The shared state is the stream
 * in mStreamingFos. It is null before init, after stop, or when any id needed for the file name is
 * empty, and in those cases writes are dropped.
 */
package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StreamingFallStrategy implements StreamingFileStrategy
{
    private static final String TAG = "StreamingFallStrategy";

    private static final int TIME_PER_FILE = 10 * 60 * 1_000;// 10 minutes in millis
    private static final String STREAMING_FALL = "fall";

    private Context mContext;
    private String mFallId = "";
    private String mUserId = "";
    private String mSerialNumber = "";
    private FileOutputStream mStreamingFos;
    private File mStreamingFile;
    private Handler mStreamingHandler;
    private int mFilesCounter = 0;

    public StreamingFallStrategy( Context context, String userId, String serialNumber, String fallId )
    {
        mContext = context;
        mFallId = fallId;
        mUserId = userId;
        mSerialNumber = serialNumber;
    }

    /**
     * Leaves the three ids empty, so generateStreamingFallName returns null and this instance
     * never opens a file.
     */
    public StreamingFallStrategy( Context context )
    {
        mContext = context;
    }

    private void startStreamingFileTimeout()
    {
        // Clearing the previous handler first means a repeated init does not leave an earlier
        // rotation chain still posting.
        stopStreamingFileTimeout();

        mStreamingHandler = new Handler( Looper.getMainLooper() );
        mStreamingHandler.postDelayed( fallFileTimeout, TIME_PER_FILE );
    }

    private void stopStreamingFileTimeout()
    {
        Logger.d( TAG, "stopStreamingFileTimeout()" );
        if ( mStreamingHandler != null )
        {
            mStreamingHandler.removeCallbacksAndMessages( null );
        }
    }

    @Override
    public boolean isStreamingOnGoing()
    {
        return mStreamingFos != null;
    }

    /**
     * Each call increments mFilesCounter, which nothing here resets. For user "u", serial "s" and
     * fall "f", successive names are u_s_f-001, then u_s_f-002 at the next rotation.
     */
    private String generateStreamingFallName()
    {
        if ( !mFallId.equals("")
             && !mUserId.equals("")
                && !mSerialNumber.equals("") )
        {
            mFilesCounter++;
            return mUserId + "_" +
                    mSerialNumber + "_" +
                    mFallId + "-" +
                    String.format( "%03d", mFilesCounter);
        }
        return null;
    }

    public void createFallFile()
    {
        String filename = generateStreamingFallName();

        // A null name leaves mStreamingFile and mStreamingFos unchanged. Right after
        // closeStreamingFile that means no stream is open, so later writes are ignored.
        if ( filename != null && !filename.equals("") )
        {
            mStreamingFile = StreamingUtils.createFileInternal( mContext, filename, STREAMING_FALL);
            mStreamingFos = StreamingUtils.createStreamingFos( mStreamingFile );
        }
    }

    @Override
    public void initStreamingFile()
    {
        createFallFile();
        startStreamingFileTimeout();
    }

    @Override
    public void writeStreamingData(byte[] data)
    {
        // Safe check to ensure we have a stream open.
        if ( mStreamingFos != null )
        {
            try
            {
                mStreamingFos.write( data );
            }
            catch ( IOException e )
            {
                Logger.e( TAG, "writeStreamingData() failed: " + e.getMessage() );
            }
        }
    }

    /**
     * Uses the handler set by startStreamingFileTimeout. The chain keeps reposting until
     * onStreamingStopped removes the pending post.
     */
    private Runnable fallFileTimeout =  new Runnable()
    {
        @Override
        public void run()
        {
            // Close current fall file and upload it.
            closeStreamingFile();

            // Create a new fall file.
            createFallFile();

            // Start timer for the new file.
            mStreamingHandler.postDelayed( fallFileTimeout, TIME_PER_FILE );
        }
    };


    @Override
    public void checkFilesPresence()
    {
        Logger.d( TAG, "checkFilesPresence()" );

        File dir = new File( mContext.getFilesDir().getAbsolutePath() + "/" + STREAMING_FALL);
        if ( dir.exists() && dir.isDirectory() )
        {
            // Every entry in the directory is handed to uploadStreamingFallFile, with no filter on
            // the name.
            File[] files = dir.listFiles();

            for( int i = 0; i < files.length; i++ )
            {
                uploadStreamingFallFile( files[ i ] );
            }
        }
        else
        {
            Logger.e( TAG, "Directory : " + mContext.getFilesDir().getAbsolutePath() + "/" + STREAMING_FALL + " does not exist");
        }
    }

    private void uploadStreamingFallFile(File file )
    {

    }

    private void closeStreamingFile()
    {
        Logger.d( TAG, "closeSensorDataFos()" );
        // Safely close stream and upload file.
        if ( mStreamingFos != null )
        {
            Logger.d( TAG, "closeSensorDataFos != null" );
            // mStreamingFos is cleared on both the success and the failure path, so
            // isStreamingOnGoing reports false even when close throws.
            try
            {
                mStreamingFos.close();
                mStreamingFos = null;
            }
            catch ( IOException e )
            {
                mStreamingFos = null;
                e.printStackTrace();
            }

            uploadStreamingFallFile( mStreamingFile );
        }
    }

    @Override
    public void onStreamingStopped()
    {
        // The pending rotation is removed before the close, so no queued fallFileTimeout can open
        // a new file after the final one is closed.
        stopStreamingFileTimeout();
        closeStreamingFile();
    }
}
