/*
 * Shows one of several fixed explanations, chosen by the permission kind passed to
 * setTargetPermission, with an OK button that hands control to PopUpManager for the next dialog.
 * setTargetPermission has to run before the dialog is created, because onCreateDialog calls equals
 * on the stored value.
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

public class PermissionRequiredDialog extends EllciePopup {
  public static final String TAG = "PermissionRequDialog";

  private MyButton okButton;
  private Permission mPermission;
  private TextView mReasonTextView;

  /**
   * Each constant selects one explanation string in onCreateDialog. A constant with no matching
   * branch leaves the text view with whatever the layout sets.
   */
  public enum Permission {
    PHONE_STATE, CONTACTS, GPS, CALL, WRITE_EXTERNAL_STORAGE
  }

  public PermissionRequiredDialog() {
  }

  public void setTargetPermission(Permission permission) {
    mPermission = permission;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View dialogView = inflater.inflate(R.layout.dialog_permission_required, null);

    okButton = (MyButton) dialogView.findViewById(R.id.button_ok_permission_required);
    mReasonTextView = (TextView) dialogView.findViewById(R.id.reason_text_dialog_permission);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PopUpManager.getInstance(mActivity).forceShowNextDialog();
      }
    });

    // The chain compares the stored value against each constant in turn and sets exactly one
    // string. The GPS branch passes the resource id straight to setText, which resolves it to the
    // same kind of string that the getString calls produce in the other branches.
    if (mPermission.equals(Permission.CONTACTS)) {
      mReasonTextView.setText(mActivity.getString(R.string.dialog_informations_contacts_access_permission));
    } else if (mPermission.equals(Permission.PHONE_STATE)) {
      mReasonTextView.setText(mActivity.getString(R.string.dialog_informations_phone_state_permission));
    } else if (mPermission.equals(Permission.GPS)) {
      mReasonTextView.setText(R.string.dialog_informations_gps_access_permission);
    } else if (mPermission.equals(Permission.WRITE_EXTERNAL_STORAGE)) {
      mReasonTextView.setText(mActivity.getString(R.string.dialog_informations_storage_access_permission));
    } else if (mPermission.equals(Permission.CALL)) {
      mReasonTextView.setText(mActivity.getString(R.string.dialog_informations_call_access_permission));
    }

    builder.setView(dialogView);
    return builder.create();
  }
}
