/*
 * Starts the app under Robolectric with native graphics and prints the visible texts of each
 * fragment view as it is created. Once the HostPage fragment is visible, it draws the whole window
 * into a bitmap and saves it as a PNG. A single PagePrinter is registered with the application
 * before the AppRun starts, so it sees the first activity being created and can hook that
 * activity's fragment manager. From then on, printTexts walks each newly created fragment view
 * recursively.
 */
package com.tallarix.ellcie_mobile_app_driver;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallarix.ellcie_mobile_app_driver.fragments.host.HostPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a test; run it by name, see the README): opens the app under Robolectric as a
 * phone would, prints the texts of each page as it comes on screen (the splash, then the welcome
 * page) and writes the welcome page to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each page's texts are printed as it comes on screen: the splash, then the welcome page.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new PagePrinter());
        // Created only after the callbacks are registered, so the first activity's creation is not
        // missed.
        try (AppRun run = new AppRun()) {
            run.until("welcome page", () -> run.activity().isFragmentVisible(HostPage.class));
            View screen = run.activity().getWindow().getDecorView().getRootView();
            // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and
            // alpha.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Native graphics mode lets draw paint real pixels into the bitmap.
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory; without a target folder the stream
            // cannot open, and the run fails.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to target/start.png");
        }
    }

    /**
     * One object serves as both the activity callbacks and the fragment callbacks, so it can
     * register itself on each created activity's fragment manager.
     */
    private static class PagePrinter extends FragmentManager.FragmentLifecycleCallbacks
            implements Application.ActivityLifecycleCallbacks {

        /**
         * The cast requires every activity to be a FragmentActivity; passing false prints only the
         * fragments of the activity's own manager, not nested child fragments.
         */
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(this, false);
        }

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            System.out.println("-- " + f.getClass().getSimpleName());
            printTexts(v);
        }

        /**
         * The other activity events need no action.
         */
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, and a TextView with
     * empty text prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
