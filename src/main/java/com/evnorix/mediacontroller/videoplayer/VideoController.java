/*
 * Drives a VideoPlayer from its own buttons and seek bar, and mirrors the player's state on
 * screen. Clicks and drags reach the player through onClick and the seek bar callbacks. The player
 * reports each state and mode change back through setControllerState and setControllerMode, which
 * only show or hide views and swap icons. While a video runs, a Timer ticks every 300 ms and posts
 * updateProgress to the UI thread to refresh the bar and times. setVideoPlayer, called from
 * VideoPlayer.setController, must come before any click or tick, since every handler uses player.
 */
package com.evnorix.mediacontroller.videoplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnorix.mediacontroller.R;
import com.evnorix.mediacontroller.audioplayer.AudioPlayer;
import com.evnorix.mediacontroller.audioplayer.AudioPlayerManager;
import com.evnorix.mediacontroller.util.PlayerUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Cover image, centre start button and a bottom bar (play/pause, position, seek bar on a 0–100
 * scale, length, tiny window, full screen) over a VideoPlayer; a back button in full screen and a
 * close button in the tiny window.
 */
public class VideoController extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Context context;
    private ImageView coverImage;
    private ImageView centerStartButton;
    private View loadingView;
    private View topBar;
    private ImageButton backButton;
    private ImageButton closeTinyButton;
    private View bottomBar;
    private ImageButton playPauseButton;
    private TextView positionText;
    private SeekBar seekBar;
    private TextView durationText;
    private ImageButton tinyWindowButton;
    private ImageButton fullScreenButton;
    /**
     * The player this controller drives, set through setVideoPlayer.
     */
    private VideoPlayer player;

    /**
     * The Timer and its task are created together in startProgressTimer and dropped together in
     * cancelProgressTimer, so at most one timer runs.
     */
    private Timer progressTimer;
    private TimerTask progressTask;

    public VideoController(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    //初始化views
    private void initViews() {
        // Inflated with this view as parent and attached to it, so the findViewById calls below
        // search the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.video_player_controller, this, true);
        coverImage = (ImageView) findViewById(R.id.video_cover_image);
        centerStartButton = (ImageView) findViewById(R.id.video_center_start);
        loadingView = findViewById(R.id.video_loading);
        topBar = findViewById(R.id.video_top_bar);
        backButton = (ImageButton) findViewById(R.id.video_back);
        closeTinyButton = (ImageButton) findViewById(R.id.video_close_tiny);
        bottomBar = findViewById(R.id.video_bottom_bar);
        playPauseButton = (ImageButton) findViewById(R.id.video_play_pause);
        positionText = (TextView) findViewById(R.id.video_position);
        seekBar = (SeekBar) findViewById(R.id.video_seek_bar);
        durationText = (TextView) findViewById(R.id.video_length);
        tinyWindowButton = (ImageButton) findViewById(R.id.video_tiny_window);
        fullScreenButton = (ImageButton) findViewById(R.id.video_full_screen);

        // One listener serves every button; onClick tells them apart by identity.
        centerStartButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeTinyButton.setOnClickListener(this);
        tinyWindowButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    //设置控制器的视频播放器
    public void setVideoPlayer(VideoPlayer player) {
        this.player = player;
    }

    /**
     * 封面图片，播放开始后隐藏
     */
    public void setImage(String url) {
        // Glide loads the image asynchronously and crops it to fill the view; setControllerState
        // hides the cover at PREPARED and PLAYING and shows it again at COMPLETED.
        Glide.with(context).load(url).centerCrop().into(coverImage);
    }

    /**
     * 开启UI更新定时器
     */
    private void startProgressTimer() {
        // A cancelled Timer cannot be scheduled again, so a new one is built on every call.
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // 更新进度，必须在UI线程中执行
                post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                });
            }
        };
        // First run at once, then every 300 ms, so the bar is filled as soon as the timer starts.
        progressTimer.schedule(progressTask, 0, 300);
    }

    /**
     * 更新播放进度
     */
    private void updateProgress() {
        int currentPosition = player.getCurrentPosition();
        int duration = player.getDuration();
        // The buffer percentage and the bar share the 0–100 scale, so no conversion is needed.
        seekBar.setSecondaryProgress(player.getBufferPercentage());
        // While the duration is 0 the bar stays where it is. For example, 45,000 ms of 180,000 ms
        // gives 100f × 45000 / 180000 = 25; computing in float also avoids the int overflow that
        // 100 × position would reach past 21,474,836 ms.
        if (duration > 0) {
            seekBar.setProgress((int) (100f * currentPosition / duration));
        }
        positionText.setText(PlayerUtils.formatTime(currentPosition));
        durationText.setText(PlayerUtils.formatTime(duration));
    }

    /**
     * 取消更新进度的计时器
     */
    private void cancelProgressTimer() {
        // Both are cancelled and nulled, so a repeated call does nothing.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Back to the look before the first start: cover and centre button shown, bars hidden.
     */
    public void reset() {
        // Stopping the timer first means it schedules no further ticks over the zeroed bar and
        // times.
        cancelProgressTimer();
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        positionText.setText(PlayerUtils.formatTime(0));
        durationText.setText(PlayerUtils.formatTime(0));
        coverImage.setVisibility(View.VISIBLE);
        centerStartButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // Only the bottom bar is hidden here; the top bar and the close button are left to
        // setControllerMode.
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The centre button and the bar's play/pause button act alike; which action runs depends
        // only on the player's state.
        if (v == centerStartButton || v == playPauseButton) {
            // One sound at a time: a busy audio player is released before the video is touched.
            if (AudioPlayer.state != AudioPlayer.STATE_IDLE) {
                AudioPlayerManager.getInstance().release();
            }

            // 开始播放，或播放完后重播
            if (player.isIdle() || player.isCompleted() || VideoPlayer.state == VideoPlayer.STATE_ERROR) {
                // Idle and error prepare anew through start(); completed replays the existing
                // MediaPlayer, as VideoPlayer.start shows.
                player.start();
            }
            // 暂停播放
            else if (player.isPlaying() || player.isBufferingPlaying() || player.isPrepared()) {
                // Prepared counts as playing, because VideoPlayer starts the MediaPlayer as soon
                // as onPrepared fires.
                player.pause();
            }
            // 继续播放
            else if (player.isPaused() || player.isBufferingPaused()) {
                // A click while preparing matches none of the branches and is ignored.
                player.resume();
            }
        } else if (v == fullScreenButton) {
            // The same button toggles both ways; setControllerMode swaps its icon.
            if (player.isFullScreen()) {
                player.exitFullScreen();
            } else {
                player.enterFullScreen();
            }
        } else if (v == backButton) {
            // The back button sits in topBar, which is visible only in full screen, so exiting is
            // all it needs to do.
            player.exitFullScreen();
        } else if (v == tinyWindowButton) {
            // enterTinyWindow returns at once unless the mode is normal, and this button is shown
            // only in normal mode.
            player.enterTinyWindow();
        } else if (v == closeTinyButton) {
            player.exitTinyWindow();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // While the user drags, the position text follows the thumb.
        if (fromUser) {
            // Only the text moves; the player seeks once the finger lifts. For example, progress
            // 50 of 120,000 ms shows 60,000 ms.
            positionText.setText(PlayerUtils.formatTime((int) (player.getDuration() * progress / 100f)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The timer would move the thumb back under the finger.
        cancelProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Dragging the bar also continues a paused video.
        if (player.isBufferingPaused() || player.isPaused()) {
            player.resume();
        }
        // For example, progress 25 of a 180,000 ms video seeks to 45,000 ms.
        player.seekTo((int) (player.getDuration() * seekBar.getProgress() / 100f));
        // When the player is idle there is no playback to follow, so the timer stays off.
        if (!player.isIdle()) {
            startProgressTimer();
        }
    }

    /**
     * VideoPlayer calls this after each state change; each case sets only the views that state
     * needs and leaves the rest as they were.
     */
    public void setControllerState(int state) {
        switch (state) {
            case VideoPlayer.STATE_IDLE:
                playPauseButton.setImageResource(R.drawable.media_video_play);
                break;
            case VideoPlayer.STATE_PREPARING:
                // The loading view replaces the centre button until preparation ends.
                centerStartButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                break;
            case VideoPlayer.STATE_PREPARED:
                // The timer starts at PREPARED and again at PLAYING; startProgressTimer cancels
                // the old one first, so only one runs.
                startProgressTimer();
                coverImage.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                // The bottom bar appears only from here; reset hides it again.
                bottomBar.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.media_video_pause);
                break;
            case VideoPlayer.STATE_PLAYING:
                startProgressTimer();
                coverImage.setVisibility(View.GONE);
                centerStartButton.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                playPauseButton.setImageResource(R.drawable.media_video_pause);
                break;
            case VideoPlayer.STATE_PAUSED:
                // Pausing brings back the centre button, which resumes playback through onClick.
                centerStartButton.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                playPauseButton.setImageResource(R.drawable.media_video_play);
                break;
            case VideoPlayer.STATE_BUFFERING_PLAYING:
                // While buffering, the icon keeps the player's intent: pause while
                // buffering-playing, play while buffering-paused.
                loadingView.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.media_video_pause);
                break;
            case VideoPlayer.STATE_BUFFERING_PAUSED:
                loadingView.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.media_video_play);
                break;
            case VideoPlayer.STATE_COMPLETED:
                cancelProgressTimer();
                // The bar is pinned to 100 because the cancelled timer would leave it at its last
                // 300 ms sample.
                seekBar.setProgress(100);
                coverImage.setVisibility(View.VISIBLE);
                centerStartButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.media_video_play);
                break;
            case VideoPlayer.STATE_ERROR:
                // Error leaves the cover and bottom bar as they were but shows the centre button,
                // which restarts through start().
                cancelProgressTimer();
                loadingView.setVisibility(View.GONE);
                centerStartButton.setVisibility(View.VISIBLE);
                playPauseButton.setImageResource(R.drawable.media_video_play);
                break;
            default:
                break;
        }
    }

    /**
     * Full screen shows the back button and the exit icon; the tiny window shows its close button
     * instead of the tiny-window and full-screen buttons.
     */
    public void setControllerMode(int mode) {
        // Each visibility is derived from the mode alone, so calling this again with the same mode
        // changes nothing.
        topBar.setVisibility(mode == VideoPlayer.MODE_FULL_SCREEN ? View.VISIBLE : View.GONE);
        closeTinyButton.setVisibility(mode == VideoPlayer.MODE_TINY_WINDOW ? View.VISIBLE : View.GONE);
        tinyWindowButton.setVisibility(mode == VideoPlayer.MODE_NORMAL ? View.VISIBLE : View.GONE);
        // The full-screen button shows in normal and full-screen mode and hides only in the tiny
        // window.
        fullScreenButton.setVisibility(mode == VideoPlayer.MODE_TINY_WINDOW ? View.GONE : View.VISIBLE);
        fullScreenButton.setImageResource(mode == VideoPlayer.MODE_FULL_SCREEN
                ? R.drawable.media_video_exit_full_screen : R.drawable.media_video_full_screen);
    }
}
