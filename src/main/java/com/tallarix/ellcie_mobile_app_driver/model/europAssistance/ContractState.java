/*
 * Three lifecycle states of a contract: not yet started, running, expired.
 */
package com.tallarix.ellcie_mobile_app_driver.model.europAssistance;

public enum ContractState {
    NOT_STARTED,
    STARTED,
    EXPIRED,
}
