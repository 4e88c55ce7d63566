/*
 * Package-private callback with a success hook and a failure hook that takes an int step.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

interface OtaFeatureCallbackInterface {

    void onOtaSuccess();

    void onOtaFailure(int otaStep);
}
