/*
 * Shows the start page of linking, with a glasses image and one start button. In graphic mode the
 * button opens DeviceListPage directly. Otherwise it logs IA001 and starts the scan procedure
 * through the ScanController singleton for the host activity.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.linking;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.ScanController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class LinkingStartPage extends BaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_linking_start, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.linkink_start).setOnClickListener(this);
        // The image is loaded with memory caching disabled both ways, so each view creation
        // reloads the drawable.
        Picasso.with(getActivity())
                .load(R.drawable.lunette03)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into((ImageView)view.findViewById(R.id.image));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.linkink_start: {
                // Graphic mode skips the real Bluetooth scan and goes straight to the device list.
                if (graphicMode()) {
                    navigateTo(new DeviceListPage());
                }
                else {
                    // The log code is written before the scan starts, so the entry precedes
                    // anything the scan procedure logs.
                    Logger.i(LogEnum.IA001, "");
                    ScanController.getInstance(getHomeActivity()).startScanProcedure();
                }
                break;
            }

            default: break;
        }
    }
}
