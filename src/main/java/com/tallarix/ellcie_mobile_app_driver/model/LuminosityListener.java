/*
 * Averages ambient light readings from the device's light sensor and sends the mean to
 * subscribers, once per 32 samples. One shared instance holds the sensor registration, and
 * subscribers are added and removed through it. The sensor listener is registered when a
 * subscriber arrives while the app is in the foreground, and also on onResume. It is unregistered
 * on onPause or when the last subscriber leaves. onDestroy drops the subscribers, the sensor
 * registration and the shared instance, so the next getInstance builds a fresh listener.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.tallarix.ellcie_mobile_app_driver.ApplicationEllcie;
import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class LuminosityListener implements SensorEventListener, ILifeAppCycleListener {
    private static LuminosityListener sInstance = null;
    private static final String TAG = "LuminosityListener";

    private SensorManager mSensorManager;
    private HomeActivity mActivity;
    private Sensor mLightSensor;
    private ArrayList<ILuminositySubscriber> mSubscribers;

    /**
     * Holds the last 32 light readings; mBufferCurrentIndex counts how many have been written
     * since the last reset, from 0 up to 32.
     */
    private float[] mLuminosityValuesBuffer;
    private int mBufferCurrentIndex;

    /**
     * Guards the sensor registration so that compareAndSet in register and unregister makes each
     * transition happen once, even if both are called repeatedly.
     */
    private AtomicBoolean mIsRegistered;

    /**
     * The activity is used only on the first call, where the constructor takes the sensor manager
     * from it; later calls just replace the stored activity reference.
     */
    public static LuminosityListener getInstance(HomeActivity activity) {
        if (sInstance == null)
            sInstance = new LuminosityListener(activity);
        sInstance.mActivity = activity;
        return sInstance;
    }

    private float getAverageLuminosity() {
        float sum = 0;

        for (int index = 0; index < mLuminosityValuesBuffer.length; index += 1) {
            sum += mLuminosityValuesBuffer[index];
        }
        // Divides by the full array length, so this is the true mean only when all 32 slots hold
        // fresh readings, which onSensorChanged ensures by averaging only when the index reaches
        // 32.
        return (sum / mLuminosityValuesBuffer.length);
    }

    private LuminosityListener(HomeActivity activity) {
        this.mActivity = activity;
        this.mBufferCurrentIndex = 0;
        this.mLuminosityValuesBuffer = new float[32];
        this.mSubscribers = new ArrayList<>();
        this.mIsRegistered = new AtomicBoolean(false);

        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null)
            mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // A missing light sensor is only logged; construction still completes and the listener is
        // kept as the shared instance.
        if (mLightSensor == null)
            Logger.e(TAG, "constructor: light sensor doesnt exists");
    }

    public void addSubscriber(ILuminositySubscriber newSubscriber) {
        Logger.d(TAG, "addSubscriber()");
        // The same subscriber is stored once, so adding it twice still gives one notification per
        // average.
        if (!mSubscribers.contains(newSubscriber))
            this.mSubscribers.add(newSubscriber);
        // The foreground check keeps the sensor off while the app is in the background; in that
        // case onResume registers it later.
        if (!mIsRegistered.get() && ApplicationEllcie.appInForeground())
            register();
    }

    public void removeSubscriber(ILuminositySubscriber subscriberToRemove) {
        Logger.d(TAG, "removeSubscriber()");
        if (mSubscribers.contains(subscriberToRemove))
            mSubscribers.remove(subscriberToRemove);
        // When the last subscriber leaves, the sensor is released, which also resets the sample
        // count.
        if (mSubscribers.size() == 0)
            unregister();
    }

    private void notifyAllSubscribers(float luminosity) {
        for (ILuminositySubscriber subscriber : mSubscribers) {
            subscriber.onLuminosityReceived(luminosity);
        }
    }

    public void removeAllSubscribers() {
        if (mSubscribers != null)
            mSubscribers.clear();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.d(TAG, "onSensorChanged()");
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Averaging happens when the 33rd reading arrives, before that reading is stored. For
            // example, after 32 readings the index is 32, so the mean of those 32 is sent, the
            // index returns to 0, and the new reading goes into slot 0.
            if (mBufferCurrentIndex == mLuminosityValuesBuffer.length) {
                Logger.d(TAG, "onSensorChanged: time to get average luminosity");
                notifyAllSubscribers(getAverageLuminosity());
                mBufferCurrentIndex = 0;
            }

            mLuminosityValuesBuffer[mBufferCurrentIndex] = event.values[0];
            mBufferCurrentIndex += 1;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        int sensorType = sensor.getType();
    }

    private void register() {
        Logger.d(TAG, "register()");
        // Resetting the index drops a partly filled window, so every old value in the array is
        // overwritten before the next average is taken.
        mBufferCurrentIndex = 0;
        if (mIsRegistered.compareAndSet(false, true)) {
            Logger.d(TAG, "register: allows");
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void unregister() {
        Logger.d(TAG, "unregister()");
        mBufferCurrentIndex = 0;
        if (mIsRegistered.compareAndSet(true, false)) {
            Logger.d(TAG, "unregister: allows");
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onCreate() {}

    @Override
    public void onStart() {}

    @Override
    public void onResume() {
        // Registration here does not depend on having subscribers.
        register();
    }

    @Override
    public void onPause() {
        // Pausing releases the sensor, so no readings are collected while the activity is in the
        // background.
        unregister();
    }

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {
        removeAllSubscribers();
        unregister();
        // Clearing the shared instance lets the next getInstance build a new listener bound to a
        // new activity.
        mActivity = null;
        sInstance = null;
    }
}
