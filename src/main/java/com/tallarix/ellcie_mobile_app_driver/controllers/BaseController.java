/*
 * Common base for the screen controllers: it keeps the HomeActivity used for fragment navigation,
 * a link to the controller shown before this one, and an active flag that onCreate clears and
 * subclasses set on attach and clear on detach.
 */
package com.tallarix.ellcie_mobile_app_driver.controllers;

import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.model.ILifeAppCycleListener;

abstract public class BaseController implements IController, ILifeAppCycleListener {

    protected HomeActivity mActivity;
    protected BaseController mPreviousController;
    protected boolean mIsActive;


    public BaseController(HomeActivity activity) {
        mActivity = activity;
        mIsActive = false;
    }

    public final BaseController getPreviousController() {
        return mPreviousController;
    }

    public final void setPreviousController(BaseController previousController) {
        mPreviousController = previousController;
    }

    @Override
    @CallSuper
    public void onCreate() {
        mIsActive = false;
    }
    public void navigateTo(Fragment fragment) {
        // Delegates with no null check, so mActivity must be set; some subclasses clear it on
        // detach or destroy.
        mActivity.navigateTo(fragment);
    }

}
