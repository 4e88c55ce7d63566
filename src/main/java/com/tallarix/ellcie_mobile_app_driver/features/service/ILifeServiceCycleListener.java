package com.tallarix.ellcie_mobile_app_driver.features.service;

/**
 * Lifecycle hooks that a service forwards to each of its features.
 */
interface ILifeServiceCycleListener {

    // For all features, starts its main functionality.
    void onStartCommand();

    // For all features, cleans the feature and saves data if needed.
    void onDestroy();
}
