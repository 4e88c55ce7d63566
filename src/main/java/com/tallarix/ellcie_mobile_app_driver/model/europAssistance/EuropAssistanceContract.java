/*
 * Holder of a contract's state and its expiration date, the date kept as a raw string.
 */
package com.tallarix.ellcie_mobile_app_driver.model.europAssistance;

public class EuropAssistanceContract
{
    private String mExpirationDate;
    private ContractState mContractState;

    public EuropAssistanceContract(ContractState contractState, String expirationDate)
    {
        mContractState = contractState;
        mExpirationDate = expirationDate;
    }

    /**
     * Throws NullPointerException if the contract was built with a null state.
     */
    public boolean isStarted() { return mContractState.equals(ContractState.STARTED); }
    public String getExpirationDate()
    {
        return mExpirationDate;
    }
}
