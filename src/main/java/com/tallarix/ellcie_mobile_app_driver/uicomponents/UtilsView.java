package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

public class UtilsView {
    private static final String TAG = "UtilsView";
    /**
     * The sweep is clamped to one full turn in either direction; 400 becomes 360 and -500 becomes
     * -360.
     */
    private static final float CIRCLE_LIMIT = 360;

    public static void drawArcSegment(Canvas canvas, float centerX, float centerY, float innerRadius,
                                  float outerRadius, float startAngle, float sweepAngle, Paint painter,
                                  Paint linePainter) {
        // A fresh direction flag is created and dropped, so this overload never blinks.
        drawArcSegment(canvas, centerX, centerY, innerRadius, outerRadius,
                startAngle, sweepAngle, painter, linePainter,
                false, new AtomicBoolean(false));
    }
    /*
        Helper draw part of a circular crown, it uses Sin() and Cos() Trigonometric function to
        correctly rotate around a fixed centre point.
    */
    public static void drawArcSegment(Canvas canvas, float centerX, float centerY, float innerRadius,
                               float outerRadius, float startAngle, float sweepAngle, Paint painter,
                                  Paint linePainter, boolean blinkAnimation, AtomicBoolean increase) {
        final Path path = new Path();

        if (sweepAngle > CIRCLE_LIMIT) {
            sweepAngle = CIRCLE_LIMIT;
        } else if (sweepAngle < -CIRCLE_LIMIT) {
            sweepAngle = -CIRCLE_LIMIT;
        }

        final RectF outerOval = new RectF(centerX - outerRadius, centerY -outerRadius,
                centerX + outerRadius, centerY + outerRadius);
        final RectF innerOval = new RectF(centerX - innerRadius, centerY -innerRadius,
                centerX + innerRadius, centerY + innerRadius);

        // Starting point of the segment on the inside of the disk
        path.moveTo((float) (centerX + innerRadius * Math.cos(Math.toRadians(startAngle))),
                (float) (centerY + innerRadius * Math.sin(Math.toRadians(startAngle))));
        // Starting point of the segment on the outside of the disk
        path.lineTo((float) (centerX + outerRadius * Math.cos(Math.toRadians(startAngle))),
                (float) (centerY + outerRadius * Math.sin(Math.toRadians(startAngle))));
        // Angles are in degrees from the positive x axis. With y pointing down, cos/sin points and
        // arcTo both turn clockwise as the angle grows.
        path.arcTo(outerOval, startAngle, sweepAngle);
        // Ending point of the segment on the inside of the disk
        float endingAngle = startAngle + sweepAngle;
        path.lineTo((float)(centerX + innerRadius * Math.cos(Math.toRadians(endingAngle))),
                (float)(centerY + innerRadius * Math.sin(Math.toRadians(endingAngle))));
        // Draw a curve back to the starting point
        path.arcTo(innerOval, endingAngle, -sweepAngle);

        // Filling the segment
        if (painter != null) {
            if (blinkAnimation) {
                // Alpha moves by 1 per draw and only reverses at exactly 50 and 155, so it must
                // start within that range. The caller must pass the same AtomicBoolean every frame
                // to keep the direction. Going from 50 to 155 takes 105 draws.
                if (painter.getAlpha() ==  50) {
                    increase.set(true);
                } else if (painter.getAlpha() == 155) {
                    increase.set(false);
                }


                painter.setAlpha(increase.get() ? painter.getAlpha() + 1 :
                        painter.getAlpha() - 1);

                canvas.drawPath(path, painter);
            } else {
                canvas.drawPath(path, painter);
            }
        }
        if (linePainter != null) {
            canvas.drawPath(path, linePainter);
        }
    }

    public static void drawCenter(Rect clipBounds, Canvas canvas, Paint textPainter, String text) {
        // clipBounds is scratch space: it holds the clip first, then is overwritten with the text
        // bounds.
        canvas.getClipBounds(clipBounds);
        int cHeight= clipBounds.height();
        int cWidth = clipBounds.width();
        textPainter.setTextAlign(Paint.Align.LEFT);
        textPainter.getTextBounds(text, 0, text.length(), clipBounds);

        // Text bounds are relative to the baseline origin, so left and bottom are subtracted to
        // center the glyph box. For a 200 px tall clip and bounds top -30, bottom 0: y = 100 + 15
        // - 0 = 115. Only the clip size is used, so this centers on a clip starting at 0,0.
        float x = cWidth / 2f - clipBounds.width() / 2f - clipBounds.left;
        float y = cHeight / 2f + clipBounds.height() / 2f - clipBounds.bottom;
        canvas.drawText(text, x, y, textPainter);
    }

    public static void drawTriangle(Canvas canvas, Paint paint, int centerX, int centerY, int size, int height,
                             float startAngle) {
        final Path path = new Path();

        // Starting bottom-right corner of the triangle
        path.moveTo((float) (centerX - size / 2 * Math.sin(Math.toRadians(startAngle))),
                (float)(centerY - size / 2 * Math.cos(Math.toRadians(startAngle))));
        // Bottom-left corner of the triangle
        path.lineTo((float)(centerX + size / 2 * Math.sin(Math.toRadians(startAngle))),
                (float)(centerY + size / 2 * Math.cos(Math.toRadians(startAngle))));
        // Top corner of the triangle
        path.lineTo((float)(centerX + height * Math.cos(Math.toRadians(startAngle))),
                (float)(centerY - height * Math.sin(Math.toRadians(startAngle))));
        // Draw a line back to the starting point
        path.lineTo((float)(centerX - size / 2 * Math.sin(Math.toRadians(startAngle))),
                (float)(centerY - size / 2 * Math.cos(Math.toRadians(startAngle))));
        path.close();

        canvas.drawPath(path, paint);
    }

    // Convert dp to px
    public static int dpToPx(int dp) {
        // Uses the system display metrics, no Context needed
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // Convert px to dp
    public static int pxToDp(int px) {
        // The result is truncated; at density 2.625, 10 px gives 3 dp.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    // Return the dimension of the screen
    public static Point getScreenDimensions(Context context) {
        // The context must be an Activity, or the cast throws ClassCastException.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /*
        Decode a resource bitmap downsampled to about the required size
    */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId,
                                                         int requiredWidth, int requiredHeight) {
        // Check default resolution
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // Resample
        options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /*
        How much pixels do we need to skip to downsample
    */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        // Default size
        int orHeight = options.outHeight;
        int orWidth = options.outWidth;
        // Starting value (no downsampling)
        int inSampleSize = 1;
        // Worked example: 2000x1000 with 500x250 required gives halves 1000x500. The loop goes 1
        // -> 2 -> 4 and stops because 1000/4 < 500, so the image decodes at 500x250.
        if (orHeight > requiredHeight || orWidth > requiredWidth) {
            // Take half
            int halfHeight = orHeight / 2;
            int halfWidth = orWidth / 2;

            // Largest power of two keeping both halves at least the required size
            while ((halfHeight / inSampleSize) >= requiredHeight
                    && (halfWidth / inSampleSize) >= requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view needs a nonzero width and height, otherwise createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }
}
