package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/*
 * SwitchCompat with colored thumb and track depending on its on/off state.
 * setOnCheckedChangeListener2 can be used to set a callback to be executed when the state change.
 */
public class MySwitch extends SwitchCompat implements CompoundButton.OnCheckedChangeListener {


    private static final long HOLD_DISABLE_DURATION_MS = 1000; //1s before reenabling the switch.

    // Listener for custom onCheckedChangeListener.
    private CompoundButton.OnCheckedChangeListener listener;


    // Mandatory constructors for AppCompat.
    public MySwitch(Context context) {
        super(context);
        init();
    }

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Use this listener as the internal listener.
    private void init() {
        // Registering through super makes this the switch's own listener, so the recoloring always
        // runs. Calling setOnCheckedChangeListener on a MySwitch would replace it; callers use
        // setOnCheckedChangeListener2.
        super.setOnCheckedChangeListener(this);
    }


    /*
     * Custom OnCheckedChangeListener to update color when the switch is flipped.
     */

    public void setOnCheckedChangeListener2(@Nullable CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;

        // Colors are applied right away so the current state is drawn before any flip. These color
        // pairs must match those in onCheckedChanged.
        this.getThumbDrawable().setColorFilter(Color.parseColor(isChecked() ? "#24e0ed" : "#ebebeb"), PorterDuff.Mode.SRC_IN);
        this.getTrackDrawable().setColorFilter(Color.parseColor(isChecked() ? "#c1f6f6" : "#bbbbbb"), PorterDuff.Mode.SRC_IN);
    }


    /*
     * Internal switch flip listener to update colors.
     */

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Recolor first, then forward the event, so the custom listener runs after the colors
        // already match isChecked.
        this.getThumbDrawable().setColorFilter(Color.parseColor(isChecked ? "#24e0ed" : "#ebebeb"), PorterDuff.Mode.SRC_IN);
        this.getTrackDrawable().setColorFilter(Color.parseColor(isChecked ? "#c1f6f6" : "#bbbbbb"), PorterDuff.Mode.SRC_IN);

        // Call the custom listener if it's not null.
        if (listener != null)
            listener.onCheckedChanged(buttonView, isChecked);
    }


    /*
     * Disable the switch for one second. Useful to avoid the user hammering the switch.
     */

    public void disableTemporary() {
        super.setEnabled(false);

        // Each call posts its own re-enable. Calls made within the second are not extended: the
        // switch re-enables 1s after the first call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MySwitch.super.setEnabled(true);
            }
        }, HOLD_DISABLE_DURATION_MS);
    }


}
