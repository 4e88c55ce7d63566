/*
 * Sequences the trip page's animations so that a calibration or recalibration request made during
 * the gauge's initial animation waits until that animation ends. mCurrentOrder records what is
 * playing, and mNextOrder holds at most one order requested while the initial animation runs. The
 * gauge's animation-end callback promotes that queued order and plays it. Any other request first
 * stops the running animation through the page and then starts its own. Stopping the feature drops
 * both orders.
 */
package com.tallarix.ellcie_mobile_app_driver.features.TripFeature;

import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.features.Feature;
import com.tallarix.ellcie_mobile_app_driver.fragments.trip.CurrentTripPage;

/**
 * Feature that store and launch all animation of the current fragment
 */
public class CurrentTripAnimationsFeature extends Feature {



    private enum Order {
        PLAY_INITIAL_ANIMATION,
        PLAY_CALIBRATION_ANIMATION,
        PLAY_RECALIBRATION_ANIMATION
    }

    /**
     * Order considered to be playing, or null when idle. It is set when an animation is started
     * and cleared by the end callback, by stopAnimation or by onStopFeature.
     */
    Order mCurrentOrder;
    /**
     * One-slot queue, filled only while the initial animation is current. A later request
     * overwrites it, so calibration followed by recalibration leaves only recalibration queued.
     */
    Order mNextOrder;

    CurrentTripPage mCurrentTripFragment;

    public CurrentTripAnimationsFeature(CurrentTripPage context) {
        mCurrentTripFragment = context;
        // When the gauge reports an animation end, the current order is cleared first. The
        // replayed method then sees no initial animation running, so it starts the queued
        // animation instead of queueing it again.
        mCurrentTripFragment.getGauge().setAnimationEndListener(new EllcieCallbackGetBoolean() {
            @Override
            public void done(boolean functionSuccess) {
                mCurrentOrder = null;
                if (mNextOrder != null) {
                    mCurrentOrder = mNextOrder;
                    mNextOrder = null;

                    switch (mCurrentOrder) {
                        case PLAY_CALIBRATION_ANIMATION:
                            playCalibrationAnimation();
                            break;
                        case PLAY_INITIAL_ANIMATION:
                            break;
                        case PLAY_RECALIBRATION_ANIMATION:
                            playRecalibrationAnimation();
                            break;
                    }
                }
            }
        });
    }


    @Override
    protected void onStartFeature() {

    }

    @Override
    protected void onStopFeature() {
        // Acts only when an order is current. If that order is the initial animation,
        // stopAnimation leaves it running, but both orders are still forgotten here.
        if (mCurrentOrder != null) {
            stopAnimation();
            mCurrentOrder = null;
            mNextOrder = null;
        }
    }

    public boolean isPlayingInitialeAnimation() {
        return (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_INITIAL_ANIMATION));
    }

    public boolean isPlayingCalibrationAnimation() {
        return (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_CALIBRATION_ANIMATION));
    }

    public boolean isPlayingRecalibrationAnimation() {
        return (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_RECALIBRATION_ANIMATION));
    }


    public void playInitialAnimation() {
        // Requests made while the feature isn't started are dropped, not queued.
        if (!isStarted()) return;

        // Repeating the request while the initial animation runs does nothing, so that animation
        // is not restarted.
        if (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_INITIAL_ANIMATION)) {

        } else {
            // Stops whatever else is playing; it also calls the page's stop when nothing plays.
            stopAnimation();
            mCurrentOrder = Order.PLAY_INITIAL_ANIMATION;
            mCurrentTripFragment.getGauge().animateInitialAnimation();
        }
    }


    public void playCalibrationAnimation() {
        if (!isStarted()) return;

        // While the initial animation runs, the request is only queued, and the end callback
        // replays it later.
        if (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_INITIAL_ANIMATION)) {
            mNextOrder = Order.PLAY_CALIBRATION_ANIMATION;
        } else {
            stopAnimation();
            mCurrentOrder = Order.PLAY_CALIBRATION_ANIMATION;
            mCurrentTripFragment.animateCalibration();
        }
    }

    public void playRecalibrationAnimation() {
        if (!isStarted()) return;

        if (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_INITIAL_ANIMATION)) {
            mNextOrder = Order.PLAY_RECALIBRATION_ANIMATION;
        } else {
            stopAnimation();
            mCurrentOrder = Order.PLAY_RECALIBRATION_ANIMATION;
            mCurrentTripFragment.animateRecalibration();
        }
    }


    // The initial animation is never interrupted; any other animation is stopped.
    public void stopAnimation(){
        // The queue is cleared even when the initial animation keeps running, so a pending
        // calibration is dropped.
        mNextOrder = null;
        if (mCurrentOrder != null && mCurrentOrder.equals(Order.PLAY_INITIAL_ANIMATION)) {
            //do nothing
        } else {
            mCurrentTripFragment.stopAnimation();
            mCurrentOrder = null;
        }
    }


}
