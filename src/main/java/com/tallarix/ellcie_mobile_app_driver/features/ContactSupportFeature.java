/*
 * Sends a support issue to Firebase while the feature is started and returns a status code. If the
 * feature is not started, it logs a warning and returns 1. If the network is unavailable, it shows
 * a cancelable network-required popup and returns 2. Otherwise it pushes the issue and returns 0.
 * One static instance is rebound to the latest activity on each getInstance and cleared on
 * destroy.
 */
package com.tallarix.ellcie_mobile_app_driver.features;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.NetworkManager;
import com.tallarix.ellcie_mobile_app_driver.model.SupportIssue;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.NetworkRequiredAlertDialog;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class ContactSupportFeature extends Feature
{
    private static final String TAG = "ContactSupportFeature";
    private static ContactSupportFeature sInstance;

    /**
     * Status codes returned by sendIssue; only the last one comes with a popup.
     */
    public static final int ERROR_CODE_NO_ERROR = 0;
    public static final int ERROR_CODE_FEATURE_UNAVAILABLE = 1;
    public static final int ERROR_NETWORK_UNAVAILABLE =  2;





    public static ContactSupportFeature getInstance(HomeActivity activity)
    {
        if(sInstance == null)
        {
            sInstance = new ContactSupportFeature();
        }
        sInstance.setActivity(activity);
        return sInstance;
    }

    private ContactSupportFeature()
    {

    }

    @Override
    protected void onStartFeature()
    {
        Logger.i(LogEnum.IS004,TAG);
    }

    @Override
    protected void onStopFeature()
    {

    }

    /**
     * A network failure is reported both by the returned code and by the popup shown here.
     */
    public int sendIssue(SupportIssue issue)
    {
        Logger.d(TAG, "sendIssue()");
        if(!isStarted())
        {
            Logger.w(LogEnum.W9001, TAG);
            return ERROR_CODE_FEATURE_UNAVAILABLE;
        }
        else if(!NetworkManager.networkIsAvailable(mActivity))
        {
            NetworkRequiredAlertDialog networkRequiredAlertDialog = new NetworkRequiredAlertDialog();
            networkRequiredAlertDialog.setActivity(mActivity);
            networkRequiredAlertDialog.setCancelable(true);
            PopUpManager.getInstance(mActivity).show(networkRequiredAlertDialog, "popup_network_required");
            return ERROR_NETWORK_UNAVAILABLE;
        }
        else
        {
            // Returns the no-error code as soon as the issue has been handed to the Firebase
            // helper.
            FirebaseDataHelper.getInstance().pushSupportIssue(issue);
            return ERROR_CODE_NO_ERROR;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        sInstance = null;
    }


}
