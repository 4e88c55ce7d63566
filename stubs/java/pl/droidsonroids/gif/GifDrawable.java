package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-gif-drawable's GifDrawable (its decoder is native code that no JVM loads):
 * shows the GIF's first frame and plays its loops in time only. A loop lasts the sum of the frame
 * delays written in the GIF (a delay under 20 ms counts as 100 ms, as browsers do); at the end of
 * each loop the listeners are told on the main looper, until the loop count is reached (0, the
 * default, loops forever). It runs while visible and stops while hidden.
 */
public class GifDrawable extends Drawable {

    private static final long SHORTEST_DELAY_MS = 100;

    private final Bitmap mFirstFrame;
    private final long mLoopDurationMs;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> mListeners = new ArrayList<>();
    private final Runnable mLoopEnd = this::onLoopEnd;
    private int mLoopCount;
    private int mLoopsDone;
    private boolean mIsRunning;

    GifDrawable(byte[] gif) {
        mFirstFrame = BitmapFactory.decodeByteArray(gif, 0, gif.length);
        mLoopDurationMs = loopDuration(gif);
        start();
    }

    /**
     * The number of loops to play; 0 plays forever.
     */
    public void setLoopCount(int loopCount) {
        mLoopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        mListeners.add(listener);
    }

    private void start() {
        if (!mIsRunning && (mLoopCount == 0 || mLoopsDone < mLoopCount)) {
            mIsRunning = true;
            mHandler.postDelayed(mLoopEnd, mLoopDurationMs);
        }
    }

    private void stop() {
        mIsRunning = false;
        mHandler.removeCallbacks(mLoopEnd);
    }

    private void onLoopEnd() {
        mIsRunning = false;
        int loopNumber = mLoopsDone++;
        start();
        for (AnimationListener listener : new ArrayList<>(mListeners)) {
            listener.onAnimationCompleted(loopNumber);
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean isChanged = super.setVisible(visible, restart);
        if (visible) {
            start();
        } else {
            stop();
        }
        return isChanged;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFirstFrame != null) {
            canvas.drawBitmap(mFirstFrame, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mFirstFrame == null ? -1 : mFirstFrame.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mFirstFrame == null ? -1 : mFirstFrame.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The sum of the delays of the GIF's graphic control blocks (0x21 0xF9 0x04, then flags and
     * the delay in hundredths of a second, low byte first).
     */
    private static long loopDuration(byte[] gif) {
        long duration = 0;
        for (int i = 0; i + 5 < gif.length; i++) {
            if (gif[i] == 0x21 && gif[i + 1] == (byte) 0xF9 && gif[i + 2] == 0x04) {
                long delay = ((gif[i + 4] & 0xFF) | (gif[i + 5] & 0xFF) << 8) * 10L;
                duration += delay < 20 ? SHORTEST_DELAY_MS : delay;
            }
        }
        return Math.max(duration, SHORTEST_DELAY_MS);
    }
}
