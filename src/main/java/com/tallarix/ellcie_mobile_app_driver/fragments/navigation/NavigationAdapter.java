/*
 * Shows each NavigationItem as a row with its label and turns a tap on that row into the matching
 * HomeActivity action. The list and activity are kept by reference. getCount sizes the menu from
 * the list and getView builds each row. The row's click listener reads the entry again by position
 * when tapped, so the list must keep the same order while the menu is shown. getItem and getItemId
 * return no item data, so entries are reached only through the stored list.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.navigation;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.popup.YesNoConfirmDialog;

import java.util.List;

public class NavigationAdapter extends BaseAdapter {

    private List<NavigationItem> navigationItems;
    private HomeActivity mActivity;

    public NavigationAdapter(List<NavigationItem> navigationItems, HomeActivity activity) {
        this.navigationItems = navigationItems;
        this.mActivity = activity;
    }

    @Override
    public int getCount() {
        return navigationItems.size();
    }


    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused. Passing parent with
        // false gives the row its layout params without attaching it, so the list view adds the
        // returned view itself.
        View itemView = mActivity.getLayoutInflater().inflate(R.layout.item_navigation, parent, false);

        TextView navigationText = itemView.findViewById(R.id.navigation_text);
        navigationText.setText(navigationItems.get(position).name);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                NavigationItem.MenuItem mMenuItem = navigationItems.get(position).mMenuItem;

                // An entry built with a null MenuItem still shows its label, but tapping it does
                // nothing.
                if (mMenuItem == null) {
                    return;
                }

                switch (mMenuItem) {
                    case DASHBOARD:
                        mActivity.goToDashboard();
                        break;
                    case EUROPE_ASSISTANCE:
                        // The assistance call goes through a yes/no dialog first. The yes callback
                        // calls callEuropAssistance whatever boolean it gets, and the no callback
                        // is empty, so declining starts nothing.
                        YesNoConfirmDialog yesNoDialog = new YesNoConfirmDialog();
                        yesNoDialog.setActivity(mActivity);
                        yesNoDialog.setText(mActivity.getString(R.string.confirm_call_europe_assistance_dialog));
                        yesNoDialog.setCallbackYesNo(new EllcieCallbackGetBoolean() {
                            @Override
                            public void done(boolean b) {
                                mActivity.callEuropAssistance();
                            }
                        }, new EllcieCallbackGetBoolean() {
                            @Override
                            public void done(boolean b) {
                            }
                        });
                        PopUpManager.getInstance(mActivity).show(yesNoDialog, "popup_call_europe_assistance");
                        break;
                    case HISTORY:
                        mActivity.goToHistoryPage();
                        break;
                    case CONTACT_SUPPORT:
                        mActivity.goToContactSupportPage();
                        break;
                    case TUTORIAL:
                        mActivity.goToTutorialPage();
                        break;
                    case OPTICIAN_TEST:
                        mActivity.goToOpticianTest();
                        break;
                    case SHUTDOWN_GLASSES:
                        mActivity.confirmShutdownGlasses();
                        break;

                    // Every MenuItem value has its own case above, so none of them reaches this
                    // branch.
                    default:
                        break;
                }
            }
        });

        return itemView;
    }
}
