/*
 * Shows a titled dialog with a dropdown of strings and two buttons. The chosen string or a refusal
 * is reported through two callbacks, and PopUpManager is then asked to show its next dialog. The
 * title and the items can be set before or after the dialog is built. Each setter stores its value
 * in a field that onCreateDialog reads, and also pushes it into the view when the view already
 * exists. setCallbacksYesNo has to run before any button press or cancel, because both paths call
 * the stored callbacks without checking for null.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetString;

import java.util.ArrayList;

public class ListSelectionDialog extends EllciePopup {
    private static final String TAG = "BirhtDateSelectDialog";

    private TextView mTitleEditText;
    private Spinner mSpinnerItems;
    private String mTitle;
    private ArrayList<String> mItems;
    private EllcieCallbackGetString mCbYes;
    private EllcieCallbackGetBoolean mCbNo;

    public ListSelectionDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder and the inflater take their context from the inherited mActivity field, not
        // from getActivity().
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View dialogView = inflater.inflate(R.layout.dialog_select_item, null);

        if(mActivity == null) throw new IllegalAccessError("No activity attached to this EllciePopup");

        mTitleEditText = (TextView) dialogView.findViewById(R.id.title_select_item_layout);
        if(mTitle != null) mTitleEditText.setText(mTitle);

        mSpinnerItems = (Spinner) dialogView.findViewById(R.id.gender_spinner_select_item_layout);
        // With no items yet, the spinner is left without an adapter until setItems supplies one
        // after creation.
        if(mItems != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mItems);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            mSpinnerItems.setAdapter(dataAdapter);
            // Touching the spinner hides the soft keyboard first. Returning false leaves the touch
            // unconsumed, so the spinner still opens its dropdown as usual.
            mSpinnerItems.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    return false;
                }
            });
        }

        // The arrow icon next to the spinner opens the same dropdown by simulating a click on the
        // spinner.
        ImageView dropdownView = (ImageView) dialogView.findViewById(R.id.icone_arrow_select_item_layout);
        dropdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSpinnerItems.performClick();
                hideKeyboard();
            }
        });

        Button yesButton = (Button) dialogView.findViewById(R.id.dialog_ok_button_select_item_layout);
        Button noButton = (Button) dialogView.findViewById(R.id.dialog_cancel_button_select_item_layout);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the toString text of the selected entry, which is the same
                // string shown in the list.
                mCbYes.done(mSpinnerItems.getSelectedItem().toString());
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        // A refusal is reported as done(true). The boolean carries no choice, only the fact that
        // the user declined.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbNo.done(true);
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-press or outside-touch cancellation counts as a refusal, but only while the dialog
        // is cancelable. Unlike the two buttons, this path does not call PopUpManager.
        if(isCancelable()) mCbNo.done(true);

        super.onCancel(dialog);
    }

    public void setCallbacksYesNo(@NonNull EllcieCallbackGetString yesCb, @NonNull EllcieCallbackGetBoolean noCb ) {
        mCbYes = yesCb;
        mCbNo = noCb;
    }

    public void setTitle(String title) {
        mTitle = title;
        if(mTitleEditText != null) mTitleEditText.setText(mTitle);
    }

    /**
     * A list replaced after creation gets a new adapter with the same item and dropdown layouts as
     * onCreateDialog. The touch listener stays in place, since it belongs to the spinner and not
     * to the adapter.
     */
    public void setItems(ArrayList<String> items) {
        mItems = items;
        if(mSpinnerItems != null) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, mItems);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            mSpinnerItems.setAdapter(dataAdapter);
        }
    }

    /**
     * The keyboard is hidden only when some view in the activity holds focus, because its window
     * token is needed for the request.
     */
    private void hideKeyboard() {
        View view = mActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
