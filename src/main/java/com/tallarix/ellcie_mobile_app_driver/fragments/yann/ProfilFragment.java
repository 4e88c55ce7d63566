/*
 * Shows the stored user name, e-mail, device name and device MAC address as plain text in four
 * fields of the profile layout, then sets the activity title once the view exists. The values are
 * read from shared preferences each time the view is created, so they match what is stored at that
 * moment.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.yann;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.commonApp.SharedPreferencesController;

/**
 * Fragment displaying the stored user and device profile.
 */
@Deprecated
public class ProfilFragment extends Fragment
{
    // Attributes ------------------------------------------------------------------------------- //
    // Private
    private static final String TAG = "Robin";

    /**
     * These hold the last values read in onCreateView. They start empty and are used only to fill
     * the text views.
     */
    private String username = "";
    private String mail = "";
    private String deviceName = "";
    private String macAdress = "";

    // -------------------------------------------- Life cycle -------------------------------------------- //


    public ProfilFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // All four reads go through the same controller instance and pass the hosting activity, so
        // they rely on the fragment being attached when its view is created.
        username = SharedPreferencesController.getInstance().getUserName(getActivity());
        mail = SharedPreferencesController.getInstance().getMail(getActivity());
        macAdress = SharedPreferencesController.getInstance().getDeviceMacAdress(getActivity());
        deviceName = SharedPreferencesController.getInstance().getDeviceName(getActivity());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profil, container, false);

        TextView mailView = (TextView) view.findViewById(R.id.profil_mail);
        TextView nameView = (TextView) view.findViewById(R.id.profil_name);
        TextView deviceNameView = (TextView) view.findViewById(R.id.profil_device_name);
        TextView macAdressView = (TextView) view.findViewById(R.id.profil_device_address);

        // Each stored value is copied straight into its view with no formatting; an empty string
        // leaves that field blank.
        mailView.setText(mail);
        nameView.setText(username);
        deviceNameView.setText(deviceName);
        macAdressView.setText(macAdress);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // This runs after onCreateView has returned the view, and it replaces whatever title the
        // activity showed before.
        getActivity().setTitle("Profil");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

}
