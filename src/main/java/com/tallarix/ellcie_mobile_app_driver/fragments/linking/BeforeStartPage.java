/*
 * Shows the page before a linking trip: it hides the action bar, shows a glasses image and opens
 * the Bluetooth activation dialog. The OK button moves on to LinkingStartPage, and the wait button
 * returns to the previous back stack entry. Page views are reported to analytics each time the
 * page resumes.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class BeforeStartPage extends BaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The support action bar can be absent, so it is checked before hiding to avoid a null
        // dereference.
        if (getMainActivity().getSupportActionBar() != null)
            getMainActivity().getSupportActionBar().hide();

        View view = inflater.inflate(R.layout.page_before_start, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.before_ok).setOnClickListener(this);
        view.findViewById(R.id.before_wait).setOnClickListener(this);
        view.findViewById(R.id.fab).setOnClickListener(this);
        // With NO_CACHE and NO_STORE, Picasso neither reads this image from its memory cache nor
        // stores it there.
        Picasso.with(getActivity())
                .load(R.drawable.lunette02)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into((ImageView)view.findViewById(R.id.image));

        // The dialog is built and shown in onViewCreated, so it appears each time this page's view
        // is created, not only the first time.
        BluetoothActivationAlertDialog dialog = new BluetoothActivationAlertDialog();
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking in onResume rather than onCreate records a page view each time the page becomes
        // visible again.
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.BEFORE_TRIP_PAGE);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.before_ok: {
                navigateTo(new LinkingStartPage());
                break;
            }

            case R.id.before_wait: {
                // This returns to whatever entry is below this page on the fragment back stack.
                getFragmentManager().popBackStack();
                break;
            }

            default: break;
        }
    }
}
