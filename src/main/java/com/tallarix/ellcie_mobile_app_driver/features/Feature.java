package com.tallarix.ellcie_mobile_app_driver.features;

import android.support.annotation.CallSuper;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A job of the app that can be started and stopped, attached to the activity. Its twin on the
 * Ellcie service's side is {@link com.tallarix.ellcie_mobile_app_driver.features.service.ServiceFeature}.
 */
public abstract class Feature {

    /**
     * Guards start and stop so each hook runs once per transition.
     */
    private AtomicBoolean mFeatureEnabled = new AtomicBoolean(false);

    protected HomeActivity mActivity;

    protected Feature() {
    }

    public void setActivity(HomeActivity activity) {
        mActivity = activity;
    }

    // Launches the feature; false when it is already started.
    @CallSuper
    public boolean start() {
        if (!mFeatureEnabled.compareAndSet(false, true)) {
            return false;
        }
        // The flag is already true here, so a feature may call stop() from inside onStartFeature.
        onStartFeature();
        return true;
    }

    // Launch the feature's main functionality
    protected abstract void onStartFeature();

    // Stops the feature; false when it is not started.
    @CallSuper
    public boolean stop() {
        if (!mFeatureEnabled.get()) {
            return false;
        }
        // Cleared after the hook, so onStopFeature still sees isStarted() as true.
        onStopFeature();
        mFeatureEnabled.set(false);
        return true;
    }

    // Stops the feature's main functionality.
    protected abstract void onStopFeature();

    public boolean isStarted() {
        return mFeatureEnabled.get();
    }

    /**
     * A step of the feature posted on EventBus; features that move step by step override it.
     */
    public void onMessage(FeatureMessageEvent event) {
    }

    // To be called when the activity is destroyed.
    @CallSuper
    public void onDestroy() {
        stop();
    }
}
