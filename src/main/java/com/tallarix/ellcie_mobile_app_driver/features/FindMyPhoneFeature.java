/*
 * Plays a bundled sound from a SoundPool while the feature is started. Starting builds the pool
 * and begins loading the sound, playSound plays it once and only while started, and stopping
 * releases the pool, so each start builds a fresh one. getInstance rebinds the shared instance to
 * the given activity on every call.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class FindMyPhoneFeature extends Feature {

    private static final String TAG = "SmsFeature";
    private static final int STREAM_PRIORITY = 1;
    private static final int SOUND_POOL_PRIORITY = 1;
    private static final int LEFT_VOLUME = 1;
    private static final int RIGHT_VOLUME = 1;
    private static final int MAX_STREAMS = 2;
    private static final int NO_LOOP = 0;
    private static final int NORMAL_SPEED = 1;

    /** Singleton instance */
    private static FindMyPhoneFeature sInstance = null;

    private int mSoundId;
    private SoundPool mSoundPool;
    private boolean mSoundLoaded = false;

    /**
     * The activity is replaced on every call, so the latest caller's activity is the one used for
     * loading the sound and for volume control.
     */
    public static FindMyPhoneFeature getInstance(HomeActivity activity) {
        if (sInstance == null) {
            sInstance = new FindMyPhoneFeature();
        }

        sInstance.mActivity = activity;

        return sInstance;
    }

    private FindMyPhoneFeature() {

    }

    private void initSound() {

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(attributes)
                .build();

        // Makes the activity's hardware volume keys adjust the music stream, the same stream that
        // media usage plays on.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // SoundPool.load returns an id at once but decodes in the background, so a play requested
        // right after start may be silent.
        mSoundId = mSoundPool.load(mActivity, R.raw.find_my_phone, STREAM_PRIORITY);
    }


    @Override
    protected void onStartFeature() {
        initSound();
    }

    @Override
    protected void onStopFeature() {
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public void playSound() {
        Logger.d(TAG, "playSound()");
        if (isStarted()) {
            mSoundPool.play(mSoundId, LEFT_VOLUME, RIGHT_VOLUME, STREAM_PRIORITY, NO_LOOP, NORMAL_SPEED);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Clearing the singleton makes the next getInstance build a new object.
        sInstance = null;
    }
}
