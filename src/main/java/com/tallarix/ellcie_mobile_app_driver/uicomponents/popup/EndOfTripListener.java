package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

/*
 * Listener for end of trip elements.
 */

public interface EndOfTripListener {

    /*
     * Called when the end of trip view is closed.
     */

    void onClose();
}
