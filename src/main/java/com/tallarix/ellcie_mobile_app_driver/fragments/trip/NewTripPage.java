/*
 * Start-trip screen: it collapses the toolbar, sets the back title, hides the menu and loads a
 * background image that bypasses Picasso's memory cache. An animation update listener on GoView
 * asks TripController to start the trip and also makes GoView clickable for the same request. The
 * contacts button logs an analytics event and switches to SettingsController scrolled to the
 * contact list. isGpsEnabled reports whether GPS or network location is turned on.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.SettingsController;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.GoView;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class NewTripPage extends BaseFragment
{
    private static final String TAG = "NewTripPage";

    private GoView mGoView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_new_trip, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getMainActivity().animateToolbar(false);
        getMainActivity().setTextBack(getString(R.string.new_trip_title), true);
        getHomeActivity().hideMenu();

        mGoView = view.findViewById(R.id.go_view);

        // On each animation update the same click handler is registered again, and the trip start
        // is also requested directly, so the request is made every time this callback runs.
        mGoView.setAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Logger.d(TAG, "onAnimationUpdate()");
                Logger.d(TAG, "onViewCreated: update listener");
                mGoView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        TripController.getInstance(getHomeActivity()).onStartTripRequiredByUser();
                    }
                });
                TripController.getInstance(getHomeActivity()).onStartTripRequiredByUser();
            }
        });

        ImageView background = view.findViewById(R.id.background);
        // NO_CACHE skips reading the image from Picasso's memory cache and NO_STORE skips storing
        // it there. fit() waits until the ImageView is measured and then resizes the image to its
        // bounds.
        Picasso.with(getActivity())
                .load(R.drawable.dashboard_centre_2)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .fit().into(background);

        view.findViewById(R.id.show_contacts).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EllcieAnalyticsHelper.sendEvent(getHomeActivity(),
                        "alert_passengers_used");

                // The settings controller is activated first, then told to scroll to the contact
                // list.
                getHomeActivity().callNextController(SettingsController.getInstance(getHomeActivity()));
                SettingsController.getInstance(getHomeActivity()).scrollToContactList();
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        Logger.d(TAG, "onDestroyView()");
        super.onDestroyView();
        // Cleared after the view is destroyed so the fragment does not hold on to GoView beyond
        // the view's lifetime.
        mGoView = null;
    }

    private void goToNextPage()
    {
        // Shown straight through the fragment manager without a tag rather than through
        // PopUpManager.
        NewTripAlertDialog newTripAlertDialog = new NewTripAlertDialog();

        newTripAlertDialog.show(getFragmentManager(), null);
    }

    /**
     * Logs the state of each provider and the best enabled provider. The result counts only GPS or
     * network, so with GPS off and network on it returns true, and a passive-only setup returns
     * false. A null LocationManager also yields true.
     */
    public boolean isGpsEnabled()
    {
        LocationManager lm = (LocationManager)getHomeActivity().getSystemService(Context.LOCATION_SERVICE);
        Logger.d(TAG, "isGpsEnabled:" + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Logger.d(TAG, "isGpsEnabled:" + lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        Logger.d(TAG, "isGpsEnabled:" + lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));

        String provider  = lm.getBestProvider (new Criteria(), true);
        Logger.d(TAG, "isGpsEnabled:" + provider);


        return (lm==null
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
               || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
