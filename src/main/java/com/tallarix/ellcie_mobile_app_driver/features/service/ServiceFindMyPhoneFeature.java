/*
 * Plays a short find-my-phone sound once each time it is asked. Starting the feature builds a
 * SoundPool with media attributes and loads the sound resource, using the service as context.
 * playSound plays it only while the feature is started. Stopping releases the pool, so each start
 * rebuilds it.
 */
package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class ServiceFindMyPhoneFeature extends ServiceFeature {
    private static final String TAG = "ServiceFindMyPhoneFeat";

    /**
     * Exists only between start and stop.
     */
    private SoundPool mSoundPool;
    private int mSoundId;
    private static final int MAX_STREAMS = 2;
    private static final int LEFT_VOLUME = 1;
    private static final int RIGHT_VOLUME = 1;
    private static final int SOUND_POOL_PRIORITY = 1;
    private static final int STREAM_PRIORITY = 1;
    private static final int NO_LOOP = 0;
    private static final int NORMAL_SPEED = 1;
    private boolean mSoundLoaded = false;

    public ServiceFindMyPhoneFeature(EllcieService service){
        super();
        mService = service;
    }

    private void initSound() {
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(audioAttrib)
                .build();

        // SoundPool loads asynchronously, and play uses the returned id.
        mSoundId = mSoundPool.load(mService, R.raw.find_my_phone, SOUND_POOL_PRIORITY);

    }

    public void playSound() {
        Logger.d(TAG, "playSound()");
        if (isStarted()) {

            // Full volume on both channels, played once at normal rate.
            mSoundPool.play(mSoundId, LEFT_VOLUME, RIGHT_VOLUME, STREAM_PRIORITY, NO_LOOP,
                    NORMAL_SPEED);

        }

    }

    @Override
    protected void onStartFeature() {
        initSound();
    }

    @Override
    protected void onStopFeature() {
        // Release frees the pool's resources, and nulling the field lets the next start create a
        // new pool.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    public void onDestroy() {
        // Delegates to the base class, which stops the feature and so releases the pool.
        super.onDestroy();
    }
}
