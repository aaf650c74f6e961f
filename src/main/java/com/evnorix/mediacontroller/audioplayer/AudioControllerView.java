/*
 * Shows a play/pause button, a time label, a seek bar and a delete button inflated from a layout,
 * and drives the PlayerControl passed to setAudioPlayer, which must be set before any tap, seek or
 * progress update. A play/pause tap first releases a video player that is not idle, then chooses
 * start, pause, resume or restart from the player's state queries. The player reports each state
 * change through setControllerState, which swaps the icon and, on prepared, starts a 300 ms timer
 * that posts progress updates to the UI thread. reset stops that timer.
 */
package com.evnorix.mediacontroller.audioplayer;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnorix.mediacontroller.R;
import com.evnorix.mediacontroller.util.PlayerUtils;
import com.evnorix.mediacontroller.videoplayer.VideoPlayer;
import com.evnorix.mediacontroller.videoplayer.VideoPlayerManager;

import java.util.Timer;
import java.util.TimerTask;

public class AudioControllerView extends FrameLayout implements View.OnClickListener,SeekBar.OnSeekBarChangeListener{

    private Context context;
    public TextView timeText;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    public ImageButton deleteButton;
    private PlayerControl player;

    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Holds the last duration read by updateProgress, so reset can still show the total time after
     * the player has been released.
     */
    private int duration;


    public AudioControllerView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }
    //初始化views
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.audio_palyer_controller,this,true);
        playPauseButton = (ImageButton) findViewById(R.id.audio_play_pause);
        timeText = (TextView) findViewById(R.id.audio_time);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        deleteButton = (ImageButton) findViewById(R.id.delete);
        playPauseButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * 开启UI更新定时器
     */
    private void startProgressTimer() {
        // Cancelling also nulls both fields, so a new Timer and a new task are always created
        // here; a cancelled java.util.Timer cannot be scheduled again.
        cancelProgressTimer();
        if (progressTimer == null) {
            progressTimer = new Timer();
        }
        if (progressTask == null) {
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
        }
        progressTimer.schedule(progressTask, 0, 300);
    }

    /**
     * 更新播放进度
     */
    private void updateProgress() {

        int currentPosition = player.getCurrentPosition();
        duration = player.getDuration();

        int bufferPercent = player.getBufferPercentage();
        seekBar.setSecondaryProgress(bufferPercent);

        // Position as a percentage of duration: 45000 of 180000 ms gives 25. With no MediaPlayer
        // both values are 0, and the float division yields NaN, which casts to 0.
        int progress = (int) (100f * currentPosition / duration);
        seekBar.setProgress(progress);

        timeText.setText(PlayerUtils.formatTime(currentPosition));
        Log.d("player","我是进度条");

    }

    /**
     * 取消更新进度的计时器
     */
    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    public void reset() {
        cancelProgressTimer();
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        timeText.setText(PlayerUtils.formatTime(duration));

    }

    @Override
    public void onClick(View v) {
        if (v == playPauseButton) {
            // VideoPlayer.state is static, so any video that is not idle is released before the
            // audio player is touched.
            if (VideoPlayer.state != VideoPlayer.STATE_IDLE){
                VideoPlayerManager.getInstance().release();
            }

            // 开始播放
            if (player.isIdle()) {
                player.start();
            }
            // 暂停播放
            else if (player.isPlaying() || player.isBufferingPlaying()) {
                player.pause();
            }
            // 继续播放
            else if (player.isPaused() || player.isBufferingPaused()) {
                player.resume();
            }
            // 从头开始播放
            else if (player.isCompleted()) {
                // stop releases the MediaPlayer and sets the state to idle, so start builds a new
                // one and plays from the beginning.
                player.stop();
                player.start();
            }else if (player.isPrepared()){
                player.pause();
            }
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (player.isBufferingPaused() || player.isPaused()) {
            player.resume();
        }
        // Maps the bar back to milliseconds: progress 40 with a 200000 ms duration seeks to 80000
        // ms. A paused player is resumed before the seek.
        int newPosition = (int) (player.getDuration() * seekBar.getProgress() / 100f);
        player.seekTo(newPosition);
    }

    //设置控制器的音频播放器
    public void setAudioPlayer(PlayerControl player)
    {
        this.player = player;
        if (this.player.isIdle()){

        }
    }

    public void setControllerState(int state) {
        switch (state){

            // States not listed here, such as preparing, buffering and error, leave the icon as it
            // was.
            case AudioPlayer.STATE_IDLE:
                playPauseButton.setImageResource(R.drawable.audio_start);
                break;
            case AudioPlayer.STATE_PREPARED:
                // Prepared is the point at which playback has begun, so progress polling starts
                // here.
                startProgressTimer();
                playPauseButton.setImageResource(R.drawable.audio_pause);
                break;
            case AudioPlayer.STATE_PLAYING:
                playPauseButton.setImageResource(R.drawable.audio_pause);
                break;
            case AudioPlayer.STATE_PAUSED:
                playPauseButton.setImageResource(R.drawable.audio_start);
                break;
            case AudioPlayer.STATE_COMPLETED:
                playPauseButton.setImageResource(R.drawable.audio_start);
                break;
            default:
                break;
        }

    }
}
