/*
 * Steps the user through a fixed list of tutorial pages. Each page has a title, an optional
 * follow-up text, and either a still image, an animated GIF or, for the first page, a bundled
 * video. The list is built once in onCreate, and currentElement points at the page on screen. The
 * next and previous buttons move that pointer and call showElement, which picks the visible media
 * view and writes the page counter. setTextDelayed shows the title, then swaps in the follow-up
 * text after the page's delay using a shared Timer that onDestroyView cancels. Going past the last
 * page, or back from the first, opens the dashboard.
 */
package com.tallarix.ellcie_mobile_app_driver.fragments.tutoriel;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tallarix.ellcie_mobile_app_driver.R;
import com.tallarix.ellcie_mobile_app_driver.controllers.DashboardController;
import com.tallarix.ellcie_mobile_app_driver.fragments.BaseFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class TutorielPageMain extends BaseFragment implements View.OnClickListener
{
    private ImageView iv_image;

    private VideoView mVideoView;

    private TextView tv_text;
    private TextView tv_number;
    private TextView tv_title;

    /**
     * Page count cached in onCreate; with the eight pages added there the counter runs from "1 /
     * 8" to "8 / 8".
     */
    private int size;
    private GifImageView gifImageView;

    /**
     * Always one of the objects in tutoElements. Pages are found with indexOf, which compares by
     * identity because this class has no equals override.
     */
    private TutoElement currentElement;
    private List<TutoElement> tutoElements;

    /**
     * Created lazily by setTextDelayed and shared by every pending text swap. It is reset to null
     * after cancel because a cancelled Timer refuses new tasks.
     */
    private Timer textTimer;

    /**
     * One tutorial page. title is shown at once, and text (may be null) replaces it after delay
     * milliseconds. image is a drawable resource id, shown as a GIF when gif is true. Constructors
     * that omit gif or delay leave them false and 0.
     */
    private class TutoElement
    {
        private String title;
        private String text;
        private int image;
        private boolean gif = false;
        private long delay;

        public TutoElement(String title, String text, int image)
        {
            this.title = title;
            this.text = text;
            this.image = image;
        }

        public TutoElement(String title, String text, int image, boolean gif)
        {
            this.title = title;
            this.text = text;
            this.image = image;
            this.gif = gif;
        }

        public TutoElement(String title, String text, int image, boolean gif, long delay)
        {
            this.title = title;
            this.text = text;
            this.image = image;
            this.gif = gif;
            this.delay = delay;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        tutoElements = new ArrayList<>();
        // The first page has no image; showElement plays the bundled video for it instead.
        tutoElements.add(new TutoElement(getString(R.string.charge_glasses_tuto), null, 0, false, 0));

        tutoElements.add(new TutoElement(getString(R.string.tuto_text_1),
                null, R.drawable.tuto_01));

        tutoElements.add(new TutoElement(getString(R.string.tuto_text_2),
                null, R.drawable.tuto_02));

        tutoElements.add(new TutoElement(getString(R.string.tuto_text_3),
                null, R.drawable.tuto_03));

        tutoElements.add(new TutoElement(getString(R.string.tuto_text_4),
                null, R.drawable.tuto_04));

        tutoElements.add(new TutoElement(getString(R.string.tuto_05),
                null, R.drawable.tuto_video_07, true));

        // The only page with follow-up text: its title shows first and the second string replaces
        // it 13000 ms later.
        tutoElements.add(new TutoElement(getString(R.string.tuto_07),
                getString(R.string.tuto_08), R.drawable.tuto_video_05, true, 13000));

        tutoElements.add(new TutoElement(getString(R.string.tuto_09),
                null, R.drawable.tuto_video_08, true, 0));

        size = tutoElements.size();
        currentElement = tutoElements.get(0);
    }

    @Override
    public void onDestroyView()
    {
        stopVideo();
        if (textTimer != null)
        {
            textTimer.cancel();
            textTimer = null;
        }
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.page_tutoriel_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        getMainActivity().setTextBack(null, false);
        getMainActivity().animateToolbarSetting(true);

        iv_image = (ImageView) view.findViewById(R.id.tuto_image);
        mVideoView = (VideoView) view.findViewById(R.id.video_view);
        tv_number = (TextView) view.findViewById(R.id.tuto_page_number);
        tv_text = (TextView) view.findViewById(R.id.tuto_text);
        tv_title = (TextView) view.findViewById(R.id.tuto_title);
        gifImageView = (GifImageView) view.findViewById(R.id.gif);

        // Set click listeners
        view.findViewById(R.id.tuto_next).setOnClickListener(this);
        view.findViewById(R.id.tuto_previous).setOnClickListener(this);

        showElement();
    }

    private void showElement()
    {
        tv_number.setText(String.format("%d / %d", tutoElements.indexOf(currentElement) + 1, size));

        // Comparing against the first list entry means the video path is taken only on page one.
        if (tutoElements.get(0).equals(currentElement))
        {
            gifImageView.setVisibility(View.INVISIBLE);
            iv_image.setVisibility(View.INVISIBLE);
            mVideoView.setVisibility(View.VISIBLE);

            setTextDelayed(currentElement.delay);
            startVideo();
        }

        else
        {
            mVideoView.setVisibility(View.GONE);
            // Exactly one of the GIF and still-image views is visible, and the video view is GONE
            // so it takes no layout space.
            gifImageView.setVisibility(currentElement.gif? View.VISIBLE : View.INVISIBLE);
            iv_image.setVisibility(currentElement.gif? View.INVISIBLE : View.VISIBLE);

            if (currentElement.gif)
            {
                gifImageView.setImageResource(currentElement.image);
                // Each completed GIF loop calls setTextDelayed again. That puts the title back
                // and, for a page with text, schedules the swap anew.
                GifDrawable drawable = ((GifDrawable) gifImageView.getDrawable());
                drawable.addAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationCompleted(int loopNumber) {
                        setTextDelayed(currentElement.delay);
                    }
                });
            }
            else
            {
                // centerInside scales the whole picture into the view without cropping.
                Picasso.with(getActivity())
                        .load(currentElement.image)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit()
                        .centerInside()
                        .into(iv_image);
            }

            tv_number
                    .setText(String.format("%d / %d", tutoElements.indexOf(currentElement) + 1 ,
                            size));

            setTextDelayed(currentElement.delay);
        }
    }

    private void startVideo()
    {
        String video = "android.resource://" + getActivity().getPackageName() + "/"
                + R.raw.tuto_video;
        mVideoView.setVideoURI(Uri.parse(video));
        mVideoView.start();
    }

    private void stopVideo()
    {
        // mVideoView is null if the view was never created. Hiding the view after stopping leaves
        // no stale frame on screen.
        if (mVideoView != null)
        {
            mVideoView.stopPlayback();
            mVideoView.setVisibility(View.INVISIBLE);
        }
    }

    private void setTextDelayed(long delay)
    {
        // Captured so that a swap scheduled for one page is dropped if, when the timer fires, the
        // current page's text differs from it.
        final String textSnapshot = currentElement.text;
        tv_text.setText(currentElement.title);

        // A null or empty text schedules nothing, so the title stays.
        if (!TextUtils.isEmpty(currentElement.text))
        {
            if (textTimer == null)
                textTimer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    // The task runs on the Timer's background thread. If the fragment has been
                    // detached, getActivity returns null and the update is skipped; otherwise the
                    // view change is posted to the UI thread, since views may only be touched
                    // there.
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Check text object is still the same as when we created timer
                                if (Objects.equals(currentElement.text, textSnapshot))
                                    tv_text.setText(currentElement.text);
                            }
                        });
                    }
                }
            };

            textTimer.schedule(task, delay);
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tuto_next:
                // The video only plays on page one, so it is stopped before leaving that page.
                // With 8 pages, next from index 6 shows index 7, and next from index 7 opens the
                // dashboard.
                final int i = tutoElements.indexOf(currentElement);
                if (i == 0)
                    stopVideo();
                if (i < size - 1)
                {
                    currentElement = tutoElements.get(i + 1);
                    showElement();
                }
                else {
                    getHomeActivity().callNextController(
                            DashboardController.getInstance(getHomeActivity()));
                }
                break;
            case R.id.tuto_previous:
                // From any index above 0 this steps back one page. From the first page it stops
                // the video and opens the dashboard, as finishing does.
                final int y = tutoElements.indexOf(currentElement);
                if (y > 0)
                {
                    currentElement = tutoElements.get(y - 1);
                    showElement();
                }
                else if (y == 0)
                {
                    stopVideo();
                    getHomeActivity().callNextController(
                            DashboardController.getInstance(getHomeActivity()));
                }
                break;
        }
    }
}
