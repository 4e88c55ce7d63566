/*
 * Builds a dashboard tile as a FrameLayout that inflates its own layout, fills a label and an icon
 * from XML attributes, and can grey itself out for a moment. Every constructor funnels into init,
 * so the inflated children exist however the view is created; disableTemporary can be called any
 * time afterwards.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.R;

public class DashboardButton extends FrameLayout {

    /**
     * One second, the time disableTemporary keeps the tile disabled and half transparent.
     */
    private static final long HOLD_DISABLE_DURATION_MS = 1000L;

    private String text;
    private int image;


    public DashboardButton(Context context) {
        super(context);
        init(context, null);
    }

    public DashboardButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DashboardButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, @Nullable final AttributeSet attrs) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true the children are added to this view and the returned View is this
        // FrameLayout itself, so the colour set below covers the whole tile.
        View view = inflater.inflate(R.layout.button_dashboard, this, true);

        // Highlight the button outside of the production flavor
        if (!BuildConfig.FLAVOR.equals("production")) {
            view.setBackgroundColor(Color.MAGENTA);
        }

        TextView textView = (TextView) view.findViewById(R.id.text);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        // Views built from code pass null attrs, so the label and icon keep whatever the inflated
        // layout gives them.
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DashboardButton, 0, 0);

            try {
                // Styleable indices are positions in the DashboardButton attribute array: 1 is
                // read as the label and 0 as the drawable, with 0 returned when the image is
                // unset.
                text = array.getString(1);
                image = array.getResourceId(0, 0);
            } finally {
                // Recycling in finally hands the TypedArray back even if a read throws.
                array.recycle();
            }

            textView.setText(text);
            imageView.setImageResource(image);
        }
    }

    /**
     * Disables the button for a short time, and reactivates it after.
     */
    public void disableTemporary() {
        setEnabled(false);
        setAlpha(0.5f);

        // The restore is posted to the main looper; each call posts its own, so with two calls
        // less than a second apart the first restore re-enables the tile early.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabled(true);
                setAlpha(1.0f);
            }
        }, HOLD_DISABLE_DURATION_MS);
    }
}
