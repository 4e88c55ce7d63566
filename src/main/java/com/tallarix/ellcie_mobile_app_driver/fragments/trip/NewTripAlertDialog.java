/*
 * Dialog asking whether to continue the previous trip or start a new one. The answer goes to the
 * callback given to setCallback: true for the "old" button, and false for the "new" button or a
 * cancel. Each of these three paths then asks PopUpManager to show its next dialog. setCallback
 * must be called before the dialog can be used, because every handler dereferences both fields.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallarix.ellcie_mobile_app_driver.HomeActivity;
import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

public class NewTripAlertDialog extends DialogFragment
{
    private EllcieCallbackGetBoolean mCbContinuedTrip;
    private HomeActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Returns the default, so the dialog's content comes only from onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setCallback(EllcieCallbackGetBoolean cb, HomeActivity activity)
    {
        mCbContinuedTrip = cb;
        mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Inflated with a null parent because AlertDialog.Builder.setView attaches the view to the
        // dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alert_new_trip, null);
        view.findViewById(R.id.dialog_new_trip_new).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCbContinuedTrip.done(false);
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        view.findViewById(R.id.dialog_new_trip_old).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mCbContinuedTrip.done(true);
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        alertDialog.setView(view);

        return (alertDialog.create());
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Dismissing with back or a tap outside is reported the same way as the "new" button.
        mCbContinuedTrip.done(false);
        PopUpManager.getInstance(mActivity).forceShowNextDialog();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and the window can also
        // be null, so both are checked before styling.
        if (getDialog() == null)
            return;
        if (getDialog().getWindow() != null)
        {
            // A transparent window background lets the layout's own background shape show, with a
            // custom enter and exit animation.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setWindowAnimations(R.style.MyAnimation_Window);
        }
    }
}
