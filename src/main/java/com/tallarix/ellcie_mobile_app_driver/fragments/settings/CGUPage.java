/*
 * Inflates the CGU layout into a settings page and, once its view exists, clears the toolbar back
 * text and switches the toolbar into its settings state.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;

/**
 * CGU page.
 */
@Deprecated
public class CGUPage extends BaseFragment implements View.OnClickListener{

    ///////////////////////////////////////// System Methods ///////////////////////////////////////
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
       super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.page_cgu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls need the view to exist, which is why they run here and not in onCreateView.
        getMainActivity().setTextBack(null, false);
        getMainActivity().animateToolbarSetting(true);
   }

    /////////////////////////////////// Instance Methods ///////////////////////////////////////////

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }
}
