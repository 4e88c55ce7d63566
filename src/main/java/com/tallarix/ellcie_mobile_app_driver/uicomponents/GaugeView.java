/*
 * A custom view that draws a five-segment risk gauge with a needle, a central STOP button and the
 * current level number, and animates every change. The current LevelRisk decides how many segments
 * are filled. Three animation paths write fields that onDraw reads on each redraw: a startup
 * slide-in (mDelay), a level change (mDelayLevel plus the needle angle mAngle), and a calibration
 * mode that redraws on a timer. onDraw first picks startup, calibration or normal segment drawing,
 * then draws the shared overlays on top. A touch released inside a central box calls the stop
 * listener, and the end of a needle move reports the level through GaugeListener.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.tallarix.ellcie_mobile_app_driver.MainActivity;
import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.ble.callbacks.EllcieCallbackGetBoolean;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class GaugeView extends View implements View.OnTouchListener {
    private static final String TAG = "GaugeView";

    /**
     * Its ordinal (0–5) is both the number of filled segments drawn in normal mode and the digit
     * shown under the gauge.
     */
    private LevelRisk mLevelRisk = LevelRisk.NONE;
    private GaugeListener mGaugeListener;
    /**
     * The needle angle is the negated level angle, as moveTo(-levelRisk.mAngle) shows; the int
     * cast drops the fraction of NONE's starting angle.
     */
    private float mAngle = (int) -LevelRisk.NONE.mAngle;
    private ValueAnimator mNeedleAnimator;
    /**
     * Inner radius of each segment as a fraction of the outer radius, so segments span 0.45·radius
     * to radius.
     */
    private float mSegRin = 0.45f;

    private OnClickListener mStopClickListener;
    private boolean mInCalibration = false;
    private EllcieCallbackGetBoolean mCallbackAnimationFinished;

    /**
     * Startup countdown animated from MAX_DEGRES (900) down to 0; startAnimationDraw turns it into
     * per-segment pixel offsets.
     */
    private int mDelay = 0;
    /**
     * Pixel offset animated from 650 to 0 after a level change, pushing every segment out along
     * its own angle and letting it slide back.
     */
    private int mDelayLevel = 0;

    private Rect mEyeBounds;
    private Paint mPaintTrans;
    private Paint mPaintPrimaryDark;
    private Paint mPaintPrimaryBlack;
    private Paint mPaintSecondary;
    private Paint mPaintText;
    private Paint mPaintTextNumber;
    private Paint mPaintPart;
    private Bitmap mBitmapEye;
    private Bitmap mBitmapZz;

    private static final int TIME_CALIBRATION_1 = 2000;
    private static int COUNT_OF_BLOCKS = 5;
    private boolean mNightMode = false;
    /**
     * Shared flag handed to the drawArcSegment overload during calibration drawing.
     */
    private AtomicBoolean mIncreaseAlphaGauge = new AtomicBoolean(false);
    private Rect mZzzBounds;
    /**
     * While true, onDraw draws only the startup slide-in segments instead of the calibration or
     * normal ones.
     */
    private AtomicBoolean mInStartAnimation = new AtomicBoolean(false);


    private static float START_ANGLE;
    /**
     * Degrees between the centres of adjacent levels; with INTER_ANGLE every segment is drawn with
     * start = level angle + 21.75 and sweep = -44.0.
     */
    private static float PART_ANGLE = 44.5f;
    private static float INTER_ANGLE = 0.5f;
    private static int MAX_DEGRES = 900;
    private static int STEP_DEGRES = 150;


    /**
     * Keys 1 to 5 match LevelRisk ordinals NONE to RLY_HIGH; there is no key 0 for START.
     */
    private HashMap<Integer, Paint> mBlocksColor;

    public GaugeView(Context context) {
        super(context);
        mInCalibration = false;
        mInStartAnimation.set(false);
        // The map must exist before initView, which fills it; the other two constructors follow
        // the same order.
        mBlocksColor = new HashMap<>();
        initView();
    }

    public GaugeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mInCalibration = false;
        mInStartAnimation.set(false);
        mBlocksColor = new HashMap<>();
        initView();
    }


    public GaugeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInCalibration = false;
        mInStartAnimation.set(false);
        mBlocksColor = new HashMap<>();
        initView();
    }

    public void setAnimationEndListener(EllcieCallbackGetBoolean callback)
    {
        mCallbackAnimationFinished = callback;
    }

    public boolean isInCalibration() {
        return mInCalibration;
    }

    /**
     * Leaving calibration builds fresh block paints, which discards the white set on entry;
     * entering turns the existing paints white.
     */
    public void setInCalibration(boolean inCalibration) {
        mInCalibration = inCalibration;

        if (!inCalibration) {
            setBlockToBasicColor();
            invalidate();
        } else {
            setBlocksToWhite();
            invalidate();
        }
    }

    /**
     * Changes the Paint objects already stored in the map, so onDraw sees the change at the next
     * redraw.
     */
    public void setBlocksToWhite() {
        for (Map.Entry<Integer, Paint> entry : mBlocksColor.entrySet()) {
            entry.getValue().setColor(Color.WHITE);
        }
    }

    /**
     * Replaces the paints with new objects, so colour or alpha changes made to the old ones are
     * lost.
     */
    public void setBlockToBasicColor() {
        mBlocksColor.put(1, generatePaintBlock());
        mBlocksColor.put(2, generatePaintBlock());
        mBlocksColor.put(3, generatePaintBlock());
        mBlocksColor.put(4, generatePaintBlock4());
        mBlocksColor.put(5, generatePaintBlock5());
    }

    private Paint generatePaintBlock() {
        Paint paintBlock = new Paint();
        paintBlock.setColor(mNightMode ? ContextCompat.getColor(getContext(), R.color.colorPrimaryLight) :
                ContextCompat.getColor(getContext(), R.color.colorPrimaryLight));
        paintBlock.setAntiAlias(true);
        return paintBlock;
    }

    private Paint generatePaintBlock4() {
        Paint paintBlock4 = new Paint();
        paintBlock4.setColor(ContextCompat.getColor(getContext(), R.color.tangerine));
        paintBlock4.setAntiAlias(true);
        return paintBlock4;
    }

    private Paint generatePaintBlock5() {
        Paint paintBlock5 = new Paint();
        paintBlock5.setColor(ContextCompat.getColor(getContext(), R.color.brick));
        paintBlock5.setAntiAlias(true);
        return paintBlock5;
    }

    private void setBlockColor(int colorNumber, int color) {
        mBlocksColor.get(colorNumber).setColor(color);
    }

    private void setBlockAlpha(int colorNumber, int alpha) {
        mBlocksColor.get(colorNumber).setAlpha(alpha);
    }

    /**
     * Runs from every constructor and from setNightMode; rebuilds all paints and both bitmaps from
     * the current mNightMode and also resets the block paints.
     */
    private void initView() {
        setOnTouchListener(this);
        mBlocksColor.put(1, generatePaintBlock());
        mBlocksColor.put(2, generatePaintBlock());
        mBlocksColor.put(3, generatePaintBlock());
        mBlocksColor.put(4, generatePaintBlock4());
        mBlocksColor.put(5, generatePaintBlock5());

        mPaintPart = new Paint();
        mPaintPart.setColor(mNightMode ? ContextCompat.getColor(getContext(), R.color.colorPrimaryLight) : Color.WHITE);
        mPaintPart.setAntiAlias(true);

        mPaintTrans = new Paint();
        mPaintTrans.setColor(ContextCompat.getColor(getContext(), R.color.white_tr));
        mPaintTrans.setAntiAlias(true);

        mPaintPrimaryDark = new Paint();
        mPaintPrimaryDark.setColor(ContextCompat.getColor(getContext(), R.color.primary_dark));

        mPaintPrimaryBlack = new Paint();
        mPaintPrimaryBlack.setColor(ContextCompat.getColor(getContext(), R.color.black));

        mPaintTrans.setAntiAlias(true);

        mPaintSecondary = new Paint();
        mPaintSecondary.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondary));
        mPaintSecondary.setAntiAlias(true);

        mPaintText = new Paint();
        mPaintText.setColor(mNightMode ? ContextCompat.getColor(getContext(), R.color.colorPrimaryLight) : Color.WHITE);
        mPaintText.setTextSize(UtilsView.dpToPx(16));
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setAntiAlias(true);

        mPaintTextNumber = new Paint();
        mPaintTextNumber.setColor(mNightMode ? ContextCompat.getColor(getContext(), R.color.colorPrimaryLight) : Color.WHITE);
        mPaintTextNumber.setTextSize(UtilsView.dpToPx(48));
        mPaintTextNumber.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mPaintTextNumber.setFakeBoldText(true);
        mPaintTextNumber.setAntiAlias(true);

        mBitmapEye = BitmapFactory.decodeResource(getResources(), mNightMode ? R.drawable.oeil_nuit : R.drawable.eye_white);
        mBitmapZz = BitmapFactory.decodeResource(getResources(), mNightMode ? R.drawable.zz_nuit : R.drawable.zz_white);
    }

    /**
     * A zero-delay Timer fires on its own thread, so the start is posted back to the UI thread
     * through the hosting MainActivity; the context must be that activity for the cast to succeed.
     */
    public void animateInitialAnimation() {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                ((MainActivity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startAnimation();
                    }
                });
                // Cancelling after the post ends the timer thread once this single task has run.
                timer.cancel();
            }
        };
        timer.schedule(task, 0);
    }

    /**
     * The first redraw comes 30 ms after the call; once mInCalibration turns false, the next run
     * still invalidates once and then stops reposting.
     */
    public void animateCalibrationAnimation() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable increase = new Runnable() {
            @Override
            public void run() {
                // While in calibration, the runnable reposts itself before each redraw, which gives
                // a redraw about every 30 ms (roughly 33 per second) on the main thread.
                if (mInCalibration)
                    handler.postDelayed(this, 30);
                invalidate();
            }
        };

        handler.postDelayed(increase, 30);
    }

    /**
     * Over 900 ms with deceleration, mDelay falls from 900 to 0; when it ends, onDraw returns to
     * normal drawing and the optional callback receives true.
     */
    private void startAnimation() {
        mInStartAnimation.set(true);
        ValueAnimator animator = ValueAnimator.ofInt(MAX_DEGRES, 0);
        animator.setDuration(900);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDelay = ((Integer) animation.getAnimatedValue()).intValue();
                invalidate();
            }
        });
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                mInStartAnimation.set(false);
                if (mCallbackAnimationFinished != null)
                    mCallbackAnimationFinished.done(true);
            }
        });
    }


    /**
     * Runs the 650 to 0 slide-in over 300 ms; only mDelayLevel changes here, and the needle moves
     * separately in moveTo.
     */
    private void startAnimationLevel() {
        ValueAnimator animator = ValueAnimator.ofInt(650, 0);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mDelayLevel = ((Integer) animation.getAnimatedValue()).intValue();
                invalidate();
            }
        });
        animator.start();
    }


    /**
     * Each segment owns a 150-wide band of mDelay: NONE appears below 750, BIT below 600, MIDDLE
     * below 450, HIGH below 300 and RLY_HIGH below 150, and each segment slides outward by (mDelay
     * minus its band floor) pixels until mDelay leaves its band, then stays in place. For example,
     * at mDelay = 500 NONE is drawn in place, BIT is 50 px out along its angle, and the rest are
     * not drawn. At 0 nothing is drawn here.
     */
    private void startAnimationDraw(Canvas canvas, int centerX, int centerY, int radius) {

        if(mDelay < 150 && mDelay > 0) {

            float newX = (float) (centerX + (mDelay < 150 && mDelay >= 0 ? mDelay * Math.cos(Math.toRadians(LevelRisk.RLY_HIGH.mAngle)) : 0));
            float newY = (float) (centerY + (mDelay < 150 && mDelay >= 0 ? mDelay * Math.sin(Math.toRadians(LevelRisk.RLY_HIGH.mAngle)) : 0));

            // Filled with the level's own paint only if the current level reaches it; otherwise it
            // uses the translucent paint.
            UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, LevelRisk.RLY_HIGH.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mLevelRisk.ordinal() >= 5 ? mBlocksColor.get(5) : mPaintTrans, null);
        }

        if(mDelay < 300 && mDelay > 0) {
            float newX = (float) (centerX + (mDelay < 300 && mDelay >= 150 ? (mDelay - 150) * Math.cos(Math.toRadians(LevelRisk.HIGH.mAngle)) : 0));
            float newY = (float) (centerY + (mDelay < 300 && mDelay >= 150 ? (mDelay - 150) * Math.sin(Math.toRadians(LevelRisk.HIGH.mAngle)) : 0));

            UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, LevelRisk.HIGH.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mLevelRisk.ordinal() >= 4 ? mBlocksColor.get(4) : mPaintTrans, null);
        }

        if(mDelay < 450 && mDelay > 0) {

            float newX = (float) (centerX + (mDelay < 450 && mDelay >= 300 ? (mDelay - 300) * Math.cos(Math.toRadians(LevelRisk.MIDDLE.mAngle)) : 0));
            float newY = (float) (centerY + (mDelay < 450 && mDelay >= 300 ? (mDelay - 300) * Math.sin(Math.toRadians(LevelRisk.MIDDLE.mAngle)) : 0));

            UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, LevelRisk.MIDDLE.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mLevelRisk.ordinal() >= 3 ? mBlocksColor.get(3) : mPaintTrans, null);
        }

        if(mDelay < 600 && mDelay > 0) {

            float newX = (float) (centerX + (mDelay < 600 && mDelay >= 450 ? (mDelay - 450) * Math.cos(Math.toRadians(LevelRisk.BIT.mAngle)) : 0));
            float newY = (float) (centerY + (mDelay < 600 && mDelay >= 450 ? (mDelay - 450) * Math.sin(Math.toRadians(LevelRisk.BIT.mAngle)) : 0));

            UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, LevelRisk.BIT.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mLevelRisk.ordinal() >= 2 ? mBlocksColor.get(2) : mPaintTrans, null);
        }

        if(mDelay < 750 && mDelay > 0) {

            float newX = (float) (centerX + (mDelay < 750 && mDelay >= 600 ? (mDelay - 600) * Math.cos(Math.toRadians(LevelRisk.NONE.mAngle)) : 0));
            float newY = (float) (centerY + (mDelay < 750 && mDelay >= 600 ? (mDelay - 600) * Math.sin(Math.toRadians(LevelRisk.NONE.mAngle)) : 0));

            UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, LevelRisk.NONE.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mLevelRisk.ordinal() >= 1 ? mBlocksColor.get(1) : mPaintTrans, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The radius comes from the height only: 90% of half the height.
        int radius = (int) (centerY * 0.9f);

        if(mInStartAnimation.get())
        {
            startAnimationDraw(canvas, centerX, centerY, radius);
        }
        else if (mInCalibration)
            updateCalibrationAnimation(canvas);
        else {
            // Draw all gauge
            for (int i = 1; i <= mLevelRisk.ordinal(); ++i) {
                LevelRisk levelRisk = LevelRisk.convertNumberToLevelRisk(i);
                // mDelayLevel moves each segment along its own centre angle, so after a level
                // change all segments slide back together.
                float newX = (float) (centerX + mDelayLevel * Math.cos(Math.toRadians(levelRisk.mAngle)));
                float newY = (float) (centerY + mDelayLevel * Math.sin(Math.toRadians(levelRisk.mAngle)));
                UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, levelRisk.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mBlocksColor.get(i), null);
            }

            // Segments above the current level use the translucent paint; when the level is START
            // (ordinal 0), all five land here.
            for (int i = mLevelRisk.ordinal() + 1; i <= LevelRisk.RLY_HIGH.ordinal(); ++i) {
                LevelRisk levelRisk = LevelRisk.convertNumberToLevelRisk(i);
                float newX = (float) (centerX + mDelayLevel * Math.cos(Math.toRadians(levelRisk.mAngle)));
                float newY = (float) (centerY + mDelayLevel * Math.sin(Math.toRadians(levelRisk.mAngle)));
                UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, levelRisk.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mPaintTrans, null);
            }
        }

        // The zz icon is shown only at RLY_HIGH and outside calibration.
        if (!mInCalibration && mLevelRisk.ordinal() == 5) {
            // The bounds are computed on the first draw and kept: 0.74·radius out along RLY_HIGH's
            // angle, at 1.3 times the bitmap's size.
            if (mZzzBounds == null) {
                double rLY_HIGHXEye = Math.cos(Math.toRadians(LevelRisk.RLY_HIGH.mAngle));
                float rLYHigHPaddingXEye = radius * 0.74f;
                int rLYHighNewXEye = (int) (centerX + rLY_HIGHXEye * rLYHigHPaddingXEye);

                float rLYHigHPaddingYEye = radius * 0.74f;
                int rLYHighNewYEye = (int) (centerY + Math.sin(Math.toRadians(LevelRisk.RLY_HIGH.mAngle))
                        * rLYHigHPaddingYEye);

                mZzzBounds = new Rect((int) (rLYHighNewXEye - mBitmapZz.getWidth() * 1.3f / 2)
                        , (int) (rLYHighNewYEye - mBitmapZz.getHeight() * 1.3f / 2)
                        , (int) (rLYHighNewXEye + mBitmapZz.getWidth() * 1.3f / 2)
                        , (int) (rLYHighNewYEye + mBitmapZz.getHeight() * 1.3f / 2));
            }
            canvas.drawBitmap(mBitmapZz, null, mZzzBounds, null);
        }

        // Draw big slided shape
        canvas.drawCircle(centerX, centerY, (float) (radius * 0.36), mPaintSecondary);
        // The dark disc of 0.34·radius sits on the 0.36·radius secondary disc, leaving a ring
        // 0.02·radius wide.
        canvas.drawCircle(centerX, centerY, (float) (radius * 0.34), mNightMode ? mPaintPrimaryBlack : mPaintPrimaryDark);

        // Draw eye
        if (mEyeBounds == null) {
            double levelNoneX = Math.cos(Math.toRadians(LevelRisk.NONE.mAngle));
            float levelNonePaddingX = radius * 0.74f;
            int levelNoneNewX = (int) (centerX + levelNoneX * levelNonePaddingX);

            float levelNonePaddingY = radius * 0.74f;
            int levelNoneNewY = (int) (centerY + Math.sin(Math.toRadians(LevelRisk.NONE.mAngle))
                    * levelNonePaddingY);

            // The bounds use the bitmap's own pixel size, centred 0.74·radius out along NONE's
            // angle, and are cached like the zz bounds, so setNightMode's new bitmap is drawn into
            // the same rectangle.
            mEyeBounds = new Rect(levelNoneNewX - mBitmapEye.getWidth() / 2
                    , levelNoneNewY - mBitmapEye.getHeight() / 2
                    , levelNoneNewX + mBitmapEye.getWidth() / 2
                    , levelNoneNewY + mBitmapEye.getHeight() / 2);
        }
        if (!mInCalibration)
            canvas.drawBitmap(mBitmapEye, null, mEyeBounds, null);

        // Draw shape
        if (!mInCalibration)
            UtilsView.drawTriangle(canvas, mNightMode ? mPaintPrimaryBlack : mPaintPrimaryDark, centerX, centerY, (int) (radius * 0.2f), (int) (radius * 0.8f), mAngle);

        // The STOP square is a wide and runs from 0.7·a above the centre to 0.3·a below it. For
        // example, with radius 300, a is 54 and the square spans centreY - 37.8 to centreY + 16.2.
        float a = radius * 0.18f;
        // The overload that takes separate float coordinates needs API 21; older versions need the
        // RectF form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(centerX - a / 2, centerY - a * 1.4f / 2, centerX + a / 2, centerY + a * 0.6f / 2, 8, 8, mPaintPart);
        } else {
            canvas.drawRoundRect(new RectF(centerX - a / 2, centerY - a * 1.4f / 2, centerX + a / 2, centerY + a * 0.6f / 2), 8, 8, mPaintPart);
        }
        // The label is centred under the square, 14 dp plus 0.55·a below the centre.
        canvas.drawText("STOP", getWidth() / 2, getHeight() / 2
                + UtilsView.dpToPx(14) + a / 2 * 1.1f, mPaintText);
        // The digit is the level ordinal, shifted 14 dp left of centre and placed at 98% of twice
        // the radius.
        if (!mInCalibration)
            canvas.drawText(String.valueOf(mLevelRisk.ordinal())
                    , getWidth() / 2 - UtilsView.dpToPx(14)
                    , radius * 2 * 0.98f, mPaintTextNumber);
    }

    /**
     * All five segments share the paint of the current level's key, so the whole gauge shows one
     * colour that follows the level.
     */
    private void updateCalibrationAnimation(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        int radius = (int) (centerY * 0.9f);

        for (int i = 1; i <= COUNT_OF_BLOCKS; ++i) {
            LevelRisk levelRisk = LevelRisk.convertNumberToLevelRisk(i);
            float newX = (float) (centerX + mDelayLevel * Math.cos(Math.toRadians(levelRisk.mAngle)));
            float newY = (float) (centerY + mDelayLevel * Math.sin(Math.toRadians(levelRisk.mAngle)));
            UtilsView.drawArcSegment(canvas, newX, newY, mSegRin * radius, radius, levelRisk.mAngle + PART_ANGLE / 2 - INTER_ANGLE, -PART_ANGLE + INTER_ANGLE, mBlocksColor.get(mLevelRisk.ordinal()), null, true, mIncreaseAlphaGauge);
        }
    }

    /**
     * While mInCalibration stays true, this and fiveToOneAnimation start each other on end, so the
     * level sweeps 0 to 5 and back, each leg taking TIME_CALIBRATION_1 (2000 ms).
     */
    private void oneToFiveAnimation() {
        mLevelRisk = LevelRisk.RLY_HIGH;
        ValueAnimator animator = ValueAnimator.ofInt(0, 5);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(TIME_CALIBRATION_1);
        animator.addUpdateListener(animation -> {
            // An animated value of 0 maps to START, so the sweep passes through the unfilled
            // state.
            mLevelRisk = LevelRisk.convertNumberToLevelRisk(((int) animation.getAnimatedValue()));
            invalidate();
        });
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (mInCalibration)
                    fiveToOneAnimation();
            }
        });
    }

    private void fiveToOneAnimation() {
        ValueAnimator animator = ValueAnimator.ofInt(5, 0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(TIME_CALIBRATION_1);
        animator.addUpdateListener(animation -> {
            mLevelRisk = LevelRisk.convertNumberToLevelRisk(((int) animation.getAnimatedValue()));
            invalidate();
        });
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (mInCalibration)
                    oneToFiveAnimation();
            }
        });
    }

    private void calibrationAnimationFlash() {

    }

    /**
     * Does nothing when the level is unchanged, so repeated identical updates do not restart the
     * slide-in or the needle.
     */
    public void animateRiskLevel(LevelRisk levelRisk) {
        if(levelRisk != mLevelRisk) {
            mLevelRisk = levelRisk;
            startAnimationLevel();
            moveTo(-levelRisk.mAngle);
        }
    }

    /**
     * Cycles NONE, BIT, MIDDLE, HIGH, RLY_HIGH and back to NONE; START moves to NONE and is never
     * returned to.
     */
    public void animateRiskLevelNext() {
        if (mLevelRisk == LevelRisk.START) {
            animateRiskLevel(LevelRisk.NONE);
        } else if (mLevelRisk == LevelRisk.NONE) {
            animateRiskLevel(LevelRisk.BIT);
        } else if (mLevelRisk == LevelRisk.BIT) {
            animateRiskLevel(LevelRisk.MIDDLE);
        } else if (mLevelRisk == LevelRisk.MIDDLE) {
            animateRiskLevel(LevelRisk.HIGH);
        } else if (mLevelRisk == LevelRisk.HIGH) {
            animateRiskLevel(LevelRisk.RLY_HIGH);
        } else if (mLevelRisk == LevelRisk.RLY_HIGH) {
            animateRiskLevel(LevelRisk.NONE);
        }
    }

    /**
     * Cancelling the running needle animator before starting from the current mAngle makes a new
     * target continue from wherever the needle is, so two animators never write mAngle at once.
     */
    public void moveTo(float newAngle) {
        if (mNeedleAnimator != null)
            mNeedleAnimator.cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(mAngle, newAngle);
        mNeedleAnimator = animator;
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngle = ((Float) animation.getAnimatedValue()).floatValue();
                // The listener is told only on a frame whose value equals the target, and it
                // receives the level current at that moment; a move cancelled before that frame
                // reports nothing.
                if (mGaugeListener != null && mAngle == newAngle) {
                    mGaugeListener.changeLevel(mLevelRisk);
                }
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }


    public void setGaugeListener(GaugeListener listener) {
        mGaugeListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the release counts. For example, in a 1000 × 800 view it must fall within x 360–540
        // and y 288–432.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX(0) >= getWidth() * 0.36
                    && event.getY(0) >= getHeight() * 0.36
                    && event.getX(0) <= getWidth() * 0.54
                    && event.getY(0) <= getHeight() * 0.54) {
                if (mStopClickListener != null)
                    mStopClickListener.onClick(v);
            }
        }
        // Returning true claims every touch sequence, so the DOWN that precedes the UP is always
        // delivered here.
        return true;
    }

    public void setStopClickListener(OnClickListener clickListener) {
        mStopClickListener = clickListener;
    }

    /**
     * Rebuilding through initView swaps all paints and bitmaps at once.
     */
    public void setNightMode(boolean enable) {
        mNightMode = enable;
        initView();
        invalidate();
    }

    /**
     * The ordinal doubles as the block index and the shown digit. Each level from NONE to RLY_HIGH
     * sits PART_ANGLE further round, so NONE lies 178° before RLY_HIGH's START_ANGLE, while START
     * has its own fixed angle.
     */
    public enum LevelRisk {
        START(205.5f)
        , NONE(START_ANGLE - 4 * PART_ANGLE)
        , BIT(START_ANGLE - 3 * PART_ANGLE)
        , MIDDLE(START_ANGLE - 2 * PART_ANGLE)
        , HIGH(START_ANGLE - PART_ANGLE)
        , RLY_HIGH(START_ANGLE);

        public float mAngle;

        LevelRisk(float angleId) {
            mAngle = angleId;
        }

        public String getText(Context context) {
            switch (this) {
                case START:
                    return "";
                case NONE:
                    return context.getString(R.string.risk_1);
                case BIT:
                    return context.getString(R.string.risk_2);
                case MIDDLE:
                    return context.getString(R.string.risk_3);
                case HIGH:
                    return context.getString(R.string.risk_4);
                case RLY_HIGH:
                    return context.getString(R.string.risk_5);
            }
            return "";
        }

        /**
         * Numbers outside 0–5 fall back to NONE, not START.
         */
        public static LevelRisk convertNumberToLevelRisk(int levelRiskNumber) {
            switch (levelRiskNumber) {
                case 0:
                    return START;
                case 1:
                    return NONE;
                case 2:
                    return BIT;
                case 3:
                    return MIDDLE;
                case 4:
                    return HIGH;
                case 5:
                    return RLY_HIGH;
                default:
                    return NONE;
            }
        }


    }

    /**
     * Called from moveTo when the needle reaches its target angle.
     */
    public interface GaugeListener {
        void changeLevel(LevelRisk levelRisk);
    }
}
