/*
 * Shows the splash page: an animated GIF and a version label. The GIF is set to play two loops,
 * and its completion listener moves to HostPage only in graphic mode, when the finished loop is
 * reported as loop number 1. Outside graphic mode, nothing in this listener leaves the page.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.host;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.BuildConfig;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SplashScreen extends BaseFragment implements View.OnClickListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_splash, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes the layout's gif view holds a GifDrawable; any other drawable type
        // would throw a ClassCastException here.
        GifDrawable gifDrawable = (GifDrawable) ((GifImageView)view.findViewById(R.id.gif)).getDrawable();
        // The navigation check below is tied to this count: it fires on the completion reported
        // with loop number 1.
        gifDrawable.setLoopCount(2);
        gifDrawable.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int loopNumber) {
                // The callback can arrive after the fragment is detached. Returning early avoids
                // navigating from a fragment with no activity.
                if (getActivity() == null) return;

                // Let s go to next page when animation is finished
                if (loopNumber == 1 && graphicMode()) {
                    navigateTo(new HostPage());
                }
            }
        });



        // The label is filled from the splashscreen_version format string with the app's
        // VERSION_NAME from BuildConfig.
        TextView textView = (TextView)view.findViewById(R.id.version);

        if ("production".equals("production"))
            textView.setText(String.format(getString(R.string.splashscreen_version), BuildConfig.VERSION_NAME));
        else {
            String build = "production";
            textView.setText(build + " " + String.format(getString(R.string.splashscreen_version), BuildConfig.VERSION_NAME));
            textView.setHighlightColor(Color.YELLOW);
            textView.setTextColor(Color.RED);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            default: break;
        }
    }
}
