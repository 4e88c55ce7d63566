/*
 * Pairs a shown label with a MenuItem key and builds the ordered menu that NavigationAdapter draws
 * and dispatches. getNavigationList reads labels from string resources and adds entries in a fixed
 * order: dashboard, trips, assistance, tutorial and support. The optician test comes next only
 * when the feature check allows it for the current profile status, and shutdown is always last, so
 * the list holds six or seven entries.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.navigation;

import android.content.Context;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry of the navigation menu, with the builder of the navigation list.
 */

public class NavigationItem {
    public String name;
    public MenuItem mMenuItem;
    private static final String TAG = "NavigationItem";

    public NavigationItem(String name, MenuItem menuItem) {
        this.name = name;
        this.mMenuItem = menuItem;
    }

    /**
     * Each value selects one branch of the click switch in NavigationAdapter.
     */
    public enum MenuItem {
        DASHBOARD,
        CONTACT_SUPPORT,
        SHUTDOWN_GLASSES,
        TUTORIAL,
        HISTORY,
        EUROPE_ASSISTANCE,
        OPTICIAN_TEST
    }

    public static List<NavigationItem> getNavigationList(Context context) {
        List<NavigationItem> navigationItems = new ArrayList<>();
        navigationItems.add(new NavigationItem(context.getString(R.string.dashboard), MenuItem.DASHBOARD));
        navigationItems.add(new NavigationItem(context.getString(R.string.my_trips), MenuItem.HISTORY));
        navigationItems.add(new NavigationItem(context.getString(R.string.conciergerie_europe_assistance), MenuItem.EUROPE_ASSISTANCE));
        navigationItems.add(new NavigationItem(context.getString(R.string.tutoriel), MenuItem.TUTORIAL));
        navigationItems.add(new NavigationItem(context.getString(R.string.contact_support), MenuItem.CONTACT_SUPPORT));

       // The loaded profile is read directly, so a profile must exist in ProfileManager before the
       // menu is built.
       String profileStatus = ProfileManager.getInstance(context).getProfile().getProfileStatus();

        if (FeaturePermissionLoader.getInstance().isOpticianTestAllowed(profileStatus)) {
            Logger.d(TAG, "getNavigationList: optician test displayed");
            navigationItems.add(new NavigationItem(context.getString(R.string.testOpticienTextMenu), MenuItem.OPTICIAN_TEST));
        }

        navigationItems.add(new NavigationItem(context.getString(R.string.shutdown_glasses_menu), MenuItem.SHUTDOWN_GLASSES));

        return navigationItems;
    }


}
