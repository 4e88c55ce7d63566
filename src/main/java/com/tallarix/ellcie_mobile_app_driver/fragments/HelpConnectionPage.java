/*
 * Connection-help screen whose three actions all go through the ConnectionFeature singleton. The
 * cannot-connect and change-glasses entries each log their own warning code and move to the
 * pairing controller, while back hides the help page. The dashboard opens it when the change
 * button is pressed without connected, ready glasses.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.features.ConnectionFeature;
import com.tallarix.ellcie_mobile_app_driver.utils.LogEnum;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * Display page with infos to help the user fix connection problem.
 */
public class HelpConnectionPage extends BaseFragment {

    // Private ************************************************************************************
    private static final String TAG = "HelpConnectionPage";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_help_connection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Cant connect message
        view.findViewById(R.id.cant_connect_to_glasses_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pairing entries lead to the same place; only the logged code, WU005 here
                // and WU006 below, tells them apart.
                Logger.w(LogEnum.WU005, "HelpConnectionPage");
                ConnectionFeature.getInstance(getHomeActivity()).goToPairingController();
            }
        });

        view.findViewById(R.id.change_glasses_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w(LogEnum.WU006, "HelpConnectionPage");
                ConnectionFeature.getInstance(getHomeActivity()).goToPairingController();
            }
        });

        // Back
        view.findViewById(R.id.back_connection_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.w(LogEnum.WU007, "HelpConnectionPage");
                // Back pops no fragment itself; hiding the page is left to ConnectionFeature.
                ConnectionFeature.getInstance(getHomeActivity()).hideHelpConnectionPage();
            }
        });
    }
}
