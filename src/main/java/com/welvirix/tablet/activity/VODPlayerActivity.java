package com.welvirix.tablet.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.LiveShowInfo;
import com.welvirix.tablet.adapter.ProductAdapter;
import com.welvirix.util.SystemUiHider;
import com.welvirix.util.TimezoneUtils;
import com.welvirix.widget.EdgeEffectHorizontalListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VODPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener {

    private static final String LOGTAG = VODPlayerActivity.class.getSimpleName();

    private VideoView mVideo;
    private ProductAdapter productAdapter;
    private SeekBar mSeekBar;
    private LiveShowInfo mShowInfo;

    /**
     * Handler to hide status and nav bars
     */
    Handler mHideHandler = new Handler();

    /**
     * Handler to add to the message queue
     */
    private static final Handler mHandler = new Handler();

    /**
     * Share button listener
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent
                    .putExtra(Intent.EXTRA_TEXT,
                            "I'm watching a shopping show on Bargain Channel. #BargainChannel");
            sendIntent.setType("text/plain");
            // The chooser lets the user pick the app that receives the text.
            startActivity(Intent.createChooser(sendIntent, "Share text to..."));
        }
    };

    /**
     * Whether or not the system UI should be auto-hidden after
     * {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
     */
    private static final boolean AUTO_HIDE = true;

    /**
     * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
     * user interaction before hiding the system UI.
     */
    private static final int AUTO_HIDE_DELAY_MILLIS = 8000;

    /**
     * Whether a click on the content toggles the system UI.
     */
    private static final boolean TOGGLE_ON_CLICK = true;

    /**
     * Runnable to hide the status and navigation bars
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            // Returning false lets the seek bar and list still handle the touch; only the hide
            // timer is pushed back.
            return false;
        }
    };

    /**
     * Mute button handler. Detects changes and mutes or unmutes the volume
     */
    private final CompoundButton.OnCheckedChangeListener muteToggle = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                try {
                    // Volume 0 on both channels mutes; errors, such as no prepared player yet, are
                    // ignored, and onPrepared applies the button's state to the new player.
                    mMediaPlayer.setVolume(0, 0);
                } catch (Exception e) {
                }
            } else {
                try {
                    mMediaPlayer.setVolume(1, 1);
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Play button listener
     */
    private final View.OnClickListener playToggle = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View view) {
            Resources res = view.getResources();

            if (isPlaying == true) {
                try {
                    // On failure the state and icon are left as they were.
                    mMediaPlayer.pause();
                    isPlaying = false;
                    playButton.setImageDrawable(res.getDrawable(R.drawable.ic_media_play));
                } catch (Exception e) {
                }
            } else {
                try {
                    // Fails while a reopened stream is not yet prepared; the state and icon stay.
                    mMediaPlayer.start();
                    isPlaying = true;
                    playButton.setImageDrawable(res.getDrawable(R.drawable.ic_media_pause));
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Called when the video has been prepared; starts playback and the update loops
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // The player is only known from here on; before this the mute and play handlers have
            // no player to act on.
            mMediaPlayer = mp;
            // A new player plays at full volume, so the mute button's state is applied to it.
            muteToggle.onCheckedChanged(null, ((ToggleButton) findViewById(R.id.toggle_mute)).isChecked());
            mMediaPlayer.start();
            mHandler.post(tickRunnable);
            mHandler.post(secondRunnable);
            mHandler.post(loadingBarRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attempt to start the video again after termination
     */
    private void restartPlayer() {

        // Pending loops are removed first, because onPrepared posts them again and they would
        // otherwise run twice.
        mHandler.removeCallbacks(tickRunnable);
        mHandler.removeCallbacks(secondRunnable);
        mHandler.removeCallbacks(loadingBarRunnable);
        mVideo.stopPlayback();
        // stopPlayback released the player; the stall count starts over with the next one.
        mMediaPlayer = null;
        positionCount = 0;

        Bundle b = getIntent().getExtras();
        Gson gson = new Gson();
        mShowInfo = gson.fromJson(b.getString("data"), LiveShowInfo.class);

        // Listener is set before the URI so the prepare callback is not missed.
        mVideo.setOnPreparedListener(this);
        mVideo.setVideoURI(Uri.parse(mShowInfo.streamurl.http_m3u));

        // place is cleared once used so a later restart does not jump back to it.
        if (place > 0) {
            mVideo.seekTo(place);
            place = 0;
        }
    }

    private void setTimeLeft(long currentPosition, long duration) {
        // Format times as hours:minutes:seconds
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        // 1. Display prog/length

        /*
         * THE TABLET'S ZONE OFFSET, DAYLIGHT SAVING INCLUDED, IS TAKEN OFF
         */
        Calendar positionCalendar = TimezoneUtils.getCalendar();
        // Positions in milliseconds are formatted as if they were instants, so the zone's offset
        // there (e.g. -18,000,000 ms in New York) is taken off to keep the hour field at the
        // position's hours. HH wraps, so a length of 24 hours or more shows a wrong hour.
        positionCalendar.setTimeInMillis(currentPosition - positionCalendar.getTimeZone().getOffset(currentPosition));
        Calendar durationCalendar = TimezoneUtils.getCalendar();
        durationCalendar.setTimeInMillis(duration - durationCalendar.getTimeZone().getOffset(duration));
        videoTime.setText(formatter.format(positionCalendar.getTime()) + "/" + formatter.format(durationCalendar.getTime()));

    }

    /**
     * This runnable is used to keep the timestamps in line with the seek bar
     */
    private Runnable tickRunnable = new Runnable() {

        @Override
        public void run() {

            /*
             * Fetch and update Products
             */

            mSeekBar.setMax(mVideo.getDuration());

            // Seek bar max and progress are both in milliseconds, so onProgressChanged can pass
            // progress straight to seekTo.
            mSeekBar.setProgress(mVideo.getCurrentPosition());

            if (productAdapter != null && mVideo != null) {

                // Video position is in milliseconds and is turned into seconds before being added
                // to the show start, e.g. 125,400 ms adds 125.
                long time = mShowInfo.showstarttime + (mVideo.getCurrentPosition() / 1000);
                productAdapter.getLive(time); // Update the list of products
            }

            // Reschedules itself every 5 s until restartPlayer or onPause removes it.
            mHandler.postDelayed(tickRunnable, 5000);
        }
    };

    /**
     * This runnable is used to keep the display of progress/total time up to date
     */
    private Runnable secondRunnable = new Runnable() {

        @Override
        public void run() {

            // Stops rescheduling once there is no player; onPrepared posts it again.
            if (mMediaPlayer != null) {

                setTimeLeft(mVideo.getCurrentPosition(), mVideo.getDuration());

                mHandler.postDelayed(secondRunnable, 500);
            }
        }
    };

    /**
     * System UI Hider handle
     */
    private SystemUiHider mSystemUiHider;

    /**
     * Flags for the System UI Hider handle
     */
    private static final int HIDER_FLAGS = SystemUiHider.FLAG_HIDE_NAVIGATION;

    // ui controls
    private ImageView playButton;
    private MediaPlayer mMediaPlayer;
    private boolean isPlaying = true;
    private int position = 0;
    private int positionCount = 0;
    private int place = 0;
    private ProgressBar loadingBar;
    private TextView videoTime;

    /**
     * This loading bar handler will update for the determiner of when to display the loading bar
     */
    private Runnable loadingBarRunnable = new Runnable() {

        @Override
        public void run() {

            // Posted first, so that a restartPlayer inside updateProgressBar removes it.
            mHandler.postDelayed(this, 1000);

            updateProgressBar();
        }
    };

    private void updateProgressBar() {
        try {

            if (mMediaPlayer != null) {
                // Stall detection, run once a second by loadingBarRunnable. If the position has not
                // moved while the player reports playing, positionCount grows by one per tick; from
                // the 5th tick (about 5 s) the loading bar shows.
                if (mMediaPlayer.getCurrentPosition() == position && mMediaPlayer.isPlaying()) {
                    if (positionCount >= 5) {
                        loadingBar.setVisibility(ProgressBar.VISIBLE);
                    } else if (positionCount < 5) {
                        loadingBar.setVisibility(ProgressBar.GONE);
                    }

                    positionCount++;

                } else if (mMediaPlayer.isPlaying() || !isPlaying) {
                    positionCount = 0;
                    loadingBar.setVisibility(ProgressBar.GONE);
                }

                try {
                    // Restarts a player that stopped by itself while the user still wants playback
                    // (isPlaying is only cleared by the play button).
                    if (!mMediaPlayer.isPlaying() && isPlaying) {
                        mMediaPlayer.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After more than 20 stalled ticks (about 21 s) the stream is reopened and seeks
                // back to the last position that was seen.
                if (positionCount > 20) {
                    place = position;
                    restartPlayer();
                }

                // Saved after the checks so the next tick compares against this tick's position.
                position = mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadingBar.setVisibility(ProgressBar.VISIBLE);
            // Any error from the player is handled like a long stall: the bar shows and the stream
            // is reopened.
            restartPlayer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vodplayer);

        String showTitle;
        showTitle = "";

        final View controlsView = findViewById(R.id.fullscreen_content_controls);
        final View contentView = findViewById(R.id.parent_frame);
        ToggleButton muteButton = (ToggleButton) findViewById(R.id.toggle_mute);
        playButton = (ImageView) findViewById(R.id.toggle_play);
        ImageButton shareButton = (ImageButton) findViewById(R.id.imageView4);
        videoTime = (TextView) findViewById(R.id.tvTimeLeft);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoadingBar);

        muteButton.setOnCheckedChangeListener(muteToggle);
        playButton.setOnClickListener(playToggle);
        shareButton.setOnClickListener(shareListener);

        mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                    // Cached values.
                    int mControlsHeight;
                    int mShortAnimTime;

                    @Override
                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                    public void onVisibilityChange(final boolean visible) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                            // If the ViewPropertyAnimator API is available
                            // (Honeycomb MR2 and later), use it to animate the
                            // in-layout UI controls at the bottom of the
                            // screen.
                            if (mControlsHeight == 0) {
                                // Read on first use because the height is 0 before layout; a 0
                                // result is read again next time.
                                mControlsHeight = controlsView.getHeight();
                            }
                            if (mShortAnimTime == 0) {
                                mShortAnimTime = getResources().getInteger(
                                        android.R.integer.config_shortAnimTime);
                            }
                            // Slides the controls down by their own height to hide them and back
                            // to 0 to show them.
                            controlsView.animate()
                                    .translationY(visible ? 0 : mControlsHeight)
                                    .setDuration(mShortAnimTime)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Visibility is changed only when the slide ends so
                                            // the controls stay drawn while moving.
                                            controlsView.setVisibility(visible ? View.VISIBLE
                                                    : View.GONE);
                                            try {
                                                if (getActionBar() != null) {
                                                    if (visible) {
                                                        getActionBar().show();
                                                    } else {
                                                        getActionBar().hide();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    });
                        } else {
                            // If the ViewPropertyAnimator APIs aren't
                            // available, simply show or hide the in-layout UI
                            // controls.
                            controlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
                        }

                        // Each time the UI shows, a hide is scheduled after AUTO_HIDE_DELAY_MILLIS
                        // (8 s).
                        if (visible && AUTO_HIDE) {
                            // Schedule a hide().
                            delayedHide(AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });

        // Set up the user interaction to manually show or hide the system UI.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSystemUiHider.toggle();
            }
        });

        mVideo = (VideoView) findViewById(R.id.videoView);
        EdgeEffectHorizontalListView productList = (EdgeEffectHorizontalListView) findViewById(R.id.boxes_carousel);

        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();

            Gson gson = new Gson();
            mShowInfo = gson.fromJson(b.getString("data"), LiveShowInfo.class);
            mVideo.setVideoURI(Uri.parse(mShowInfo.streamurl.http_m3u));
            mVideo.setOnPreparedListener(this);

            showTitle = mShowInfo.title;
            try {
                getActionBar().setTitle(showTitle);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without items the product carousel is hidden and the tick loop does not update
            // products.
            if (mShowInfo.items != null) {
                productAdapter = new ProductAdapter(this, mShowInfo.items);
                productAdapter.setMode(ProductAdapter.MODE_WIDE);
                productList.setAdapter(productAdapter);
            } else {
                productList.setVisibility(View.GONE);
            }

            productList.setSelector(R.drawable.list_selector);

        }

        mSeekBar = (SeekBar) findViewById(R.id.seekBar);

        // Delay hiding the controls while the user interacts with the seek bar or product list
        mSeekBar.setOnTouchListener(mDelayHideTouchListener);
        productList.setOnTouchListener(mDelayHideTouchListener);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (fromUser) {
                    // Only user drags seek; progress set by tickRunnable would otherwise seek the
                    // video onto itself every 5 s.
                    mVideo.seekTo(progress);
                }

            }
        });
    }

    /**
     * 
     * Listen to the ActionBar or Up Button for the application, so that we can go back on click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        // The Up button closes this activity; the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        if (AUTO_HIDE) {
            // A short delay hides the UI soon after start.
            delayedHide(100);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Read before stopPlayback, which drops the position. onResume then reopens the stream at
        // this point.
        place = mVideo.getCurrentPosition();

        mHandler.removeCallbacks(tickRunnable);
        mHandler.removeCallbacks(secondRunnable);
        mHandler.removeCallbacks(loadingBarRunnable);

        if (mVideo.isPlaying()) {
            try {
                mVideo.stopPlayback();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs after onCreate, so the first start goes through the same path as a resume.
        restartPlayer();
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any previously scheduled calls.
     */
    private void delayedHide(int delayMillis) {
        // Only one hide is pending at a time, so each touch restarts the full delay.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }
}
