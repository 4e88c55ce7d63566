package com.tallarix.ellcie_mobile_app_driver.ble.service.streaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Streams algo event data to files in the "SensorsData" folder. Every 10 minutes the current file
 * is closed and uploaded, and a new one is opened.
 */
public class StreamingAlgoEventStrategy implements StreamingFileStrategy
{
    private static final String TAG = "StreamingAlgoEventStrategy";

    /**
     * 10 * 60 * 1000 = 600000 ms per file.
     */
    private static final int TIME_PER_FILE = 10 * 60 * 1_000;// 10 minutes in millis
    private static final String STREAMING_TRIP_PATH = "SensorsData";


    private Context mContext;
    /**
     * Empty by default. With the context-only constructor, no file name can be generated until
     * updateVariables sets all three ids.
     */
    private String mTripId = "";
    private String mUserId = "";
    private String mSerialNumber = "";
    private FileOutputStream mStreamingFos;
    private File mStreamingFile;
    private Handler mStreamingHandler;
    private int mFilesCounter = 0;


    public StreamingAlgoEventStrategy( Context context, String userId, String serialNumber, String tripId )
    {
        mContext = context;
        mUserId = userId;
        mSerialNumber = serialNumber;
        mTripId = tripId;
        mFilesCounter = 0;
    }

    public StreamingAlgoEventStrategy( Context context )
    {
        mContext = context;
    }


    public void updateVariables( String userId, String serialNumber, String tripId )
    {
        // The counter is reset only when one of the ids changes. Passing the same ids again keeps
        // the numbering, so the next file does not reuse an earlier name.
        if( !mUserId.equals( userId )
                || !mSerialNumber.equals( serialNumber )
                || !mTripId.equals( tripId ) )
        {
            // Set new values.
            mUserId = userId;
            mSerialNumber = serialNumber;
            mTripId = tripId;

            // Reset counter.
            mFilesCounter = 0;
        }
    }

    /**
     * Start recurrent task managing file creation and uploading.
     */
    private void startStreamingFileTimeout()
    {
        // Cancels any pending roll-over first, so only one timer is active at a time.
        stopStreamingFileTimeout();

        mStreamingHandler = new Handler( Looper.getMainLooper() );
        mStreamingHandler.postDelayed( algoEventFileTimeout, TIME_PER_FILE );
    }

    /**
     * Stop recurrent task managing file creation and uploading.
     */
    private void stopStreamingFileTimeout()
    {
        Logger.d( TAG, "stopStreamingFileTimeout()" );
        if ( mStreamingHandler != null )
        {
            // A null token removes every callback and message posted to this handler.
            mStreamingHandler.removeCallbacksAndMessages( null );
        }
    }

    /**
     * Check if a streaming is ongoing.
     *
     * @return boolean Test if an streaming is ongoing.
     */
    @Override
    public boolean isStreamingOnGoing()
    {
        // True only while a stream is open. It stays false if no file name could be generated.
        return mStreamingFos != null;
    }

    /**
     * Close Algo Event streaming file.
     */
    private void closeStreamingFile()
    {
        Logger.d( TAG, "closeSensorDataFos()" );
        // Safely close stream and upload file.
        if ( mStreamingFos != null )
        {
            Logger.d( TAG, "closeSensorDataFos != null" );
            try
            {
                mStreamingFos.close();
                // The stream is nulled whether or not close fails, and the file is still uploaded
                // below.
                mStreamingFos = null;
            }
            catch ( IOException e )
            {
                mStreamingFos = null;
                e.printStackTrace();
            }

            uploadAlgoEventFile( mStreamingFile );
        }
    }

    /**
     * Stopping streaming file.
     */
    @Override
    public void onStreamingStopped()
    {
        // The timer is stopped first, so a pending roll-over cannot open a new file after this
        // close.
        stopStreamingFileTimeout();
        closeStreamingFile();
    }

    /**
     * Creates an initial file for algo event writing and starts a recurrent task to create new files.
     */
    @Override
    public void initStreamingFile()
    {
        // The timer starts even if no file was created; each roll-over then tries to create one
        // again.
        createAlgoEventFile();
        startStreamingFileTimeout();
    }

    /**
     * Writes received data to the Algo Event file.
     *
     * @param data Data received during streaming.
     */
    @Override
    public void writeStreamingData(byte[] data )
    {
        // Safe check to ensure we have a stream open.
        if ( mStreamingFos != null )
        {
            // Write failures are only logged, and that chunk of data is lost. When no stream is
            // open, data is dropped without any log.
            try
            {
                mStreamingFos.write( data );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Create a new file in Internal memory storage for Algo Event streaming and open the corresponding OutputStream.
     */
    private void createAlgoEventFile()
    {
        String filename = generateAlgoEventFileName();

        // A null name means one of the ids is empty, and no file is opened.
        if ( filename != null && !filename.equals("") )
        {
            mStreamingFile = StreamingUtils.createFileInternal( mContext, filename, STREAMING_TRIP_PATH );
            mStreamingFos = StreamingUtils.createStreamingFos( mStreamingFile );
        }
    }

    /**
     * Uploading Algo Event file to Firebase.
     *
     * @param file Incoming Algo Event file.
     */
    private void uploadAlgoEventFile( File file )
    {
        if ( file != null && file.exists() )
        {
            // Retrieve userId and tripId from file name.
            StreamingUtils.StreamingTripInfo info = StreamingUtils.retrieveUserIdTripId( file.getName() );

            // The upload goes ahead if either the user id or the trip id could be read from the
            // name.
            if ( !info.getUserId().equals( "" ) || !info.getTripId().equals( "" ) )
            {
                // uploading local Algo Event file to Firebase.
                FirebaseDataHelper.getInstance().uploadAlgoEventFile( mContext, file.getAbsolutePath(), info.getTripId(), info.getUserId() );

            }
        }
        else
        {
            Logger.e( LogEnum.EZ002, "StreamingAlgoEventStrategy");
        }
    }

    /**
     * Generates Algo Event file name with userId, tripId, serialNumber and increasing file counter.
     *
     * @return String representing Algo Event file name.
     */
    private String generateAlgoEventFileName()
    {
        // All three ids must be set. The counter advances only when a name is produced, so numbers
        // are consecutive.
        if ( !mTripId.equals("")
                    && !mUserId.equals("")
                    && !mSerialNumber.equals("") )
        {
            mFilesCounter++;
            // Example: user "u", serial "s", trip "t", first file gives "u_s_t-001_d". "%03d" pads
            // to at least three digits, so file 1000 gives "1000".
            return mUserId + "_" +
                    mSerialNumber + "_" +
                    mTripId + "-" +
                    String.format( "%03d", mFilesCounter) + "_d";
        }
        return null;
    }

    /**
     * Recurrent task :
     * 1. Closing current Algo Event file.
     * 2. Upload it.
     * 3. Creates a new file.
     * 4. Start Handler again.
     */
    private Runnable algoEventFileTimeout = new Runnable()
    {
        // Closes and uploads before creating the next file, then posts itself again. It repeats
        // until stopStreamingFileTimeout removes it.
        @Override
        public void run()
        {
            // Close current Algo Event file and upload it.
            closeStreamingFile();

            // Create a new Algo Event file.
            createAlgoEventFile();

            // Start timer for the new file.
            mStreamingHandler.postDelayed( algoEventFileTimeout, TIME_PER_FILE );
        }
    };

    /**
     * Upload every local Algo Event file (name ending with "_d") still present in the streaming directory.
     */
    @Override
    public void checkFilesPresence()
    {
        Logger.d( TAG, "checkDataFilesPresence()" );

        // Looks in getFilesDir()/SensorsData and uploads leftover algo event files.
        File dir = new File( mContext.getFilesDir().getAbsolutePath() + "/" + STREAMING_TRIP_PATH);
        if( dir.exists() && dir.isDirectory() )
        {
            File[] files = dir.listFiles();
            Logger.d(TAG,"Files present in Directory path :"+dir.getAbsolutePath());

            for( int i = 0; i < files.length; i++ )
            {
                Logger.d(TAG,"FileName :"+files[i].getName());
                // Takes the text after the last underscore: "u_s_t-001_d" gives "d". Files with
                // any other suffix are left alone.
                String extension = files[ i ].getName().substring(files[ i ].getName().lastIndexOf( '_' ) + 1);
                if ( extension.equals( "d" ) )
                {
                    uploadAlgoEventFile( files[ i ] );
                }
            }
        }
        else
        {
            Logger.e( TAG, "File is null" );
        }
    }
}
