/*
 * Shared fragment helpers: the root view is made focusable and clickable once it is created, the
 * hosting activity is reached through casts to HomeActivity or MainActivity, the soft keyboard can
 * be hidden, and graphicMode gives subclasses a switch that DashboardPage checks before muting
 * glasses or localizing.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.MainActivity;

/**
 * Base class for Android Fragment. It just contain some utils functions.
 */
public class BaseFragment extends Fragment {

    /**
     * Makes the root view focusable and clickable.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A clickable root consumes touches on its empty areas, so they do not reach views stacked
        // beneath this fragment.
        view.setFocusable(true);
        view.setClickable(true);
    }

    /**
     * Navigates to the given fragment through the main activity.
     * @deprecated
     */
    @Deprecated
    public void navigateTo(Fragment fragment) {
        // Skips navigation when the fragment is detached, because getMainActivity would then
        // return null.
        if (getActivity() != null) {
            getMainActivity().navigateTo(fragment);
        }
    }

    public HomeActivity getHomeActivity() {
        // A plain cast: a null activity yields null, and an activity of another type throws
        // ClassCastException.
        return (HomeActivity) getActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected void hideKeyboard() {
        View view = getHomeActivity().getCurrentFocus();

        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getHomeActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(),
                                                           0);
            }
        }
    }

    public boolean graphicMode() {
        // Returns false here, so DashboardPage still mutes the glasses and handles localize unless
        // a subclass overrides this.
        return false;
    }
}
