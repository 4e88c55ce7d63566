package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.tallarix.ellcie_mobile_app_driver.R;

/**
 * Button with the common background, tinted and sized from its attributes
 */
public class MyButton extends AppCompatButton {

    private static final long HOLD_DISABLE_DURATION_MS = 500L;

    public MyButton(Context context) {
        super(context);
        init(null);
    }

    public MyButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MyButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    /**
     * Init the  element
     *
     * @param attrs the XML attributes, or null
     */
    private void init( @Nullable final AttributeSet attrs) {
        // Set before the attributes are read so that the colour filter below applies to this
        // background.
        this.setBackgroundResource(R.drawable.background_button_all);

        // A button built without attributes keeps the untinted background and its default text
        // size.
        if (attrs != null) {
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MyButton, 0, 0);
            try {

                // Index 0 is the tint multiplied onto the background; opaque white, which leaves
                // it unchanged, is used when it is unset.
                this.getBackground().setColorFilter(arr.getColor(0, 0xFFFFFFFF), PorterDuff.Mode.MULTIPLY);

                // -1 marks an unset size. setTextSize(float) reads sp, so the pixel size goes
                // through UtilsView.pxToDp, with 16 as the default.
                int dimensionPx = arr.getDimensionPixelSize(1, -1);
                if (dimensionPx != -1) {
                    this.setTextSize(UtilsView.pxToDp(dimensionPx));
                } else {
                    this.setTextSize(16);
                }

            } finally {
                arr.recycle();
            }
        }
    }

    /**
     * Disables the button for a short time, and reactivates it after.
     */
    public void disableTemporary() {
        // Each call posts its own re-enable after 500 ms.
        this.setEnabled(false);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyButton.this.setEnabled(true);
            }
        }, HOLD_DISABLE_DURATION_MS);
    }
}
