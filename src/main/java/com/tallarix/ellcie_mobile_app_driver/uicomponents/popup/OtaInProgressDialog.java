/*
 * Shows a long-running operation in two phases: an animated initial view, then a started view
 * whose image fills in as the percentage grows. onCreateDialog looks up the views and starts the
 * initial animation. onOtaStarted stops that animation and swaps the two layouts. setPercentage
 * then updates the clipped image and the percentage text. Both update methods check their views
 * for null, so calls made before the dialog is built are ignored instead of failing.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents.popup;

import android.app.Dialog;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

public class OtaInProgressDialog extends EllciePopup {
    public static final String TAG = "OtaInProgressDialog";

    private TextView mPercentage;
    private ProgressBar mProgressBar;
    private LinearLayout mInitLayout;
    private LinearLayout mStartedLayout;

    private ImageView mImageInit;
    private ImageView mImageStarted;

    /**
     * This is the started image's drawable. Its level, from 0 to 10000, sets how much of the image
     * is revealed.
     */
    private ClipDrawable mClipGlasses;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_ota_in_progress, null);

        mProgressBar = (ProgressBar) dialogView.findViewById(R.id.ota_in_progress_progress);
        mPercentage = (TextView) dialogView.findViewById(R.id.ota_in_progress_percentage);
        mImageInit = (ImageView) dialogView.findViewById(R.id.ota_in_progress_init_image);
        mImageStarted = (ImageView) dialogView.findViewById(R.id.ota_in_progress_started_image);
        // The cast requires the layout to give the started image a ClipDrawable as its source.
        mClipGlasses = (ClipDrawable) mImageStarted.getDrawable();
        mInitLayout = (LinearLayout) dialogView.findViewById(R.id.ota_in_progress_init_layout);
        mStartedLayout = (LinearLayout) dialogView.findViewById(R.id.ota_in_progress_started_layout);

        builder.setView(dialogView);

        // The initial animation starts while the dialog is being built, so it is already running
        // when the dialog appears.
        showInit();

        return builder.create();
    }

    private void showInit() {
        // reset rewinds the freshly loaded animation so that it plays from its start.
        Animation am = AnimationUtils.loadAnimation(getContext(), R.anim.charging_anim);
        am.reset();
        mImageInit.startAnimation(am);
    }

    public void onOtaStarted() {
        // Stopping the animation before hiding its layout keeps it from running on an invisible
        // view.
        if (mImageInit != null) {
            mImageInit.clearAnimation();
        }

        if (mInitLayout != null) {
            mInitLayout.setVisibility(View.GONE);
        }

        if (mStartedLayout != null) {
            mStartedLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setPercentage(int percentage) {
        Logger.d(TAG, "setPercentage()");
        if (mProgressBar == null || mPercentage == null || mClipGlasses == null) {
            Logger.d(TAG, "mProgressBar is null ");
            return;
        }

        // The percentage is scaled to the drawable's 0–10000 level range: 42 becomes level 4200,
        // and the text shows 42 through the ota_percentage format. Zero or negative values change
        // nothing, so the display keeps its previous state.
        if (percentage > 0 && percentage < 100) {
            mClipGlasses.setLevel(percentage * 100);

            mPercentage.setText(String.format(getResources().getString(R.string.ota_percentage), percentage));
        } else if (percentage >= 100) {
            mClipGlasses.setLevel(10000);

            mPercentage.setText(String.format(getResources().getString(R.string.ota_percentage), 100));
        }
    }
}
