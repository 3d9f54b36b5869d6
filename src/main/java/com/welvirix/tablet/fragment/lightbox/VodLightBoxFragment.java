/*
 * Shows a light-box item's cover image and, on demand, streams its video with mute, seek, share
 * and play/stop controls. play() switches the views to the playing state and tells the
 * OnVideoPlayCallback. It then fetches a ProductVod JSON document and hands the adaptive HLS link
 * of its first encoding to the VideoView. stop() undoes all of that and is reached from the play
 * toggle, a failed fetch, onPause and loss of focus. The isPlaying flag is shared by the toggle
 * and the asynchronous fetch callback, and a Runnable posted every second while resumed mirrors
 * position and duration into the time label and seek bar.
 */
package com.welvirix.tablet.fragment.lightbox;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.welvirix.R;
import com.welvirix.model.LiveShowInfo;
import com.welvirix.model.ProductVod;
import com.welvirix.model.Startup;
import com.welvirix.model.lightbox.LightBoxItem;
import com.welvirix.tablet.activity.lightbox.OnVideoPlayCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class VodLightBoxFragment extends FocusableFragment {
    /**
     * Bundle key under which newInstance stores the item and onCreate reads it back.
     */
    private static final String ITEM = "item";

    /**
     * Handler with no looper argument, so it is bound to the thread that constructs the fragment;
     * used only to repeat updateProgressBar.
     */
    private final Handler uiThread = new Handler();
    /**
     * Formats millisecond values as hours:minutes:seconds; onCreate sets it to UTC, so a position
     * of 65000 ms prints 00:01:05 instead of being shifted by the device's zone offset.
     */
    private final SimpleDateFormat durationFormat = new SimpleDateFormat( "HH:mm:ss" );


    private LightBoxItem item;
    private OnVideoPlayCallback videoPlayCallback;
    private VideoView videoView;
    private View cover;
    private View controls;
    private ProgressBar loadingSpinner;
    private ToggleButton muteButton;
    private TextView currentDuration;
    private SeekBar currentBar;
    /**
     * True from play() until stop(); the play toggle reads it to choose an action and the fetch
     * callback reads it to drop results that arrive after stop().
     */
    private boolean isPlaying = false;

    /**
     * Polls the player once a second, e.g. position 65000 and duration 3600000 give
     * "00:01:05/01:00:00"; nothing is updated while the video is not playing, but the loop keeps
     * running.
     */
    private Runnable updateProgressBar = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && videoView.isPlaying()) {

                if(currentDuration!=null) {
                    Date currTime = new Date();
                    currTime.setTime(videoView.getCurrentPosition());

                    Date durTime = new Date();
                    durTime.setTime(videoView.getDuration());
                    currentDuration.setText(durationFormat.format(currTime.getTime()) + "/" + durationFormat.format(durTime.getTime()));
                }

                if(currentBar!=null) {
                    // The seek bar's max is the duration in milliseconds, so its progress and
                    // VideoView.seekTo share the same unit.
                    currentBar.setMax(videoView.getDuration());
                    currentBar.setProgress(videoView.getCurrentPosition());
                }

            }
            // Reposted on every run whatever the player state; only removeCallbacks in onPause
            // ends the loop.
            uiThread.postDelayed(this, 1000);
        }
    };

    /**
     * The item goes into the arguments bundle so it is kept if the fragment is recreated; the
     * callback is held only in a field, so a recreated instance needs setVideoPlayCallback again
     * before play() or stop() runs.
     */
    public static VodLightBoxFragment newInstance(LightBoxItem item, OnVideoPlayCallback videoPlayCallback) {
        VodLightBoxFragment fragment = new VodLightBoxFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ITEM, item);
        fragment.setArguments(bundle);
        fragment.setVideoPlayCallback(videoPlayCallback);
        return fragment;
    }

    public void setVideoPlayCallback(OnVideoPlayCallback videoPlayCallback) {
        this.videoPlayCallback = videoPlayCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set, as newInstance does; getArguments() returns null otherwise.
        item = (LightBoxItem) getArguments().getSerializable(ITEM);
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_vod_light_box, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cover = view.findViewById(R.id.cover);
        controls = view.findViewById(R.id.controls);
        videoView = (VideoView) view.findViewById(R.id.video);
        // VideoView is a SurfaceView; this places its surface above the window so the video draws
        // over the fragment's other views.
        videoView.setZOrderOnTop(true);
        loadingSpinner = (ProgressBar) view.findViewById(R.id.spinner);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        currentDuration = (TextView) view.findViewById(R.id.tvTimeLeft);
        currentBar = (SeekBar) view.findViewById(R.id.seekBar);

                // Protocol-relative URLs such as "//host/a.jpg" get "http:" prefixed; any other
                // value is loaded unchanged.
                Ion.with(image)
                .load(item.imageUrl.startsWith("//")?"http:"+item.imageUrl:item.imageUrl);

        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VodLightBoxFragment.this.play();
            }
        });

       currentBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgressBar also calls setProgress, but those calls arrive with fromUser
                // false, so only a user's drag seeks and the periodic update never seeks the video
                // back.
                if(fromUser) {
                    seekBar.setProgress(progress);
                    videoView.seekTo(progress);
                }
            }
        });
        // Must run after videoView is assigned, since initControls installs the prepared listener
        // on it.
        initControls(view);
    }


    /**
     * Offers a plain-text message containing the item's image URL through the system share
     * chooser.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm watching a shopping show on Brightmart TV "+item.imageUrl+ " #BrightmartTV");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Share text to..."));
        }
    };

    /**
     * Wires the play toggle and share button, and hooks the mute toggle to each MediaPlayer as it
     * is prepared.
     */
    private void  initControls(View view) {
        View shareButton = view.findViewById(R.id.imageView4);
        muteButton = (ToggleButton)view.findViewById(R.id.toggle_mute);
        ImageView togglePlay = (ImageView)view.findViewById(R.id.toggle_play);
        togglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Decides on isPlaying rather than the player's state, so a tap stops playback even
               // while the stream info is still loading.
               if (isPlaying) {
                    stop();
                }
                else {
                    play();
                }
            }
        });
        shareButton.setOnClickListener(shareListener);
        // The mute listener is bound to the MediaPlayer passed to onPrepared. Each prepare
        // replaces it with one for the new player, which starts muted while the toggle is checked.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (mp != null) {
                            //when checked mute, unchecked restore volume
                            if (isChecked) {
                                mp.setVolume(0, 0);
                            } else {
                                mp.setVolume(1, 1);
                            }
                        }

                    }
                });
                // The checked-change listener fires only on later changes, so the current toggle
                // state is applied to the new player here.
                if (muteButton.isChecked()) {
                    mp.setVolume(0, 0);
                }
            }
        });
    }

    /**
     * Shows the playing state at once, with the spinner visible until the stream info arrives; the
     * video itself starts only in the fetch callback.
     */
    private void play() {
        isPlaying = true;
        controls.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        cover.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoPlayCallback.onPlay();

        try {
            // productVodURL is a format string whose placeholder receives the item's vodUrl; any
            // exception while building the request is printed and the playing state already shown
            // stays as it is.
            String vodInfoUrl = String.format(Startup.getInstance().productVodURL, item.vodUrl);
            Ion.getDefault(getActivity()).build(getActivity()).load(vodInfoUrl).as(ProductVod.class).setCallback(new FutureCallback<ProductVod>() {
                                                                                                             @Override
                                                                                                             public void onCompleted(Exception e, ProductVod result) {
                                                                                                                 // Results that arrive after stop() are dropped by
                                                                                                                 // the isPlaying check. On error or a null result,
                                                                                                                 // playback stops and a message says so.
                                                                                                                 if (e == null && result != null && isPlaying) {
                                                                                                                     LiveShowInfo lsi = new LiveShowInfo();
                                                                                                                     lsi.title = result.streams.title;
                                                                                                                     lsi.description = result.streams.synopsis;
                                                                                                                     lsi.imagethumbnail = result.streams.poster;
                                                                                                                     lsi.streamurl.http_m3u = result.streams.encodings.get(0).links.adaptiveHls;

                                                                                                                     // The spinner is hidden before the URI is set;
                                                                                                                     // preparation then runs asynchronously and
                                                                                                                     // onPrepared applies the mute state.
                                                                                                                     loadingSpinner.setVisibility(View.GONE);
                                                                                                                     videoView.setVideoURI(Uri.parse(result.streams.encodings.get(0).links.adaptiveHls));
                                                                                                                     videoView.start();
                                                                                                                 } else if (isPlaying) {
                                                                                                                     stop();
                                                                                                                     Toast.makeText(getActivity(), "Video currently unavailable. Try again later.", Toast.LENGTH_SHORT).show();
                                                                                                                 }
                                                                                                             }
                                                                                                         }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the cover, hides controls, releases the player and notifies the callback; it runs
     * and calls onStop even when nothing is playing, as from onPause.
     */
    private void stop() {
        isPlaying = false;
        cover.setVisibility(View.VISIBLE);
        controls.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        // Releases the current player, so the next play() sets a fresh URI and triggers a new
        // prepare.
        videoView.stopPlayback();
        videoPlayCallback.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the one-second progress loop each time the fragment resumes.
        uiThread.postDelayed(updateProgressBar, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always ends playback, so on return the cover is shown and the user has to press
        // play again.
        stop();
        uiThread.removeCallbacks(updateProgressBar);
    }

    @Override
    public void onFocusChange(boolean isFocus) {
        // Only losing focus acts; the null check skips stop() before onViewCreated has assigned
        // the views.
        if(!isFocus) {
            if(videoView!=null) {
                stop();
            }
        }
    }
}
