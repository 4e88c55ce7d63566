package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

class LinkingSimulator {
    // Number of searches; in graphic mode fake glasses are shown only when it is even.
    public int countSearch = 0;

    /**
     * Built when the class loads, so getInstance always returns this same instance.
     */
    public static final LinkingSimulator ourInstance = new LinkingSimulator();

    /**
     * Singleton for the linking phase simulation.
     *
     * @return the unique {@link LinkingSimulator} instance
     */
    public static LinkingSimulator getInstance() {
        return ourInstance;
    }

    private LinkingSimulator() {
    }
}
