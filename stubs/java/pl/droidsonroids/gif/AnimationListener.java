package pl.droidsonroids.gif;

/**
 * Stand-in for android-gif-drawable's AnimationListener (its decoder is native code that no JVM
 * loads): told each time a {@link GifDrawable} completes a loop.
 */
public interface AnimationListener {

    /**
     * @param loopNumber the loop just completed, from 0
     */
    void onAnimationCompleted(int loopNumber);
}
