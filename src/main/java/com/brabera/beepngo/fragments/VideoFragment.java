/*
 * Plays a video from a URL in a SurfaceView, with a play/pause button, a seek bar and time labels
 * that hide after idle periods. The player is created on the first play-button tap, prepared
 * asynchronously, and starts in onPrepared. The surface callbacks attach and detach its display,
 * and onDestroyView releases it. One main-thread Handler drives two jobs: progressUpdater
 * refreshes the seek bar every second while playing, and the fragment itself, as the Runnable,
 * hides the controls when its delayed post fires. Touches, seeking and showing the controls all
 * restart that hide through scheduleHideControls.
 */
package com.brabera.beepngo.fragments;

import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.StreamVideoActivity;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fragment that plays a streamed video.
 */
public class VideoFragment extends BaseFragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(VideoFragment.class);

    /**
     * Null until the first play tap, and null again after release in onDestroyView.
     */
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private Handler handler;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView runningTimeView;

    private View thumbImage;

    private View playPauseButton;

    private View seekBarContainer;

    private String videoUrl;

    /**
     * True from onPrepared until release; seeking and completion handling wait for it.
     */
    private boolean prepared = false;

    /**
     * Mirrors whether the controls are shown; setControlsVisible compares against it to skip
     * redundant changes.
     */
    private boolean controlsVisible;

    private ProgressBar progressBar;

    /**
     * Reschedules itself only while playing, so the loop stops on pause or completion and restarts
     * when play calls scheduleProgressUpdate.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int currentPos = mediaPlayer.getCurrentPosition();
                // The seek bar max is the duration in milliseconds, so the position maps straight
                // onto progress.
                seekBar.setProgress(currentPos);
                runningTimeView.setText(formatTime(currentPos));
                if(mediaPlayer.isPlaying()) {
                    scheduleProgressUpdate();
                }
            }
        }
    };



    @Override
    protected String getAnalyticsName() {
        return "video";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so the runnables posted to it update views there.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_view, null);
        surfaceView = (SurfaceView) view.findViewById(R.id.surface_video);
        surfaceView.setOnClickListener(this);
        surfaceView.setOnTouchListener(this);
        SurfaceHolder holder = surfaceView.getHolder();
        // The surface callbacks bind the player's display only once the surface exists.
        holder.addCallback(this);

        thumbImage = view.findViewById(R.id.thumbImage);

        playPauseButton = view.findViewById(R.id.playPauseButton);
        // Controls start out shown; the first hide is scheduled after playback begins.
        controlsVisible = true;

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        playPauseButton.setOnClickListener(this);

        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        setupSeekBar();

        totalTimeView = (TextView) view.findViewById(R.id.total_video_time);
        runningTimeView = (TextView) view.findViewById(R.id.video_running_time);
        seekBarContainer = view.findViewById(R.id.view_video_seekbar);
        view.findViewById(R.id.rotate).setOnClickListener(this);
        return view;
    }

    private void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag the thumb returns to normal and the hide timer restarts at 3 s.
                seekBar.setThumb(getActivity().getResources().getDrawable(R.drawable.media_timelinebar_thumb_regular));
                scheduleHideControls(3000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                VideoFragment.this.seekBar.setThumb(getActivity().getResources().getDrawable(R.drawable.media_timelinebar_thumb_pressed));
                scheduleHideControls(3000);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress set by progressUpdater arrives with fromUser
                // false and must not seek.
                if (mediaPlayer != null && prepared && fromUser) {
                    mediaPlayer.seekTo(progress);
                }

            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        thumbImage.setVisibility(View.GONE);
        surfaceView.setBackground(null);
        // The duration in milliseconds serves both the total-time label and the seek bar max.
        int duration = mediaPlayer.getDuration();
        totalTimeView.setText(formatTime(duration));
        mediaPlayer.start();
        playPauseButton.setSelected(true);
        seekBar.setMax(duration);
        scheduleProgressUpdate();
        thumbImage.setVisibility(View.GONE);
        // Controls hide 100 ms after playback starts.
        scheduleHideControls(100);
    }

    /**
     * Minutes are taken modulo 60, so hours drop out: 3,725,000 ms gives 62 % 60 = 2 minutes and
     * 3725 % 60 = 5 seconds, shown as 02:05.
     */
    private String formatTime(int millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1));
    }

    private void scheduleProgressUpdate() {
        // Removing first keeps at most one pending update, so repeated calls don't stack loops.
        handler.removeCallbacks(progressUpdater);
        handler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Must be set before the first play tap, since the player reads the URL when it is created.
     */
    public void setVideoUrl(String clipUrl, String posterUrl) {
        this.videoUrl = clipUrl;
    }

    /**
     * Builds the player only once. prepareAsync ends in onPrepared, which starts playback. A
     * failed setDataSource is printed, and the player is released without preparing.
     */
    private void prepareMediaPlayer () {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(this.videoUrl);
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.release();
                mediaPlayer = null;
                return;
            }
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // The loading indicator is hidden here; buffering info events show and hide it later.
            progressBar.setVisibility(View.GONE);

            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.prepareAsync();
            try {
                // The display is set after prepareAsync; when a surface is created later,
                // surfaceCreated sets it again.
                mediaPlayer.setDisplay(surfaceView.getHolder());
                mediaPlayer.setScreenOnWhilePlaying(true);

            } catch (Exception e) {
                e.printStackTrace();
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end the player rewinds to 0 and stays non-null, so the next tap takes
                    // the start branch.
                    if (prepared) {
                        mp.seekTo(0);
                        playPauseButton.setSelected(false);
                        setControlsVisible(true, false);
                    }
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Only the hide-controls post is removed; progressUpdater stops by itself on its next run
        // because the player is no longer playing.
        handler.removeCallbacks(this);
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
        }

        // Whenever a surface is created, the button is shown fully opaque and in its paused state.
        playPauseButton.setAlpha(1) ;

        playPauseButton.setSelected(false);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The display is detached before the surface goes away; the player keeps its state for a
        // new surface.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            mediaPlayer.setScreenOnWhilePlaying(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the player and resetting prepared means a new view builds a fresh player on
        // the next tap.
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            mediaPlayer.setScreenOnWhilePlaying(false);
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        handler.removeCallbacks(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.surface_video:
                setControlsVisible(!controlsVisible, true);
                break;

            case R.id.playPauseButton:
                // A first tap builds and prepares the player; playback then starts in onPrepared
                // rather than here.
                if (mediaPlayer == null) {
                    if (!prepared) {
                        prepareMediaPlayer();
                    } else {
                        mediaPlayer.start();
                        playPauseButton.setSelected(true);
                        scheduleProgressUpdate();
                        scheduleHideControls(100);
                    }

                }

                else {
                    // Pausing leaves the hide timer and progress loop to run down; resuming
                    // restarts both.
                    if (mediaPlayer.isPlaying()) {
                        playPauseButton.setSelected(false);
                        mediaPlayer.pause();
                    } else {
                        playPauseButton.setSelected(true);
                        mediaPlayer.start();
                        scheduleProgressUpdate();
                        scheduleHideControls(100);
                    }
                }

                break;

            case R.id.rotate:
                ((StreamVideoActivity)this.getActivity()).toggleOrientation();
                break;
        }
    }

    /**
     * Posts this fragment's run(), which hides the controls; removing first means the latest
     * call's delay wins.
     */
    private void scheduleHideControls(long delay) {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delay);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Maps the buffer percent onto the millisecond scale: with a max of 120000 and 50%, the
        // secondary progress is 60000.
        seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        switch (what) {

            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                progressBar.setVisibility(View.VISIBLE);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                progressBar.setVisibility(View.GONE);
                break;

            default:
                break;
        }

        // Returning false leaves the info event marked unhandled.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In any non-portrait orientation the controls reappear at once, and hide again after 3 s
        // only while playing.
        if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
            setControlsVisible(true, false);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                scheduleHideControls(3000);
            }
        }
    }

    private void setControlsVisible(boolean visible, boolean animate) {
        // Does nothing when already in the requested state, so repeated hide posts don't replay
        // the slide-out.
        if (controlsVisible != visible) {
            controlsVisible = visible;
            if (animate) {
                animateControls(controlsVisible);
            } else {
                int visibility = visible ? View.VISIBLE : View.GONE;
                seekBarContainer.setVisibility(visibility);
                playPauseButton.setVisibility(visibility);
                playPauseButton.setAlpha(visible ? 1f : 0f);
            }
        }
    }

    private void animateControls(boolean show) {
        if (show){
            playPauseButton.setVisibility(View.VISIBLE);
            seekBarContainer.setVisibility(View.VISIBLE);
        }
        // The seek bar slides only when visible: always on show, and on hide only if it was not
        // already gone.
        if (seekBarContainer.getVisibility() == View.VISIBLE){
            Animation animation = AnimationUtils.loadAnimation(getActivity(), show?R.anim.slide_in_from_bottom:R.anim.slide_out_to_bottom);
            if (!show) {
                // On hide, the views become GONE only when the slide-out ends, so the animation
                // stays on screen.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        seekBarContainer.setVisibility(View.GONE);
                        playPauseButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            seekBarContainer.startAnimation(animation);
        }
        if (playPauseButton.getVisibility() == View.VISIBLE){
            // Fades the button from 0 to 1 on show and from 1 to 0 on hide, over 500 ms.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(playPauseButton, "alpha", show?0:1f,!show?0:1f);
            objectAnimator.setDuration(500);
            objectAnimator.start();
        }
        // A show starts the 3 s countdown to the next hide.
        if (show) {
            scheduleHideControls(3000);
        }
    }

    @Override
    public void run() {
        setControlsVisible(false, true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the controls are shown, any down, move or up restarts the 3 s hide timer;
        // returning false lets the click listener still receive the tap.
        if (controlsVisible) {
            LOG.debug("Event ACtion : " + event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    scheduleHideControls(3000);
                    break;
                default:
                    break;
            }
        }

        return false;
    }
}
