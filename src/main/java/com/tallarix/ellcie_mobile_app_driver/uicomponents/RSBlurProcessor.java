package com.tallarix.ellcie_mobile_app_driver.uicomponents;

import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/*
 * Fast Blur a bitmap with RenderScript.
 * RenderScript is supported by default since API level 17
 */
public class RSBlurProcessor {


    /*
     * Max blur radius supported by RenderScript.
     */

    private static final int MAX_RADIUS = 25;


    /*
     * The blur intrinsic is only used from API level 17 on.
     */

    private static final boolean IS_BLUR_SUPPORTED = (Build.VERSION.SDK_INT >= 17);


    /**
     * The RenderScript context comes from the caller and is never destroyed here.
     */
    private RenderScript rs;


    public RSBlurProcessor(RenderScript rs) {
        this.rs = rs;
    }


    /*
     * Blur a bitmap with RenderScript, applying the given number of extra blur passes.
     * The blur radius cannot be bigger than MAX_RADIUS.
     */

    @Nullable   // in case RenderScript inrinsics are not supported
    public Bitmap blur(@NonNull Bitmap bitmap, float radius, int iterations) {

        // Abort if RenderScript intrinsics are not supported.
        if (!IS_BLUR_SUPPORTED)
            return null;


        // Limit radius to not exceed  RenderScript limitation.
        radius = radius > MAX_RADIUS ? MAX_RADIUS : radius;


        // Create allocation.

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A 4-byte-per-pixel element with no mipmaps. The bitmap is expected to be ARGB_8888 and
        // exactly width x height so copyFrom matches it.
        Type bitmapType = new Type.Builder(rs, Element.RGBA_8888(rs))
                .setX(width)
                .setY(height)
                .setMipmaps(false)
                .create();

        Allocation input = Allocation.createTyped(rs, bitmapType);
        Allocation output = Allocation.createTyped(rs, bitmapType);


        // Create script.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blurScript.setRadius(radius);


        // Copy from bitmap to input allocation.
        input.copyFrom(bitmap);


        // Set input and destination allocation and perform a blur pass.
        blurScript.setInput(input);
        // One pass always runs; iterations only adds passes. For example, iterations = 2 gives
        // three passes, and 0 or less gives one.
        blurScript.forEach(output);


        for (int i = 0; i < iterations; i++) {
            Allocation tmp = input;
            input = output;
            output = tmp;
            blurScript.setInput(input);
            blurScript.forEach(output);
        }


        // Copy output allocation to input bitmap.
        output.copyTo(bitmap);


        // Destroy allocation and script to avoid memory leaks.
        input.destroy();
        output.destroy();
        blurScript.destroy();


        // The caller's bitmap is overwritten in place and returned, not a copy.
        return bitmap;
    }


}
