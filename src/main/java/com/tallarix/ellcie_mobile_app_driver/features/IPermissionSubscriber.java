/*
 * Callback FeaturePermissionLoader calls on each subscriber after storing a new permission
 * snapshot.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

public interface IPermissionSubscriber {
    void onPermissionChanged();
}
