/*
 * Shows the security information page inside the settings toolbar and reports the user's
 * acceptance to the inscription controller when the OK button is tapped. The toolbar's settings
 * state is turned on once the view exists and turned off again when the view is destroyed, so the
 * page leaves the toolbar as it found it.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.InscriptionController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;

/**
 * Security data page.
 */
public class SecurityDataPage extends BaseFragment implements View.OnClickListener{

    ///////////////////////////////////////// System Methods ///////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the animateToolbarSetting(true) from onViewCreated, so leaving this page returns
        // the toolbar to its non-settings state.
        getMainActivity().animateToolbarSetting(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_security, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMainActivity().setTextBack(null, false);
        getMainActivity().animateToolbarSetting(true);

        // The OK button has its own listener, so this tap goes straight to the inscription
        // controller and does not pass through the page's onClick.
        view.findViewById(R.id.security_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InscriptionController.getInstance(getHomeActivity()).onSecurityInfoValidateByUser();
            }
        });
    }
    /////////////////////////////////// Instance Methods ///////////////////////////////////////////

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
