/*
 * Drives the live trip screen: a gauge showing the current risk level, a travel-time label
 * refreshed every 15 seconds, and calibration or recalibration animations chosen from the glasses'
 * trip state. Glasses.getInstance() supplies the trip state, TripsManager supplies the last risk
 * value, and TripController receives user actions such as stopping the trip or opening the graph,
 * malfunction or labeling pages. State changes arrive through EventBus between onStart and onStop
 * and are checked again in onResume; both paths end in displayRightView, which has
 * CurrentTripAnimationsFeature play the matching animation. The views, the animation feature and
 * the timer handler come into being with the view and are released in onDestroyView.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.trip;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.model.Glasses;
import com.tallarix.ellcie_mobile_app_driver.controllers.TripController;
import com.tallarix.ellcie_mobile_app_driver.event.TripStartedStateChangeEvent;
import com.tallarix.ellcie_mobile_app_driver.features.DemoTripFeature;
import com.tallarix.ellcie_mobile_app_driver.features.FeaturePermissionLoader;
import com.tallarix.ellcie_mobile_app_driver.features.TripFeature.CurrentTripAnimationsFeature;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.fragments.statistics.StatisticsPage;
import com.tallarix.ellcie_mobile_app_driver.model.ILuminositySubscriber;
import com.tallarix.ellcie_mobile_app_driver.model.LevelRisk;
import com.tallarix.ellcie_mobile_app_driver.model.LuminosityListener;
import com.tallarix.ellcie_mobile_app_driver.model.ProfileManager;
import com.tallarix.ellcie_mobile_app_driver.model.TripsManager;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.GaugeView;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MySwitch;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Trip page.
 */
public class CurrentTripPage extends BaseFragment implements View.OnClickListener, ILuminositySubscriber {
    private static final String TAG = "CurrentTripPage";

    private static final int NIGHT_MODE_THRESHOLD = 5;
    /**
     * Delay between duration refreshes: 15000 ms, so the travel time label changes at most every
     * 15 seconds.
     */
    private static final int TIMER_TRIP_DURATION_MS = 15000;

    private LinearLayout ll_time;
    private LinearLayout ll_bottom;
    private TextView travelText;
    private TextView travelValueText;
    private GaugeView mGaugeView;
    private TextView mGaugeText;
    private TextView mTitleText;
    private TextView mSubInfoTextView;
    private MyButton mButtonWhyRecalibration;
    private FloatingActionButton mFloatingGraph;
    private FloatingActionButton mDataLabelingButton;
    // Handler and Runnable to update trip duration every X seconds.
    private Handler mHandlerTimer;
    private boolean mTripAlreadyCalibrate = false;
    /**
     * Remembers the last mode passed to setNightMode so onDestroyView can restore the toolbar with
     * the same mode.
     */
    private boolean mNightMode = false;

    /**
     * Created and started in onViewCreated, then stopped and nulled in onDestroyView.
     * displayRightView needs it non-null, which holds from onResume until the view is destroyed.
     */
    private CurrentTripAnimationsFeature mAnimationsFeature;
    //*****************************************************************************
    //                              Override
    //*****************************************************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause()");
        super.onPause();

        // Luminosity updates are dropped while paused; onResume subscribes again only when the
        // trip is running.
        LuminosityListener.getInstance(getHomeActivity()).removeSubscriber(this);

    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume()");
        super.onResume();

        Glasses.TripState tripState = Glasses.getInstance().getTripState();
        Glasses.TripStartedState tripStartedState = Glasses.getInstance().getTripStartedState();

        // The gauge is restored only when a trip is both started and running; during calibration
        // the calibration animation owns the gauge.
        if (tripState.equals(Glasses.TripState.TRIP_STARTED) && tripStartedState.equals(Glasses.TripStartedState.TRIP_RUNNING)) {
            // Example: a stored previous risk whose level value is 4 animates the gauge to HIGH
            // through setRiskLevel.
            setRiskLevel(LevelRisk.getLevelRiskByValue(TripsManager.getInstance(getHomeActivity())
                    .getTripStatistics()
                    .getPreviousRisk()));
            LuminosityListener.getInstance(getHomeActivity()).addSubscriber(this);
        }

        // Runs on every resume because state-change events posted while the page was stopped are
        // not delivered, so the view must catch up with the current state here.
        displayRightView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopped and dropped with the view; the next onViewCreated makes a new one.
        mAnimationsFeature.stop();
        mAnimationsFeature = null;

        // Destroy timer handler callback.
        if (mHandlerTimer != null) {
            // Removing the pending callback stops the runnable from re-posting itself; nulling the
            // handler means this block runs at most once per handler.
            mHandlerTimer.removeCallbacks(mRunnableTimer);
            mHandlerTimer = null;
        }

        // Clears the gauge's callbacks into this page before the gauge reference is dropped; after
        // this, getGauge returns null.
        mGaugeView.setGaugeListener(null);
        mGaugeView.setStopClickListener(null);
        mGaugeView.setAnimationEndListener(null);
        mGaugeView = null;
        LuminosityListener.getInstance(getHomeActivity()).removeSubscriber(this);
        LuminosityListener.getInstance(getHomeActivity()).onDestroy();

        // Passes false to reverse the trip toolbar turned on by setNightMode, using the last
        // night-mode value.
        getMainActivity().animateToolbarTrip(mNightMode, false, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView()");

        // Handler for timer duration trip.
        mHandlerTimer = new Handler(Looper.getMainLooper());
        // The first tick is posted rather than run directly, so it runs only after this method and
        // onViewCreated have finished and travelValueText has been assigned.
        mHandlerTimer.post(mRunnableTimer);
        return inflater.inflate(R.layout.page_current_trip, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Logger.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        final CurrentTripPage frag = this;
        getMainActivity().setTextBack("", false);

        ll_bottom = view.findViewById(R.id.ll_bottom);
        ll_time = view.findViewById(R.id.layout_time);
        mTitleText = view.findViewById(R.id.text);
        travelText = view.findViewById(R.id.travel_time);
        travelValueText = view.findViewById(R.id.travel_time_value);

        mSubInfoTextView = view.findViewById(R.id.current_trip_calibration_sub_text);
        // Hidden until a calibration or recalibration animation shows the advice text.
        mSubInfoTextView.setVisibility(View.GONE);

        mButtonWhyRecalibration = view.findViewById(R.id.curren_trip_why_recalibration);
        mFloatingGraph = view.findViewById(R.id.current_trip_fab);
        mDataLabelingButton = view.findViewById(R.id.current_trip_labeling_button);

        mButtonWhyRecalibration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TripController.getInstance(getHomeActivity()).showMalfunctionPage();
            }
        });

        mGaugeView = view.findViewById(R.id.current_trip_gauge);

        view.findViewById(R.id.more_trip_image).setOnClickListener((v) -> {
            // Tapping the image only shows a prompt; the demo trip starts only if the user taps
            // the Snackbar action.
            Snackbar snackbar = Snackbar.make(v, R.string.test_alert, Snackbar.LENGTH_LONG).setAction(R.string.test_alert_action, v1 ->
                    DemoTripFeature.getInstance(frag.getHomeActivity()).start());
            snackbar.setActionTextColor(frag.getResources().getColor(R.color.colorSecondary));
            snackbar.show();
        });

        // Tapping the title steps the gauge to its next risk level animation.
        mTitleText.setOnClickListener((v) -> frag.mGaugeView.animateRiskLevelNext());

        mGaugeText = view.findViewById(R.id.current_trip_gauge_text);
        // The gauge label starts at NONE until the first risk level is set.
        mGaugeText.setText(GaugeView.LevelRisk.NONE.getText(getContext()));

        mGaugeView.setGaugeListener(new GaugeView.GaugeListener() {
            final Context context = getContext();
            @Override
            public void changeLevel(final GaugeView.LevelRisk level) {
                mGaugeText.setText(level.getText(context));
                // In graphic mode a RLY_HIGH level opens the pause dialog; the lookup by tag
                // "pause" stops a second dialog from opening while one is already shown.
                if(graphicMode() && level == GaugeView.LevelRisk.RLY_HIGH) {
                    if (getFragmentManager().findFragmentByTag("pause") == null) {
                        new PauseAlertDialog().show(getFragmentManager(), "pause");
                    }
                }
            }
        });

        final ProfileManager manager = ProfileManager.getInstance(getHomeActivity());
        String profileStatus = manager.getProfile().getProfileStatus();
        // The graph button needs both a profile status allowed for R&D and streaming enabled in
        // the profile configuration; otherwise enableGraphButton is not called.
        if (FeaturePermissionLoader.getInstance().isRnDAllowed(profileStatus)
                && manager.getProfileConfiguration().isStreamingEnabled(getHomeActivity())) {
            enableGraphButton();
        }

        // Data labeling depends only on the profile status, and the controller is told once the
        // button is enabled.
        if (FeaturePermissionLoader.getInstance().isDataLabelingAllowed(profileStatus)) {
            enableDataLabelingButton();
            TripController.getInstance(getHomeActivity()).onDataLabelingFeatureEnabled();
        }

        // Outside graphic mode the button stops the trip, clearing calibration first so the press
        // is accepted mid-calibration; in graphic mode it opens the statistics page instead.
        mGaugeView.setStopClickListener(view1 -> {
            if (!frag.graphicMode()) {
                mGaugeView.setInCalibration(false); // enable the user to press during calibration
                TripController.getInstance(getHomeActivity()).onStopTripButtonClicked();
            } else {
                navigateTo(new StatisticsPage());
            }
        });

        // Starts in day mode; no other call to setNightMode appears in this class.
        setNightMode(false, false);

        mAnimationsFeature = new CurrentTripAnimationsFeature(this);
        mAnimationsFeature.start();

        // Subscribes at once; onResume may add the subscription again and onPause removes it.
        LuminosityListener.getInstance(getHomeActivity()).addSubscriber(this);
    }

    /**
     * This function displays the animations for calibration and
     * the alert display when it is reactivated.
     */
    private void displayRightView() {
        // Running stops any current animation before playing the initial one; calibration and bad
        // signal quality play the calibration and recalibration animations. Any other state leaves
        // the animation as it is.
        switch (Glasses.getInstance().getTripStartedState()) {
            case TRIP_RUNNING:
                mAnimationsFeature.stopAnimation();
                mAnimationsFeature.playInitialAnimation();
                break;

            case TRIP_CALIBRATION:
                mAnimationsFeature.playCalibrationAnimation();
                break;

            case TRIP_BAD_QUALITY_SIGNAL:
                mAnimationsFeature.playRecalibrationAnimation();
                break;
        }
    }

    /**
     * Marks the gauge as calibrating, shows the ongoing label and the advice text, then starts the
     * gauge calibration animation.
     */
    public void animateCalibration(){
        Logger.d(TAG, "animateCalibration()");
        mGaugeView.setInCalibration(true);
        mGaugeText.setText(getString(R.string.current_trip_calibration_ongoing));
        Logger.d(TAG, "calibration en cours");
        mGaugeView.animateCalibrationAnimation();
        mSubInfoTextView.setVisibility(View.VISIBLE);
        mSubInfoTextView.setText(getString(R.string.trip_advice));
    }

    /**
     * Same steps as animateCalibration, but it uses the recalibration label and also shows the
     * button that opens the malfunction page.
     */
    public void animateRecalibration() {
        Logger.d(TAG, "animateCalibration()");
        mGaugeView.setInCalibration(true);
        mGaugeText.setText(getString(R.string.current_trip_recalibration_ongoing));
        mButtonWhyRecalibration.setVisibility(View.VISIBLE);
        Logger.d(TAG, "recalibration en cours");
        mGaugeView.animateCalibrationAnimation();
        mSubInfoTextView.setVisibility(View.VISIBLE);
        mSubInfoTextView.setText(getString(R.string.trip_advice));
    }

    /**
     * Undoes both calibration variants: it hides the advice and the why-recalibration button,
     * leaves calibration mode, then restores the stored risk, which setRiskLevel applies only
     * while the trip is running.
     */
    public void stopAnimation() {
        mSubInfoTextView.setVisibility(View.GONE);
        mButtonWhyRecalibration.setVisibility(View.GONE);
        mGaugeView.setInCalibration(false);

        setRiskLevel(LevelRisk.getLevelRiskByValue(TripsManager.getInstance(getHomeActivity())
                .getTripStatistics()
                .getPreviousRisk()));
    }

    //*****************************************************************************
    //                              Method
    //*****************************************************************************

    private void enableGraphButton() {
        mFloatingGraph.setVisibility(View.VISIBLE);

        mFloatingGraph.setOnClickListener(view ->
            TripController.getInstance(getHomeActivity()).showGraph());
    }

    private void enableDataLabelingButton() {
        mDataLabelingButton.setVisibility(View.VISIBLE);

        mDataLabelingButton.setOnClickListener(view ->
            TripController.getInstance(getHomeActivity()).showProtocolChoicePage()
        );
    }

    // Currently unused
    @Deprecated
    private void enableStreetLabFeature (View view) {
        final MySwitch ms = view.findViewById(R.id.trip_switch_mute_alert);

        ms.setVisibility(View.VISIBLE);
        ms.setOnCheckedChangeListener2((button, state) -> {
            if(state) {
                Glasses.getInstance().streetlabMuteAlarm();
            } else {
                Glasses.getInstance().streetlabUnmuteAlarm();
            }
        });
    }

    /**
     * Feature night mode.
     * @param night night mode.
     */
    private void setNightMode(boolean night, boolean fromAuto) {
        // Makes no change when the fragment has no main activity.
        if (getMainActivity() == null)
            return;
        // The gauge and the flag update even when getView() is null; only the backgrounds and text
        // colours need the view.
        mGaugeView.setNightMode(night);
        mNightMode = night;
        getMainActivity().animateToolbarTrip(mNightMode, true, fromAuto);

        // Night uses the night gradient, light text and a black bottom bar; day uses gradient_2,
        // accent text and a dark grey bar.
        if(mNightMode && getView() != null) {
            getView().setBackgroundResource(R.drawable.gradient_night);
            mTitleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryLight));
            mGaugeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryLight));
            travelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryLight));
            travelValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryLight));
            ll_bottom.setBackgroundColor(Color.BLACK);
        } else if (getView() != null) {
            getView().setBackgroundResource(R.drawable.gradient_2);
            mTitleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            mGaugeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            travelText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            travelValueText.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            ll_bottom.setBackgroundColor(Color.DKGRAY);
        }
    }


    /**
     * Set risk level.
     * @param level risk level.
     */
    public void setRiskLevel(LevelRisk level) {
        // Ignored unless the trip is running, so risk updates cannot overwrite a calibration
        // animation.
        if(!Glasses.getInstance().getTripStartedState().equals(Glasses.TripStartedState.TRIP_RUNNING))
            return;

        // Level values 1 to 5 map to NONE, BIT, MIDDLE, HIGH and RLY_HIGH. For example, 2 animates
        // the gauge to BIT and shows its label; any other value changes nothing.
        switch (level.getValue()) {
            case 1:
                mGaugeView.animateRiskLevel(GaugeView.LevelRisk.NONE);
                mGaugeText.setText(GaugeView.LevelRisk.NONE.getText(getContext()));
                break;
            case 2:
                mGaugeView.animateRiskLevel(GaugeView.LevelRisk.BIT);
                mGaugeText.setText(GaugeView.LevelRisk.BIT.getText(getContext()));
                break;
            case 3:
                mGaugeView.animateRiskLevel(GaugeView.LevelRisk.MIDDLE);
                mGaugeText.setText(GaugeView.LevelRisk.MIDDLE.getText(getContext()));
                break;
            case 4:
                mGaugeView.animateRiskLevel(GaugeView.LevelRisk.HIGH);
                mGaugeText.setText(GaugeView.LevelRisk.HIGH.getText(getContext()));
                break;
            case 5:
                mGaugeView.animateRiskLevel(GaugeView.LevelRisk.RLY_HIGH);
                mGaugeText.setText(GaugeView.LevelRisk.RLY_HIGH.getText(getContext()));
                break;
        }
    }

    /**
     * Updates the duration, then re-posts itself every TIMER_TRIP_DURATION_MS; the loop ends only
     * when onDestroyView removes its callbacks.
     */
    private Runnable mRunnableTimer = new Runnable() {
        @Override
        public void run() {
            // Update trip duration.
            updateTripDuration();

            // Schedule task again.
            mHandlerTimer.postDelayed(mRunnableTimer, TIMER_TRIP_DURATION_MS);
        }
    };

    private void updateTripDuration() {
        Logger.d(TAG, "updateTripDuration()");
        // The controller computes and formats the duration; this method only logs it and shows it.
        String formattedDuration = TripController.getInstance(getHomeActivity()).getFormattedDurationTrip();
        Logger.d(TAG, "updateTripDuration: "+formattedDuration);
        travelValueText.setText(formattedDuration);
    }

    //*****************************************************************************
    //                              Listener
    //*****************************************************************************

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.trip_switch_graph:
                TripController.getInstance(getHomeActivity()).showGraph();
            break;
        }
    }

    //*****************************************************************************
    //                              Callbacks
    //*****************************************************************************
    @Override
    public void onLuminosityReceived(float luminosity) {
    }

    /**
     * Delivered on the main thread, so it can touch views directly, and only while the page is
     * registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTripStateChanged(TripStartedStateChangeEvent event){
        displayRightView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns null once onDestroyView has run.
     */
    public GaugeView getGauge() {
        return mGaugeView;
    }
}
