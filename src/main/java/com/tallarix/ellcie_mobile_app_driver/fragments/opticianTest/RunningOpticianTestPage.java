package com.tallarix.ellcie_mobile_app_driver.fragments.opticianTest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.OpticianTestController;
import com.tallarix.ellcie_mobile_app_driver.event.OpticianTestChangeEvent;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.tallarix.ellcie_mobile_app_driver.model.opticianTest.FailOpticianTestAdapter;
import com.tallarix.ellcie_mobile_app_driver.model.opticianTest.InstructionOpticianTest;
import com.tallarix.ellcie_mobile_app_driver.uicomponents.MyButton;
import com.tallarix.ellcie_mobile_app_driver.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Page where the optician taps the eye button on each blink. A counter shows taps against the
 * required count, and OpticianTestChangeEvent then switches the page to the analyse, fail or
 * success state.
 */
public class RunningOpticianTestPage extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    private static final String TAG = "RunningOpticianTest";
    private MyButton mAgainButton;
    private MyButton mCancelButton;
    private ImageButton mEyeButton;
    private int nbClickOnEyeButton = 0;
    private int nbRequiredClickOnEyeButton = 0;
    private Animation mEyeButtonZoomInAnim;
    private Animation mEyeButtonZoomOutAnim;
    private Animation mOpticianInstructionZoomInAnim;
    private Animation mOpticianInstructionZoomOutAnim;
    private TextView mOpticianInstructionTextView;
    private TextView mOpticianFailTitleMessageTextView;
    private LinearLayout mTestResultLayoutContainer;
    private TextView mTestResultTextView;
    private RecyclerView mTestFailReasonRecyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so events reach this page only while
        // the views it updates exist.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.page_running_optician_test, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getMainActivity().animateToolbarSetting(true);
        getMainActivity().setTextBack(getString(R.string.back_message_welcome_optician_test), true);
        // The menu stays hidden during the test; onDestroyView shows it again.
        getHomeActivity().hideMenu();

        // ANIMATION
        mEyeButtonZoomInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.eye_button_zoom_in_anim);
        mEyeButtonZoomOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.eye_button_zoom_out_anim);
        // When the zoom-out ends, the open eye comes back and zoom-in starts. So after a tap the
        // closed eye shows for exactly the zoom-out's length.
        mEyeButtonZoomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVERT IMAGE
                updateEyeImage(false);
                // Start zoom in
                mEyeButton.startAnimation(mEyeButtonZoomInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // OPTICIAN INSTRUCTION
        mOpticianInstructionZoomInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_in_instruction_optician_anim);
        mOpticianInstructionZoomOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.zoom_out_instruction_optician_anim);
        // The instruction zooms in and then out once; nothing restarts it, so it pulses a single
        // time.
        mOpticianInstructionZoomInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Start zoom out
                mOpticianInstructionTextView.startAnimation(mOpticianInstructionZoomOutAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mOpticianInstructionTextView = view.findViewById(R.id.order_eye_button_optician_test);
        // Runs 1500 ms after the view is created, on this thread's looper.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mOpticianInstructionTextView.startAnimation(mOpticianInstructionZoomInAnim);
            }
        }, 1500);


        // FAIL TITLE MESSAGE
        mOpticianFailTitleMessageTextView = view.findViewById(R.id.fail_title_running_optician_test);
        // INVISIBLE keeps the title's space in the layout, so showing it later does not shift the
        // other views.
        mOpticianFailTitleMessageTextView.setVisibility(View.INVISIBLE);

        // FAIL MESSAGES
        mTestFailReasonRecyclerView = view.findViewById(R.id.recycler_optician_test_fail_running_page);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mTestFailReasonRecyclerView.setLayoutManager(linearLayoutManager);
        // Fixed list of failure reasons; resultFailViewEnabled makes the list visible.
        List<InstructionOpticianTest> listFailReason = new ArrayList<>();
        listFailReason.add(new InstructionOpticianTest(getString(R.string.malfunction_optician_test_1), R.drawable.ic_close));
        listFailReason.add(new InstructionOpticianTest(getString(R.string.malfunction_optician_test_2), R.drawable.ic_close));
        listFailReason.add(new InstructionOpticianTest(getString(R.string.malfunction_optician_test_3), R.drawable.ic_close));
        FailOpticianTestAdapter mAdapter = new FailOpticianTestAdapter(listFailReason, getHomeActivity());
        mTestFailReasonRecyclerView.setAdapter(mAdapter);

        // EYE BUTTON
        mEyeButton = view.findViewById(R.id.eye_button_optician_running_test_page);
        mEyeButton.setOnClickListener(this);
        // The touch listener returns false, so taps still reach onClick.
        mEyeButton.setOnTouchListener(this);

        // TEST TEXT RESULT CONTAINER
        mTestResultLayoutContainer = view.findViewById(R.id.container_test_response);

        // TEST TEXT RESULT
        mTestResultTextView = view.findViewById(R.id.test_result_textview);

        // AGAIN BUTTON
        mAgainButton = view.findViewById(R.id.ok_button_optician_test_running_page);
        // Retry and cancel both only call onBackPressed; neither resets this page.
        mAgainButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHomeActivity().onBackPressed();
                    }
                }
        );

        // CANCEL BUTTON
        mCancelButton = view.findViewById(R.id.cancel_button_optician_test_running_page);
        mCancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getHomeActivity().onBackPressed();
                    }
                }
        );


        // The only call that sets the counting state, so the counter and required count are reset
        // once per view creation.
        testViewEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The eye shows open again on resume while it takes taps.
        if (mEyeButton.isEnabled()) {
            updateEyeImage(false);
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        getHomeActivity().showMenu();
        super.onDestroyView();
    }

    /**
     * Subscribed method to EventBus.
     *
     * @param event Event to manage
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateView(OpticianTestChangeEvent event) {
        // We handle view change depending on the message type
        if (event.getMessageType().equals(OpticianTestChangeEvent.MessageType.ANALYSE_RUNNING)) {
            analyseViewEnabled();
        } else if (event.getMessageType().equals(OpticianTestChangeEvent.MessageType.TEST_RESULT_AVAILABLE)) {
            // Boolean.valueOf gives true only for "true" in any case, so "yes", a missing key or
            // null all show the fail view.
            Boolean success = Boolean.valueOf(event.getPayload().get("success"));
            if (!success)
                resultFailViewEnabled();
            else {
                resultViewEnabled();
            }
        }
    }


    /**
     * Change view to indicate on interface to user that analyse of blink is running (we don't accept any blink).
     */
    private void analyseViewEnabled() {
        // During analysis retry is shown but disabled and dimmed to 0.3, and cancel is removed
        // until a result arrives.
        getMainActivity().setTextBack("", false);
        mAgainButton.setVisibility(View.VISIBLE);
        mAgainButton.setEnabled(false);
        mAgainButton.setAlpha(0.3f);

        mCancelButton.setVisibility(View.GONE);

        mOpticianInstructionTextView.setAlpha(0.3f);

        mTestResultTextView.setText(getString(R.string.analyse_is_running));
        mTestResultTextView.setTextColor(getResources().getColor(R.color.colorAccent));
        mTestResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mTestResultLayoutContainer.setVisibility(View.VISIBLE);

        // Disabled so no further taps are counted or sent to the controller during analysis.
        mEyeButton.setEnabled(false);
        mEyeButton.setAlpha(0.3f);
    }

    /**
     * Change view to indicate on interface to user enable to click on button view (we accept eye blink).
     */
    private void testViewEnabled() {
        // Reset click on eye button count variables
        nbClickOnEyeButton = 0;
        // The required count comes from the controller and shows as "0/N"; for example N = 5
        // displays "0/5".
        nbRequiredClickOnEyeButton = OpticianTestController.getInstance(getHomeActivity()).getCountOfBlinksToDetectByOptician();

        // Set text of analyse result to initial state
        mTestResultLayoutContainer.setVisibility(View.VISIBLE);
        mTestResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        mTestResultTextView.setTextColor(getResources().getColor(R.color.colorAccent));
        mTestResultTextView.setText("0" + "/" + nbRequiredClickOnEyeButton);

        // GET BACK BUTTON
        getMainActivity().setTextBack(getString(R.string.back_message_welcome_optician_test), true);

        // Hide Title back message for fail test
        mOpticianFailTitleMessageTextView.setVisibility(View.INVISIBLE);

        // Instruction for optician to click on the eye when he blinks
        mOpticianInstructionTextView.setAlpha(1f);

        // Display again layout
        mTestResultLayoutContainer.setVisibility(View.VISIBLE);

        // CANCEL BUTTON
        mCancelButton.setVisibility(View.VISIBLE);
        mCancelButton.setEnabled(true);

        // AGAIN BUTTON
        mAgainButton.setVisibility(View.GONE);

        // EYE BUTTON
        mEyeButton.setEnabled(true);
        mEyeButton.setAlpha(1f);
    }

    /**
     * Change view taking account of a failed test result to indicate on interface to user.
     */
    private void resultFailViewEnabled() {
        // The eye button is set GONE, not just disabled, and testViewEnabled does not restore its
        // visibility.
        Logger.d(TAG, "resultFailViewEnabled");

        // GET BACK BUTTON
        getMainActivity().setTextBack(getString(R.string.back_message_welcome_optician_test), true);

        // AGAIN BUTTON
        mAgainButton.setText(R.string.optician_test_retry);
        mAgainButton.setEnabled(true);
        mAgainButton.setAlpha(1f);

        // EYE BUTTON
        mEyeButton.setVisibility(View.GONE);

        // Hide test result
        mTestResultLayoutContainer.setVisibility(View.GONE);

        // Display list of reasons of fail
        mTestFailReasonRecyclerView.setVisibility(View.VISIBLE);

        // Show the fail explanation in place of the eye button instruction
        mOpticianInstructionTextView.setAlpha(1f);
        // The instruction view is reused for the fail explanation, replacing its original text.
        mOpticianInstructionTextView.setText(getString(R.string.optician_test_fail_explaination));

        // Display title back message
        mOpticianFailTitleMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Change view taking account of a success test result to indicate on interface to user.
     */
    private void resultViewEnabled() {
        // GET BACK BUTTON
        getMainActivity().setTextBack(getString(R.string.back_message_welcome_optician_test), true);

        // AGAIN BUTTON
        mAgainButton.setEnabled(true);
        mAgainButton.setAlpha(1f);

        // EYE BUTTON
        mEyeButton.setEnabled(false);
        // The eye button is reused to show the success picture at 1.5x scale and is disabled so it
        // takes no taps.
        Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.visuel_bienjouer);
        mEyeButton.setImageBitmap(myBitmap);
        mEyeButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        mEyeButton.setAlpha(1f);
        mEyeButton.setScaleX(1.5f);
        mEyeButton.setScaleY(1.5f);

        // Hide instruction for optician to press on button
        mOpticianInstructionTextView.setAlpha(0);

        // Display title back message for success test
        mOpticianFailTitleMessageTextView.setText(getString(R.string.successfull_title_optician_test));
        mOpticianFailTitleMessageTextView.setVisibility(View.VISIBLE);

        // Set text of analyse result to success state
        mOpticianInstructionTextView.setAlpha(0f);
        mTestResultLayoutContainer.setVisibility(View.VISIBLE);
        mTestResultTextView.setTextColor(getResources().getColor(R.color.colorAccent));
        mTestResultTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        mTestResultTextView.setText(getString(R.string.optician_test_pass_with_success));
    }

    /**
     * Method UI-Thread taking account of a eye button clicked by toggling the display of the image.
     *
     * @param eyeClosed Value to know if eye is closed.
     */
    private void updateEyeImage(boolean eyeClosed) {
        Bitmap imageResource;
        if (eyeClosed) {
            imageResource = BitmapFactory.decodeResource(getResources(), R.drawable.eye_closed_white);
        } else {
            imageResource = BitmapFactory.decodeResource(getResources(), R.drawable.eye_open_white);
        }
        mEyeButton.setImageBitmap(imageResource);
    }


    /**
     * Order matters: the closed eye shows first, the counter goes up, then the zoom-out starts,
     * and its end brings back the open eye. The counter has no cap, so a sixth tap with N = 5
     * shows "6/5".
     */
    @Override
    public void onClick(View v) {
        // IF USER CLICK ON THE EYE BUTTON WHILE TEST IS RUNNING
        if (v.equals(mEyeButton)) {

            // Show the closed eye until the zoom out animation ends
            updateEyeImage(true);

            nbClickOnEyeButton++;
            mTestResultTextView.setText(nbClickOnEyeButton + "/" + nbRequiredClickOnEyeButton);
            mEyeButton.startAnimation(mEyeButtonZoomOutAnim);

            // Send message to controller
            OpticianTestController.getInstance(getHomeActivity()).onEyeButtonClicked();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only logs the touch action; both branches below are empty.
        Logger.d(TAG, "onTouch:motionEvent: " + MotionEvent.actionToString(event.getAction()));
        if (v.equals(mEyeButton)) {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
            } else if (event.getAction() != MotionEvent.ACTION_UP) {
            }
        }
        // Returning true here would stop onClick from firing, and taps would no longer be counted.
        return false; // Do not consume the event, so the click is still handled
    }
}
