/*
 * Seek bar that is its own change listener and mirrors its progress as a percentage in a sibling
 * text view; disableTemporary blocks input for a short moment.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

/**
 * SeekBar which shows its progress in the first TextView of its parent layout.
 */
public class InfosSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "InfosSeekBar";
    /**
     * 350 ms, the time disableTemporary keeps the bar disabled.
     */
    private static final long HOLD_DISABLE_DURATION_MS = 350;
    private TextView tv_infos;


    public InfosSeekBar(Context context) {
        super(context);
        init();
    }

    public InfosSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfosSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Init the object
     */
    private void init() {

        // Because the bar registers itself, a later setOnSeekBarChangeListener call elsewhere
        // replaces this and stops the percentage updates.
        this.setOnSeekBarChangeListener(this);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The parent must be a LinearLayout holding a TextView; the first TextView child found is
        // cached, so the lookup runs on the first progress change only.
        if (tv_infos == null) {
            LinearLayout ll = (LinearLayout) this.getParent();
            for (int index = 0; index < ll.getChildCount(); index++) {
                if (ll.getChildAt(index) instanceof TextView) {
                    tv_infos = (TextView) ll.getChildAt(index);
                    break;
                }
            }
        }

        // %% prints a literal percent sign, so progress 42 becomes "42%".
        tv_infos.setText(String.format("%d%%", i));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        Logger.d(TAG, "onStopTrackingTouch()");
    }


    /**
     * Disables the seek bar for a short time, and reactivates it after.
     */
    public void disableTemporary() {
        this.setEnabled(false);

        // The re-enable is posted to the main looper; unlike the dashboard tile, the bar's alpha
        // is left untouched.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InfosSeekBar.this.setEnabled(true);
            }
        }, HOLD_DISABLE_DURATION_MS);
    }
}
