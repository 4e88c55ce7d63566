/*
 * Draws an animated circular start control: a dark ring, a white segment drawn with the current
 * angle, a glowing dot riding the ring, a fixed dot at the top, a short label and a go image.
 * initView sets up paints and bitmaps and starts a one-second animator whose values set angle,
 * trigger redraws and resize the label; onDraw turns angle into geometry. Taps are forwarded to
 * the listener given by setAnimatorUpdateListener only once the animation has finished, and only
 * once per finish.
 */
package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.tallarix.ellcie_mobile_app_driver.R;

public class GoView extends View implements View.OnClickListener {

    private Paint paintTrack;
    private Paint paintBackTrack;
    private Paint paintText;
    private Paint paintStartCircle;
    private Paint paintMovingCircle;
    private Paint paintBitmap;

    private Bitmap blurBitmap;
    private Bitmap goBitmap;

    private Rect bounds;
    private Rect blurBounds;
    private Rect goBounds;

    /**
     * Animated value in degrees, going from 1 down to -359; it sets the white segment and the
     * moving dot's position.
     */
    private int angle = 0;
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener;

    /**
     * Becomes true when the animation reaches -359 and is reset by the first tap after that.
     */
    private boolean clickOk = false;

    public GoView(Context context) {
        super(context, null);
        initView();
    }

    public GoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView();
    }

    public GoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {

        paintTrack = new Paint();
        paintTrack.setAntiAlias(true);

        paintBackTrack = new Paint();
        paintBackTrack.setAntiAlias(true);

        paintText = new Paint();
        paintText.setAntiAlias(true);

        paintStartCircle = new Paint();
        paintStartCircle.setAntiAlias(true);

        paintMovingCircle = new Paint();
        paintMovingCircle.setAntiAlias(true);

        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);

        paintTrack.setColor(Color.WHITE);
        paintBackTrack.setColor(ContextCompat.getColor(getContext(), R.color.black_tr));
        paintText.setColor(Color.WHITE);
        paintStartCircle.setColor(Color.WHITE);
        paintMovingCircle.setColor(Color.WHITE);

        // A 40 px normal blur turns the moving dot into a soft glow.
        paintMovingCircle.setMaskFilter(new BlurMaskFilter(40, BlurMaskFilter.Blur.NORMAL));

        paintText.setTextSize(UtilsView.dpToPx(45));
        paintText.setTextAlign(Paint.Align.CENTER);

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Comfortaa-Bold_0.ttf");
        paintText.setTypeface(tf);

        blurBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.light);
        goBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.go);


        // Runs one second from 1 to -359 with deceleration, fast at first and slowing at the end;
        // it starts in the constructor, so it plays as soon as the view is built.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, -359);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (int) animation.getAnimatedValue();
                GoView.this.invalidate();
                if (angle == -359) clickOk = true;
                if (angle <= -259) {
                    // During the last 100 degrees the label pulses: angle -259 gives -(|50/10| -
                    // 50) = 45 dp, -309 gives 50 dp and -359 gives -(|-50/10| - 50) = 45 dp again,
                    // integer division stepping it 1 dp at a time.
                    int num = -(Math.abs((angle + 309) / 10) - 50);
                    paintText.setTextSize(UtilsView.dpToPx(num));
                }
            }
        });
        valueAnimator.start();

        this.setOnClickListener(this);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int circleCenterX = getWidth() / 2;
        int circleCenterY = getHeight() / 2;

        // The ring spans from 74% of the half height out to the full half height, so its width is
        // 26% of it.
        float internalArc = (float) (circleCenterY * 0.74);

        UtilsView.drawArcSegment(canvas, circleCenterX, circleCenterY, internalArc, circleCenterY, 269f, 359f, paintBackTrack, paintBackTrack);
        UtilsView.drawArcSegment(canvas, circleCenterX, circleCenterY, internalArc, circleCenterY, 270f, angle, paintTrack, paintTrack);

        // Only the first three characters of the start_trip_text string are drawn, centred by the
        // CENTER alignment on a point 24 dp right of and 16 dp below the centre.
        canvas.drawText(getContext().getString(R.string.start_trip_text), 0, 3, circleCenterX + UtilsView.dpToPx(24), circleCenterY + UtilsView.dpToPx(16), paintText);

        // 0.13 of the half height is half the ring width of 0.26, so the fixed dot placed at y =
        // radius sits inside the ring at the top.
        float radius = circleCenterY * 0.13f;
        canvas.drawCircle(circleCenterX, radius, radius, paintStartCircle);

        // The moving circle runs in the middle of the track
        double movingArc = circleCenterY * 0.87;

        // 0.87 is the ring's middle, (0.74 + 1) / 2. Subtracting 90 degrees puts angle 0 at the
        // top: angle 0 gives (cx, cy - movingArc) and angle -90 gives (cx - movingArc, cy), the
        // left side, so falling values move the dot counterclockwise.
        float x = (float) (circleCenterX + movingArc * Math.cos(Math.toRadians(angle - 90)));
        float y = (float) (circleCenterY + movingArc * Math.sin(Math.toRadians(angle - 90)));
        canvas.drawCircle(x, y, radius, paintMovingCircle);

        // The light bitmap is centred on the moving dot at its native pixel size and rebuilt every
        // frame because the dot moves.
        blurBounds = new Rect((int) (circleCenterX + movingArc * Math.cos(Math.toRadians(angle - 90)) - blurBitmap.getWidth() / 2),
                (int) (circleCenterY + movingArc * Math.sin(Math.toRadians(angle - 90)) - blurBitmap.getHeight() / 2),
                (int) (circleCenterX + movingArc * Math.cos(Math.toRadians(angle - 90)) + blurBitmap.getWidth() / 2),
                (int) (circleCenterY + movingArc * Math.sin(Math.toRadians(angle - 90)) + blurBitmap.getHeight() / 2));

        canvas.drawBitmap(blurBitmap, null, blurBounds, null);

        // The go image box is built on the first draw only, a 36 dp square centred 48 dp left of
        // the centre, so it does not follow later size changes.
        if (goBounds == null) {
            goBounds = new Rect(circleCenterX - UtilsView.dpToPx(36) / 2 - UtilsView.dpToPx(48),
                    circleCenterY - UtilsView.dpToPx(36) / 2, circleCenterX + UtilsView.dpToPx(36) / 2 - UtilsView.dpToPx(48),
                    circleCenterY + UtilsView.dpToPx(36) / 2);
        }

        canvas.drawBitmap(goBitmap, null, goBounds, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measured dimensions come from the height spec, so the width always equals the
        // height and the width spec is ignored.
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View view) {
        // Taps before the animation ends, or a second tap after it, are ignored;
        // setAnimatorUpdateListener must be called before tapping, and the listener receives null
        // instead of an animator, so it must not use its argument.
        if (clickOk) {
            clickOk = false;
            animatorUpdateListener.onAnimationUpdate(null);
        }
    }

    public void setAnimatorUpdateListener(ValueAnimator.AnimatorUpdateListener animatorUpdateListener) {
        this.animatorUpdateListener = animatorUpdateListener;
    }
}
