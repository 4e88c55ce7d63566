/*
 * Shows the tutorial entry page, which has one tutorial image and two buttons. One button hands
 * control to the tutorial controller and the other skips straight to the dashboard. The toolbar is
 * reset when the view is created, and a page view is reported to analytics each time the fragment
 * resumes.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.tutoriel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.TutorialController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class TutorielPage extends BaseFragment implements View.OnClickListener
{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_tutoriel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Set toolbar
        getMainActivity().setTextBack(null, false);
        getMainActivity().animateToolbarSetting(true);

        // Picasso loads the image without reading or writing its memory cache. fit() waits until
        // the view is measured so the bitmap is scaled to its size, and centerCrop fills the view
        // and trims what overflows.
        ImageView iv_tuto = (ImageView) view.findViewById(R.id.image);

        // Set image
        Picasso.with(getActivity())
            .load(R.drawable.tuto_01_03)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .fit()
            .centerCrop()
            .into(iv_tuto);

        // Set click listeners
        view.findViewById(R.id.tuto_discover).setOnClickListener(this);
        view.findViewById(R.id.tuto_later).setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        // This runs on every resume, not only on first display, so coming back to this page from
        // another screen is counted again.
        super.onResume();

        // Track page view
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.TUTORIAL_PAGE);
    }

    @Override
    public void onClick(View view)
    {
        // Only the two buttons registered in onViewCreated reach here; any other id falls through
        // with no action.
        switch (view.getId())
        {
            case R.id.tuto_discover:
                TutorialController.getInstance(getHomeActivity()).startTutorial();
                break;
            case R.id.tuto_later:
                getHomeActivity().goToDashboard();
                break;
        }
    }
}
