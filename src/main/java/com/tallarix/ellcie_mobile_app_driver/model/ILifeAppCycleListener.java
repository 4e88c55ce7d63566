package com.tallarix.ellcie_mobile_app_driver.model;

/**
 * Lifecycle hooks that the activity forwards to the controllers and managers that follow it.
 */
public interface ILifeAppCycleListener {

    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
