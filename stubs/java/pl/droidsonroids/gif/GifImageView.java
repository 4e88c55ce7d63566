package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for android-gif-drawable's GifImageView (its decoder is native code that no JVM
 * loads): an ImageView that shows a GIF resource, from android:src or setImageResource, as a
 * {@link GifDrawable}; other resources are shown as by ImageView.
 */
public class GifImageView extends ImageView {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int source = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "src", 0);
        if (source != 0) {
            setImageResource(source);
        }
    }

    @Override
    public void setImageResource(int resId) {
        byte[] bytes = readResource(resId);
        if (bytes.length > 3 && new String(bytes, 0, 4).equals("GIF8")) {
            setImageDrawable(new GifDrawable(bytes));
        } else {
            super.setImageResource(resId);
        }
    }

    private byte[] readResource(int resId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getResources().openRawResource(resId)) {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
        } catch (IOException e) {
            return new byte[0];
        }
        return bytes.toByteArray();
    }
}
