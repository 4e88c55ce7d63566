package com.tallarix.ellcie_mobile_app_driver.features;

/**
 * EventBus message by which a feature moves itself on to its next step (see Feature.onMessage).
 */
public class FeatureMessageEvent {
}
