package com.tallarix.ellcie_mobile_app_driver.features.service;

import android.support.annotation.CallSuper;

import com.tallarix.ellcie_mobile_app_driver.ble.service.EllcieService;

import java.util.concurrent.atomic.AtomicBoolean;

/** Abstract feature used to start a Ellcie service's service feature for a better understanding
* on how a feature work you can refer to class {@link com.tallarix.ellcie_mobile_app_driver.features.Feature}*/
public abstract class ServiceFeature implements ILifeServiceCycleListener{

    /**
     * Guards start and stop so each hook runs once per transition.
     */
    private AtomicBoolean mFeatureEnabled = new AtomicBoolean(false);


    protected EllcieService mService;

    public final void setService(EllcieService service) {
        mService = service;
    }


    // Launches the feature on several pre-conditions
    @CallSuper
    public final boolean start()
    {
        // A second start while running returns false without calling onStartFeature.
        if(!mFeatureEnabled.compareAndSet(false, true)){
            return false;
        }
        // The flag is already true here, so a feature may call stop() from inside onStartFeature.
        onStartFeature();

        return true;
    }

    // Launch the feature's main functionality
    protected abstract void onStartFeature();

    // Stops the feature on several pre-conditions
    @CallSuper
    public final boolean stop()
    {
        // Succeeds only when not started; then nothing is stopped.
        if(mFeatureEnabled.compareAndSet(false, false)){
            return false;
        }
        onStopFeature();

        // Cleared after the hook, so onStopFeature still sees isStarted() as true.
        mFeatureEnabled.set(false);

        return true;
    }

    // Stops the feature's main functionality.
    protected abstract void onStopFeature();

    public final boolean isStarted() {
        return mFeatureEnabled.get();
    }

    protected ServiceFeature()
    {
    }


    // To be called by service's onDestroy.
    @Override
    @CallSuper
    public void onDestroy()
    {
        stop();
    }

    // To be called by service's onStartCommand.
    @Override
    @CallSuper
    public void onStartCommand(){

    }


}
