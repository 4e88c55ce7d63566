/*
 * Shows a yes/no popup from the dialog_alert_yes_no layout. The setters store the message, the
 * button labels, the callbacks and the button orientation; onCreateDialog reads them once, so
 * setter calls after the dialog is built don't change it. Each button calls its callback with true
 * if one is set, dismisses the dialog and tells PopUpManager to show its next dialog. Cancelling
 * reports to the no callback only. Null callbacks are allowed throughout.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.PopUpManager;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

public class YesNoDialog extends EllciePopup {

    private String                      mText;
    private EllcieCallbackGetBoolean    mCbYes;
    private EllcieCallbackGetBoolean    mCbNo;
    /**
     * Label for the yes button; a null label leaves the button text empty.
     */
    private String                      mPositiveText;
    private String                      mNegativeText;
    /**
     * Passed to LinearLayout.setOrientation, so the default 0 is HORIZONTAL; LinearLayout.VERTICAL
     * (1) triggers the resizing block in onCreateDialog.
     */
    private int                         mOrientationButtonsLayout = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View popUpView = inflater.inflate(R.layout.dialog_alert_yes_no, null);

        TextView    textView = (TextView)popUpView.findViewById(R.id.reason_text_yes_no);
        textView.setText(mText);

        final LinearLayout    linearLayout = (LinearLayout) popUpView.findViewById(R.id.container_yes_no_buttons);
        linearLayout.setOrientation(mOrientationButtonsLayout);

        Button    yesButton = (Button) popUpView.findViewById(R.id.yes_yesno_dialog);
        yesButton.setText(mPositiveText);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The yes button notifies PopUpManager before its callback and dismiss, while the
                // no button notifies it last; reordering either one changes what has run when the
                // next dialog appears.
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
                if (mCbYes != null)
                    mCbYes.done(true);
                dismiss();
            }
        });

        Button    noButton = (Button) popUpView.findViewById(R.id.no_yesno_dialog);
        noButton.setText(mNegativeText);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCbNo != null)
                   mCbNo.done(true);
                dismiss();
                PopUpManager.getInstance(mActivity).forceShowNextDialog();
            }
        });

        final View separator = popUpView.findViewById(R.id.separator_yesno_dialog);
        // Same view as linearLayout, looked up again by the same id.
        final View    buttonsView = popUpView.findViewById(R.id.container_yes_no_buttons);

        // Only the vertical layout is resized here; the horizontal one keeps the sizes from the
        // XML.
        if (mOrientationButtonsLayout == LinearLayout.VERTICAL) {

            int     buttonsHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, new DisplayMetrics());
            int     separatorHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, new DisplayMetrics());
            int     buttonWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, new DisplayMetrics());
            int     separatorWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, new DisplayMetrics());
            // A height of 0 with a weight lets the weight split the free height. Yes and no get 4
            // each and the separator 2, so if no other child has a weight, that is 40%, 20% and
            // 40%.
            yesButton.setLayoutParams(new    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonsHeight, 4));
            noButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonsHeight, 4));

            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonsHeight, 2));
            // The container's own params give it weight 10 in its parent, matching the 4 + 2 + 4
            // of its children.
            buttonsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, separatorHeight , 10));
        }

        builder.setView(popUpView);

        return builder.create();
    }

    /**
     * Set the text of the dialog
     *
     * @param text      The text to display
     */
    public void    setText(String text) {
        mText = text;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel reports to the same callback as the no button, also with true, but unlike the
        // buttons it doesn't notify PopUpManager.
        if (mCbNo != null)
            mCbNo.done(true);
        super.onCancel(dialog);
    }

    /**
     * Set the positive button callback
     *
     * @param positiveString    The positive string
     * @param cb                The callback
     */
    public void setPositiveButton(String positiveString, EllcieCallbackGetBoolean cb)
    {
        mPositiveText = positiveString;
        // A null cb is allowed; the yes button then only dismisses and notifies PopUpManager.
        mCbYes = cb;
    }

    /**
     * Set the negative button callback
     *
     * @param negativeString The negative string
     * @param cb            The callback
     */
    public void setNegativeButton(String negativeString, EllcieCallbackGetBoolean cb)
    {
        mNegativeText = negativeString;
        // A null cb is allowed here too; cancelling and the no button then fire nothing.
        mCbNo = cb;
    }

    /**
     * Set the buttons orientation
     *
     * @param orientation   The LinearLayout orientation of the buttons container
     */
    public void    setButtonOrientation(int orientation) {
        mOrientationButtonsLayout = orientation;
    }
}
