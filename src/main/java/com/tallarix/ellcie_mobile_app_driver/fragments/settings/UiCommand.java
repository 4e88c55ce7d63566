package com.tallarix.ellcie_mobile_app_driver.fragments.settings;

/**
 * Holds the id of a view to scroll to.
 */

public class UiCommand {
    /**
     * Stays 0 until scrollTo is called; the last call wins.
     */
    private int mScrollViewId = 0;

    public void scrollTo(int viewId) {
        mScrollViewId = viewId;
    }

    public int getViewIdToScroll() {
        return mScrollViewId;
    }

}
