package com.tallarix.ellcie_mobile_app_driver.vocale;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.Locale;

/**
 * Speaks the app's messages to the driver through Android's text-to-speech: the risk levels, the
 * break reminder and the errors that stop a trip. While suspended it stays silent. A message asked
 * for before the engine is ready is spoken once it is.
 */
public class VoiceMessageManager implements TextToSpeech.OnInitListener {
    private static final String TAG = "VoiceMessageManager";

    private static VoiceMessageManager sInstance = null;

    private TextToSpeech mTextToSpeech;
    private boolean mIsInitialized = false;
    private boolean mIsSuspended = false;
    private String mPendingText = null;

    private VoiceMessageManager(Context context) {
        mTextToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    public static synchronized VoiceMessageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VoiceMessageManager(context);
        }
        return sInstance;
    }

    @Override
    public synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Logger.e(LogEnum.EA0A1, TAG, String.valueOf(status));
            return;
        }
        mTextToSpeech.setLanguage(Locale.getDefault());
        mIsInitialized = true;
        if (mPendingText != null) {
            speakText(mPendingText);
            mPendingText = null;
        }
    }

    /**
     * @param isSuspended true to keep silent (while an optician test runs), false to speak again.
     */
    public synchronized void setIsSuspended(boolean isSuspended) {
        mIsSuspended = isSuspended;
    }

    /**
     * Speaks the text at once, in place of any message still being spoken.
     */
    public synchronized void speakText(String text) {
        if (mIsSuspended) {
            Logger.d(TAG, "speakText: suspended, not spoken: " + text);
            return;
        }
        if (!mIsInitialized) {
            Logger.e(LogEnum.EA0A2, TAG, text);
            mPendingText = text;
            return;
        }
        mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, TAG);
    }

    public void speechPauseAboutTrip(Context context) {
        speakText(context.getString(R.string.voice_pause_about_trip));
    }

    public void speechDrowsinessDetectedLevel4(Context context) {
        speakText(context.getString(R.string.voice_drowsiness_detected_level_4));
    }

    public void speechDrowsinessDetectedLevel5(Context context) {
        speakText(context.getString(R.string.voice_drowsiness_detected_level_5));
    }

    /**
     * @param riskLevel the risk level, 1 to 3.
     */
    public void speechRiskLevel1to3(Context context, int riskLevel) {
        speakText(context.getString(R.string.voice_risk_level_1_to_3, riskLevel));
    }

    public void speechGenericStopTripError(Context context) {
        speakText(context.getString(R.string.end_of_trip_text_generic_error));
    }

    public void speechSensorError(Context context) {
        speakText(context.getString(R.string.end_of_trip_text_sensor_error));
    }
}
