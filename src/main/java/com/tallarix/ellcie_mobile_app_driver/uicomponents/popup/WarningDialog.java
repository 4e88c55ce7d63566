/*
 * Shows a title and a description with one OK button that hands control to PopUpManager for the
 * next dialog. setTitle and setDescription store their text for onCreateDialog and also update the
 * views directly when the dialog already exists, so they work before or after creation.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;

public class WarningDialog extends EllciePopup {
    public static final String TAG = "PermissionRequDialog";

    private MyButton okButton;
    private TextView mReasonTextView;
    private TextView mTitleTextView;
    private String mDescription;
    private String mTitle;

    public WarningDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // This dialog shares its layout with PermissionRequiredDialog, so the view ids below
        // belong to that layout.
        View dialogView = inflater.inflate(R.layout.dialog_permission_required, null);

        okButton = (MyButton) dialogView.findViewById(R.id.button_ok_permission_required);
        mTitleTextView = (TextView) dialogView.findViewById(R.id.title);
        mReasonTextView = (TextView) dialogView.findViewById(R.id.reason_text_dialog_permission);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });
        // The null checks keep the layout's own text when a setter was never called. An empty
        // string would still replace it.
        if(mTitle != null) {
                mTitleTextView.setText(mTitle);
        }
        if(mDescription != null) {
            mReasonTextView.setText(mDescription);
        }

        builder.setView(dialogView);
        return builder.create();
    }

    public void setTitle(String title) {
        mTitle = title;

        // Before creation the view is null, so only the field is set and onCreateDialog applies it
        // later. The same holds for setDescription below.
        if(mTitleTextView != null) {
            mTitleTextView.setText(mTitle);
        }
    }

    public void setDescription(String description) {
        mDescription = description;

        if(mReasonTextView != null) {
            mReasonTextView.setText(mDescription);
        }
    }
}
