/*
 * Check box that registers itself as its own check-change listener from every constructor; the
 * handler does nothing.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * Check box that listens to its own check changes
 */
public class MyCheckBox extends AppCompatCheckBox implements CompoundButton.OnCheckedChangeListener {

    public MyCheckBox(Context context) {
        super(context);
        init();
    }

    public MyCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inits the object
     */
    private void init() {

        // Another setOnCheckedChangeListener call replaces this self-registration, since a check
        // box holds one such listener.
        this.setOnCheckedChangeListener(this);

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }
}
