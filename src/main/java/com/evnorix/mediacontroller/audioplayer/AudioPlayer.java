/*
 * Plays one audio URL through an Android MediaPlayer and tracks playback with a state code. Its
 * AudioControllerView queries that code through PlayerControl and is told of each change through
 * setControllerState. setController and setUp must be called before start(). start() stops
 * whatever player AudioPlayerManager held, registers this one, and, if the state allows, creates a
 * MediaPlayer and prepares it asynchronously. The MediaPlayer listeners then move the state
 * through prepared, buffering, completed and error, and stop() releases the MediaPlayer and
 * returns to idle. The state field is static, so every AudioPlayer instance reads and writes the
 * same value.
 */
package com.evnorix.mediacontroller.audioplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evnorix.mediacontroller.util.PlayerLog;

import java.io.IOException;

public class AudioPlayer extends FrameLayout implements PlayerControl{

    /**
     * The two buffering states record whether playback should continue once buffering ends.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BUFFERING_PLAYING = 5;
    public static final int STATE_BUFFERING_PAUSED = 6;
    public static final int STATE_COMPLETED = 7;

    private AudioControllerView controller;

    private MediaPlayer mediaPlayer;

    private String dataSource;

    public static int state = STATE_IDLE;

    /**
     * Last percentage from the buffering callback; 0 until the first callback arrives.
     */
    private int bufferPercent;

    public AudioPlayer(Context context) {
        this(context, null);
    }

    public AudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initMediaPlayer(){

        // Created only when absent. stop() nulls the field, so the next start() builds a fresh
        // player with all listeners attached.
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);

            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnErrorListener(onErrorListener);
            mediaPlayer.setOnInfoListener(onInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
    }


    private void prepareMedia(){

        try {
            mediaPlayer.setDataSource(dataSource);
            // prepareAsync returns at once and onPrepared fires later. If setDataSource throws,
            // the state is left unchanged and preparation never begins.
            mediaPlayer.prepareAsync();
            state = STATE_PREPARING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PREPARING");
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.error("打开播放器发生错误",e);
        }
    }

    @Override
    public void start() {
        // If the manager held a player, even this one, its stop() resets the shared state to idle,
        // so the check below passes and playback starts from scratch.
        AudioPlayerManager.getInstance().release();
        AudioPlayerManager.getInstance().setPlayer(this);
        if (state == STATE_IDLE || state == STATE_ERROR || state == STATE_COMPLETED){
            initMediaPlayer();
            prepareMedia();
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mediaPlayer != null){
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void resume() {
        // The shared state may be another player's: one without a MediaPlayer has nothing to resume.
        if (mediaPlayer == null) {
            return;
        }
        // The first branch sets the state to playing, so the second branch cannot also fire in the
        // same call.
        if (state == STATE_PAUSED) {
            mediaPlayer.start();
            state = STATE_PLAYING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PLAYING");
        }
        if (state == STATE_BUFFERING_PAUSED){
            mediaPlayer.start();
            state = STATE_BUFFERING_PLAYING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_BUFFERING_PLAYING");
        }
    }

    @Override
    public void pause() {

        // Each branch moves the state to one that the later checks don't match, so at most one
        // branch runs. Prepared is treated like playing because onPrepared has already started the
        // MediaPlayer.
        if (state == STATE_PLAYING){
            mediaPlayer.pause();
            state = STATE_PAUSED;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PAUSED");
        }
        if (state == STATE_BUFFERING_PLAYING){
            mediaPlayer.pause();
            state = STATE_BUFFERING_PAUSED;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_BUFFERING_PAUSED");
        }
        if (state == STATE_PREPARED){
            mediaPlayer.pause();
            state = STATE_PAUSED;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PAUSED");
        }
    }

    @Override
    public boolean isIdle() {
        // The shared state may be another player's: one without a MediaPlayer has not started, so
        // a tap on it starts it (which stops the other).
        if (mediaPlayer == null) {
            return true;
        }
        return state == STATE_IDLE;
    }

    @Override
    public boolean isPrepared() {
        return state == STATE_PREPARED;
    }

    @Override
    public boolean isBufferingPlaying() {
        return state == STATE_BUFFERING_PLAYING;
    }

    @Override
    public boolean isBufferingPaused() {
        return state == STATE_BUFFERING_PAUSED;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercent;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 when there is no MediaPlayer, so the controller's progress math gets 0 instead
        // of failing.
        int currentPosition = 0;
        if (mediaPlayer != null){
            currentPosition = mediaPlayer.getCurrentPosition();
        }

        return currentPosition;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null){

            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    @Override
    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    @Override
    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    @Override
    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    @Override
    public void stop() {

        if (mediaPlayer != null)
        {
            // release frees the native player. The controller's reset then cancels its progress
            // timer and clears the seek bar before the icon is set back to start.
            mediaPlayer.release();
            mediaPlayer = null;

        }
        if (controller != null){
            controller.reset();
        }
        state = STATE_IDLE;
        controller.setControllerState(state);

    }

    //设置控制器视图
    public void setController(AudioControllerView mediaController)
    {
        controller = mediaController;
        controller.setAudioPlayer(this);
        // Removing the controller first lets setController be called again with the same view,
        // since addView rejects a child that already has a parent.
        this.removeView(controller);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        this.addView(controller,layoutParams);
    }

    public void setUp(String url){
        this.dataSource = url;
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation finishes, but the state stays prepared until
            // a buffering-end info event moves it to playing.
            mp.start();
            state = STATE_PREPARED;
            controller.setControllerState(state);
            PlayerLog.debug("onPrepared ——> STATE_PREPARED");
        }
    };



    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            state = STATE_COMPLETED;
            controller.setControllerState(state);
            PlayerLog.debug("onCompletion ——> STATE_COMPLETED");
        }
    };

    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            state = STATE_ERROR;
            controller.setControllerState(state);
            PlayerLog.debug("onError ——> STATE_ERROR ———— what："+what);
            // Returning false makes MediaPlayer also call the completion listener, so an error
            // ends in the completed state.
            return false;
        }
    };

    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                // Buffering start keeps the paused/playing distinction: the paused states become
                // buffering paused, and every other state becomes buffering playing.
                if (state == STATE_PAUSED || state == STATE_BUFFERING_PAUSED) {
                    state = STATE_BUFFERING_PAUSED;
                    PlayerLog.debug("onInfo ——> MEDIA_INFO_BUFFERING_START：STATE_BUFFERING_PAUSED");
                } else {
                    state = STATE_BUFFERING_PLAYING;
                    PlayerLog.debug("onInfo ——> MEDIA_INFO_BUFFERING_START：STATE_BUFFERING_PLAYING");
                }
                controller.setControllerState(state);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                //填充缓冲区后，MediaPlayer恢复播放/暂停
                if (state == STATE_BUFFERING_PLAYING || state == STATE_PREPARED) {
                    state = STATE_PLAYING;
                    controller.setControllerState(state);
                    PlayerLog.debug("onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PLAYING");
                }
                if (state == STATE_BUFFERING_PAUSED) {
                    state = STATE_PAUSED;
                    controller.setControllerState(state);
                    PlayerLog.debug("onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PAUSED");
                }

            } else {
                PlayerLog.debug("onInfo ——> what："+what);
            }
            // Returning true marks every info event as handled.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Percent runs from 0 to 100, the scale the controller uses for the seek bar's
            // secondary progress.
            bufferPercent = percent;
        }
    };



}
