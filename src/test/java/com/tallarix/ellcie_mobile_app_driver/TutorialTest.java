/*
 * Drives the tutorial through a PairedRun, whose until keeps idling until a condition holds. It
 * checks the intro page's picture, then the first step's video, then steps 2 to 8 with their
 * counter, text and image, including one step back. The last next leads to the dashboard.
 */
package com.tallarix.ellcie_mobile_app_driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tallarix.ellcie_mobile_app_driver.fragments.DashboardPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.tutoriel.TutorielPage;
import com.tallarix.ellcie_mobile_app_driver.fragments.tutoriel.TutorielPageMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The tutorial from the drawer: its first page, then the video, the pictures and the GIFs page by
 * page, and the dashboard at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void driverGoesThroughTheTutorialToTheDashboard() throws Exception {
        // Try-with-resources closes the run when the test ends, whether it passes or fails.
        try (PairedRun run = new PairedRun()) {
            HomeActivity activity = run.activity();
            Drawer.open(run, R.string.tutoriel);
            // The page being visible is not enough; the wait also needs the picture's drawable
            // set.
            run.until("the tutorial's picture", () -> activity.isFragmentVisible(TutorielPage.class)
                    && ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
            activity.findViewById(R.id.tuto_discover).performClick();
            run.until("the first step", () -> activity.isFragmentVisible(TutorielPageMain.class));
            VideoView video = activity.findViewById(R.id.video_view);
            assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.tuto_video, shadowOf(video).getVideoURIString());

            // Pictures on steps 2 to 5, GIFs on 6 to 8; back once on the way.
            String[] texts = {activity.getString(R.string.tuto_text_1), activity.getString(R.string.tuto_text_2),
                    activity.getString(R.string.tuto_text_3), activity.getString(R.string.tuto_text_4),
                    activity.getString(R.string.tuto_05), activity.getString(R.string.tuto_07), activity.getString(R.string.tuto_09)};
            // Seven passes, one per step from 2 to 8; texts is indexed by step - 2, so step 2
            // reads tuto_text_1 and step 8 reads tuto_09.
            for (int step = 2; step <= 8; step++) {
                activity.findViewById(R.id.tuto_next).performClick();
                // At step 3, previous returns to step 2, whose counter reads "2 / 8", and next
                // comes back so the checks below see step 3.
                if (step == 3) {
                    activity.findViewById(R.id.tuto_previous).performClick();
                    assertEquals("2 / 8", text(activity, R.id.tuto_page_number));
                    activity.findViewById(R.id.tuto_next).performClick();
                }
                // Steps up to 5 show tuto_image and steps 6 to 8 show the gif view; shown is
                // effectively final so the lambda can use it.
                ImageView shown = activity.findViewById(step <= 5 ? R.id.tuto_image : R.id.gif);
                run.until("step " + step + "'s image", () -> shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null);
                assertEquals(step + " / 8", text(activity, R.id.tuto_page_number));
                assertEquals(texts[step - 2], text(activity, R.id.tuto_text));
                // Once past the first step, the video view stays gone.
                assertEquals(View.GONE, video.getVisibility());
            }
            // After the GIF steps, the picture view is hidden but keeps its place (INVISIBLE
            // rather than GONE).
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.tuto_image).getVisibility());

            // Next on step 8 leaves the tutorial.
            activity.findViewById(R.id.tuto_next).performClick();
            run.until("the dashboard", () -> activity.isFragmentVisible(DashboardPage.class));
        }
    }

    private static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
