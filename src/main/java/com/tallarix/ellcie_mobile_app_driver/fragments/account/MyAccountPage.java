/*
 * Shows the account summary: the user's full name, an underlined link to the terms page and a
 * button that signs the user out. When the glasses report a non-empty serial number, it also shows
 * the expiry date of an assistance contract read from Firebase. The fragment is the click listener
 * for the avatar, the name row and the terms link, and onClick dispatches on the view id. The
 * contract callback can arrive after the page is gone, so it checks isAdded before touching the
 * view or resources.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.account;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetGeneric;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.commonApp.ConvertersApp;
import com.tallarix.ellcie_mobile_app_driver.controllers.UserAccountController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.fragments.settings.CGUPage;
import com.tallarix.ellcie_mobile_app_driver.model.EllcieAnalyticsHelper;
import com.tallarix.ellcie_mobile_app_driver.model.Firebase.FirebaseDataHelper;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;
import com.google.firebase.database.DataSnapshot;

public class MyAccountPage extends BaseFragment implements View.OnClickListener{

    private static final String TAG = "MyAccountPage";
    /**
     * Made visible and filled only when contract data is found for the glasses.
     */
    private TextView mUntilDateEuropAssistanceContract;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_my_account, container, false);

        // INVISIBLE hides the renew view but keeps its space in the layout, unlike GONE.
        v.findViewById(R.id.renew_assistance_drive).setVisibility(View.INVISIBLE);

        // The fragment handles this click itself through onClick.
        v.findViewById(R.id.avatar_imageview_my_account_fragment).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clears the back label that the edition page sets while it is shown.
        getMainActivity().setTextBack(null, false);
        getMainActivity().animateToolbarSetting(true);

        TextView textView_user_name = (TextView) view.findViewById(R.id.text_view_user_name);

        textView_user_name.setText(ProfileManager.getInstance(getContext()).getFirstNameLastName());

        view.findViewById(R.id.ll_name_edit).setOnClickListener(this);

        mUntilDateEuropAssistanceContract = (TextView) view.findViewById(R.id.until_date_europ_asisstance_textview);

        TextView cgu = (TextView) view.findViewById(R.id.cgu);
        // setPaintFlags replaces all existing paint flags with the underline flag alone.
        cgu.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        cgu.setOnClickListener(this);

        Button buttonChangeAccount = (Button) view.findViewById(R.id.my_account_change);

        buttonChangeAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.v(TAG, " click on 'change account'");
                getHomeActivity().signOutByUser();
            }
        });

        // show in MyAccount Page the date of expiration of European Assistant
        if (!Glasses.getInstance().getSerialNumber().equals("")) {
            FirebaseDataHelper fdh = FirebaseDataHelper.getInstance();

            fdh.getEuropAssistanceContract(Glasses.getInstance().getSerialNumber(), new EllcieCallbackGetGeneric<DataSnapshot>() {
                @Override
                public void done(@Nullable DataSnapshot dataSnapshot) {
                    // The callback can fire after the fragment is detached. Returning early avoids
                    // getString and getContext, which need an attached fragment.
                    if (!isAdded()) {
                        return;
                    }
                    // A null snapshot means the read failed. A snapshot whose value is null means
                    // no contract is stored.
                    if (dataSnapshot == null) {
                        Logger.e(TAG, "onViewCreated: impossible to get europ assistance contract");
                    } else if (dataSnapshot.getValue() != null) {
                        Logger.d(TAG, "onViewCreated: europ assistance contract available: " + dataSnapshot.toString());
                        // Both dates are read as text and parsed as long timestamps, so a
                        // non-numeric value makes Long.valueOf throw. fromDate is only logged.
                        Long fromDate = Long.valueOf(dataSnapshot.child("fromDate").getValue().toString());
                        Long toDate = Long.valueOf(dataSnapshot.child("toDate").getValue().toString());

                        String fromDateFormat = ConvertersApp.convertTimestampToDate(fromDate, getContext());
                        String toDateFormat = ConvertersApp.convertTimestampToDate(toDate, getContext());

                        Logger.d(TAG, "onViewCreated: formattedFromDate: " + fromDateFormat);
                        Logger.d(TAG, "onViewCreated: formattedFromDate: " + toDateFormat);
                        // Only the end date is displayed, prefixed with the "expires on" string.
                        String textExpirationDate = getString(R.string.expires_on) + " " + toDateFormat;
                        mUntilDateEuropAssistanceContract.setVisibility(View.VISIBLE);
                        mUntilDateEuropAssistanceContract.setText(textExpirationDate);
                    } else {
                        Logger.d(TAG, "onViewCreated: no europ assistance contract: " + dataSnapshot.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EllcieAnalyticsHelper.trackPage(getHomeActivity(), EllcieAnalyticsHelper.Page.MY_ACCOUNT_PAGE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }



    @Override
    public void onClick(View v) {
        // The avatar and the name row share one case and both open the edition page. The terms
        // link opens CGUPage, and other ids are ignored.
        switch(v.getId()){
            case R.id.avatar_imageview_my_account_fragment:
            case R.id.ll_name_edit:
                UserAccountController.getInstance(getHomeActivity()).goToAccountEditionPage();
                break;

            case R.id.cgu:
                getMainActivity().navigateTo(new CGUPage());
                break;
        }

    }
}
