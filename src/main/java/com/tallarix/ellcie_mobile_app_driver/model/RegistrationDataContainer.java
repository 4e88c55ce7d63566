/*
 * Holds three registration-flow flags for the whole process in one lazily created instance:
 * whether the terms (CGU) box was checked, whether newsletter mail is allowed, and whether a new
 * registration has been processed. All three start false, and reset puts them back to false.
 */
package com.tallarix.ellcie_mobile_app_driver.model;

public class RegistrationDataContainer {

    private static RegistrationDataContainer    sInstance   = null;
    private boolean                             mCguChecked;
    private boolean                             mNewLetterAllowed;
    private boolean                             mRegistrationProcessed;


    public static RegistrationDataContainer getInstance() {
        if (sInstance == null) {
            sInstance = new RegistrationDataContainer();
        }
        return sInstance;
    }

    /**
     * reset sets the starting values, so the constructor and reset cannot drift apart.
     */
    private RegistrationDataContainer() {
        reset();
    }

    public void reset() {
        mCguChecked = false;
        mNewLetterAllowed = false;
        mRegistrationProcessed = false;
    }

    public void        setNewRegistrationProcessed(boolean state)
    {
        mRegistrationProcessed = state;
    }
    public boolean      isNewRegistrationProcessed()
    {
        return mRegistrationProcessed;
    }


    public void        setNewLetterAllowed(boolean state)
    {
        mNewLetterAllowed = state;
    }

    public boolean      isNewletterAllowed()
    {
        return mNewLetterAllowed;
    }

    public void        setCguChecked(boolean state)
    {
        mCguChecked = state;
    }


    public boolean    isCguChecked()
    {
        return mCguChecked;
    }

}
