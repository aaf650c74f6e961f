/*
 * Plays one video through MediaPlayer onto a TextureView and keeps a static play state shared by
 * all instances. start() registers this player with VideoPlayerManager after releasing the
 * previous one, builds the MediaPlayer, attaches the texture view and prepares asynchronously.
 * MediaPlayer callbacks then move the state and hand each new state to the controller. Full screen
 * and the tiny window only reparent the inner container and report the new mode, keeping the
 * SurfaceTexture alive through the move. stop() tears everything down to STATE_IDLE; release()
 * first brings the container back.
 */
package com.evnorix.mediacontroller.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evnorix.mediacontroller.util.PlayerLog;
import com.evnorix.mediacontroller.util.PlayerUtils;

import java.io.IOException;
import java.util.Map;

/**
 * A MediaPlayer drawn on a TextureView, with its VideoController on top. setController() and
 * setUp() must be called before start(). The picture and the controller live in one inner
 * container, which full screen and the tiny window move into the activity's content view and back.
 */
public class VideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * States follow IDLE → PREPARING → PREPARED → PLAYING or PAUSED, with the two buffering states
     * beside PLAYING and PAUSED, then COMPLETED; ERROR follows any MediaPlayer error callback.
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

    /**
     * Mode values start at 10, so they never equal a state value.
     */
    public static final int MODE_NORMAL = 10;
    public static final int MODE_FULL_SCREEN = 11;
    public static final int MODE_TINY_WINDOW = 12;

    /**
     * Static like AudioPlayer.state: AudioControllerView reads it to learn whether a video is busy.
     */
    public static int state = STATE_IDLE;

    /**
     * Per instance, unlike state; it tells where the container currently sits.
     */
    private int mode = MODE_NORMAL;

    /**
     * Holds the texture view at index 0 and the controller above it; this container is what moves
     * for full screen and the tiny window, while the VideoPlayer itself stays in the layout.
     */
    private FrameLayout container;

    private VideoTextureView textureView;

    /**
     * Kept while the container moves between parents, so the picture survives the move.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * Wraps surfaceTexture; it reaches MediaPlayer either in prepareMedia or when the texture
     * becomes available, whichever comes later.
     */
    private Surface surface;

    private MediaPlayer mediaPlayer;

    private VideoController controller;

    private String url;

    /**
     * Passed unchanged to setDataSource.
     */
    private Map<String, String> headers;

    /**
     * Last value from onBufferingUpdate, 0–100; stop resets it to 0.
     */
    private int bufferPercent;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new FrameLayout(context);
        // The black background shows around the picture that VideoTextureView sizes to keep its
        // aspect ratio.
        container.setBackgroundColor(Color.BLACK);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    //设置控制器视图
    public void setController(VideoController videoController) {
        controller = videoController;
        controller.setVideoPlayer(this);
        // Removing it first lets the same controller be set again.
        container.removeView(controller);
        container.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only stores the source; playback starts with start().
     */
    public void setUp(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void start() {
        // 播放完后重播：MediaPlayer从头开始，仍是已注册的播放器，全屏也保持不变
        if (state == STATE_COMPLETED && mediaPlayer != null) {
            mediaPlayer.start();
            state = STATE_PLAYING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PLAYING");
            return;
        }
        // Only one video plays at a time: the registered player is released first.
        VideoPlayerManager.getInstance().release();
        VideoPlayerManager.getInstance().setPlayer(this);
        // Setup runs only from IDLE or ERROR; in any other state the call only registers this
        // player.
        if (state == STATE_IDLE || state == STATE_ERROR) {
            initMediaPlayer();
            addTextureView();
            prepareMedia();
        }
    }

    private void initMediaPlayer() {
        // The MediaPlayer is created once and reused until stop() nulls it, so the listeners are
        // attached once per instance.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(onPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            mediaPlayer.setOnErrorListener(onErrorListener);
            mediaPlayer.setOnInfoListener(onInfoListener);
            mediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
        }
    }

    private void addTextureView() {
        // The texture view survives stops: stop only detaches it, and this re-adds it.
        if (textureView == null) {
            textureView = new VideoTextureView(getContext());
            textureView.setSurfaceTextureListener(this);
        }
        // addView rejects a view that already has a parent, so it is removed first.
        container.removeView(textureView);
        // Index 0 keeps the picture under the controller.
        container.addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private void prepareMedia() {
        try {
            mediaPlayer.setDataSource(getContext(), Uri.parse(url), headers);
            // The picture joins whenever the texture becomes available; sound can start first.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // prepareAsync returns at once, and onPrepared later starts playback, so the state
            // stays PREPARING until then.
            mediaPlayer.prepareAsync();
            state = STATE_PREPARING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PREPARING");
        } catch (IOException e) {
            e.printStackTrace();
            PlayerLog.error("打开播放器发生错误", e);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The first texture is kept in surfaceTexture for the rest of the playback.
        if (surfaceTexture == null) {
            surfaceTexture = texture;
            surface = new Surface(texture);
            // An existing MediaPlayer switches to the new surface; otherwise prepareMedia picks it
            // up later.
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        } else {
            // The container was moved: the view gets back the texture the player draws on.
            textureView.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        PlayerLog.debug("onSurfaceTextureSizeChanged ——> " + width + "x" + height);
    }

    /**
     * By TextureView's contract, true lets the view release the texture and false leaves that to
     * the listener; this class releases it in stop().
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // While the player holds the texture it is kept, so moving the container does not lose it.
        return surfaceTexture == null;
    }

    /**
     * Called for every new frame, so the flag is refreshed as long as frames arrive.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // A new frame: the screen stays on while the picture moves.
        textureView.setKeepScreenOn(mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public void seekTo(int pos) {
        // Before start() or after stop() there is no MediaPlayer, and the seek is dropped.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
        }
    }

    public void resume() {
        // The two checks are exclusive, since the first one leaves PLAYING, which the second does
        // not test.
        if (state == STATE_PAUSED) {
            mediaPlayer.start();
            state = STATE_PLAYING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PLAYING");
        }
        if (state == STATE_BUFFERING_PAUSED) {
            mediaPlayer.start();
            state = STATE_BUFFERING_PLAYING;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_BUFFERING_PLAYING");
        }
    }

    public void pause() {
        // STATE_PREPARED already plays, because onPrepared starts playback.
        if (state == STATE_PLAYING || state == STATE_PREPARED) {
            mediaPlayer.pause();
            state = STATE_PAUSED;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_PAUSED");
        }
        // Tested after the first branch, which can only have set PAUSED, so one call makes at most
        // one transition.
        if (state == STATE_BUFFERING_PLAYING) {
            mediaPlayer.pause();
            state = STATE_BUFFERING_PAUSED;
            controller.setControllerState(state);
            PlayerLog.debug("STATE_BUFFERING_PAUSED");
        }
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }

    public boolean isPrepared() {
        return state == STATE_PREPARED;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isPaused() {
        return state == STATE_PAUSED;
    }

    public boolean isBufferingPlaying() {
        return state == STATE_BUFFERING_PLAYING;
    }

    public boolean isBufferingPaused() {
        return state == STATE_BUFFERING_PAUSED;
    }

    public boolean isCompleted() {
        return state == STATE_COMPLETED;
    }

    /**
     * VideoController reads this every 300 ms for the secondary progress.
     */
    public int getBufferPercentage() {
        return bufferPercent;
    }

    public int getCurrentPosition() {
        // 0 when there is no MediaPlayer.
        int currentPosition = 0;
        if (mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition();
        }
        return currentPosition;
    }

    public int getDuration() {
        // 0 without a MediaPlayer; VideoController then leaves the bar unmoved.
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        return duration;
    }

    public boolean isFullScreen() {
        return mode == MODE_FULL_SCREEN;
    }

    public boolean isTinyWindow() {
        return mode == MODE_TINY_WINDOW;
    }

    /**
     * 全屏：隐藏ActionBar和状态栏，把画面和控制器移到Activity的内容视图中铺满
     */
    public void enterFullScreen() {
        // Entering twice is ignored; from the tiny window the container moves straight to full
        // size and the mode becomes FULL_SCREEN.
        if (mode == MODE_FULL_SCREEN) {
            return;
        }
        PlayerUtils.enterFullScreen(getContext());
        // The content view is the activity's android.R.id.content frame; the container is added as
        // its last child, so it is drawn over the activity's layout.
        moveContainer(getContentView(), new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mode = MODE_FULL_SCREEN;
        controller.setControllerMode(mode);
        PlayerLog.debug("MODE_FULL_SCREEN");
    }

    /**
     * 退出全屏，画面回到原来的位置
     *
     * @return true if the player was in full screen and left it
     */
    public boolean exitFullScreen() {
        if (mode == MODE_FULL_SCREEN) {
            PlayerUtils.exitFullScreen(getContext());
            // The container goes back into this VideoPlayer, its parent since construction.
            moveContainer(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mode = MODE_NORMAL;
            controller.setControllerMode(mode);
            PlayerLog.debug("MODE_NORMAL");
            return true;
        }
        return false;
    }

    /**
     * 小窗口：画面缩小到屏幕右下角，宽为屏幕的60%
     */
    public void enterTinyWindow() {
        // From full screen the call is ignored, so the tiny window is entered only from normal
        // mode.
        if (mode != MODE_NORMAL) {
            return;
        }
        // For example, on a 1080 px wide screen the width is 648 and the height 648 × 9 / 16 = 364
        // after integer division, a 16:9 box.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.6f);
        LayoutParams params = new LayoutParams(width, width * 9 / 16);
        // Bottom|end puts the box in the lower corner on the end side, the right side in
        // left-to-right layouts.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        // 8 dp in pixels, for example 24 px at density 3.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        moveContainer(getContentView(), params);
        mode = MODE_TINY_WINDOW;
        controller.setControllerMode(mode);
        PlayerLog.debug("MODE_TINY_WINDOW");
    }

    /**
     * 退出小窗口，画面回到原来的位置
     *
     * @return true if the player was in the tiny window and left it
     */
    public boolean exitTinyWindow() {
        if (mode == MODE_TINY_WINDOW) {
            moveContainer(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mode = MODE_NORMAL;
            controller.setControllerMode(mode);
            PlayerLog.debug("MODE_NORMAL");
            return true;
        }
        return false;
    }

    private ViewGroup getContentView() {
        // The container goes into the activity's content frame, so the context must lead to an
        // Activity.
        Activity activity = PlayerUtils.getActivity(getContext());
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * The container is detached from its current parent, because a view with a parent cannot be
     * added again. The texture view moves with it, and onSurfaceTextureDestroyed returning false
     * keeps the SurfaceTexture for the re-attach.
     */
    private void moveContainer(ViewGroup parent, LayoutParams params) {
        ((ViewGroup) container.getParent()).removeView(container);
        parent.addView(container, params);
    }

    /**
     * Stops playback and releases the MediaPlayer; the next start() prepares again from the start.
     */
    public void stop() {
        // The MediaPlayer is released before the surface and texture it draws on.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (textureView != null) {
            // The texture view is only detached, not dropped; addTextureView puts it back on the
            // next start.
            container.removeView(textureView);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Nulling surfaceTexture makes the next onSurfaceTextureAvailable take the fresh texture
        // instead of reinstalling this released one.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        bufferPercent = 0;
        state = STATE_IDLE;
        if (controller != null) {
            // reset runs first, then the IDLE state, which only swaps the play/pause icon.
            controller.reset();
            controller.setControllerState(state);
        }
    }

    /**
     * Leaves full screen or the tiny window, then stops; VideoPlayerManager calls it.
     */
    public void release() {
        // At most one of the exits applies; running them first puts the container back into this
        // view before stop resets the controller.
        exitFullScreen();
        exitTinyWindow();
        stop();
    }

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts as soon as preparation completes.
            mp.start();
            // So PREPARED already means playing, and pause() and MEDIA_INFO_BUFFERING_END treat it
            // that way.
            state = STATE_PREPARED;
            controller.setControllerState(state);
            PlayerLog.debug("onPrepared ——> STATE_PREPARED");
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // A size change triggers a fresh layout, in which VideoTextureView fits the new aspect
            // ratio.
            textureView.setVideoSize(width, height);
            PlayerLog.debug("onVideoSizeChanged ——> " + width + "x" + height);
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The MediaPlayer is kept, so start() can replay from COMPLETED without preparing
            // again.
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
            PlayerLog.debug("onError ——> STATE_ERROR ———— what：" + what);
            // Handled here, so MediaPlayer does not go on to completion: the state stays
            // STATE_ERROR and start() prepares again.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Buffering start and end map to the buffering states, so the controller shows and
            // hides the loading view; other codes are only logged.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                // Buffering that starts while paused stays paused.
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
                    // PREPARED also becomes PLAYING here, since it already means playing.
                    state = STATE_PLAYING;
                    controller.setControllerState(state);
                    PlayerLog.debug("onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PLAYING");
                }
                // Tested after the branch above, which can only have set PLAYING, so at most one
                // transition fires.
                if (state == STATE_BUFFERING_PAUSED) {
                    state = STATE_PAUSED;
                    controller.setControllerState(state);
                    PlayerLog.debug("onInfo ——> MEDIA_INFO_BUFFERING_END： STATE_PAUSED");
                }
            } else {
                PlayerLog.debug("onInfo ——> what：" + what);
            }
            // true marks every info event as handled.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // percent is 0–100, the scale of the seek bar.
            bufferPercent = percent;
        }
    };

    /**
     * A TextureView that keeps the video's aspect ratio inside the space it is given.
     */
    private static class VideoTextureView extends TextureView {

        private int videoWidth;
        private int videoHeight;

        VideoTextureView(Context context) {
            super(context);
        }

        /**
         * A new layout is requested only when the size really changes.
         */
        void setVideoSize(int width, int height) {
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With no video size yet, getDefaultSize gives the size the parent offers for EXACTLY
            // or AT_MOST specs.
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0) {
                // Fit: the side that would overflow is shortened, e.g. 1280x720 in 1080x1080 gives
                // 1080x607.
                if (videoWidth * height > width * videoHeight) {
                    // The video is wider than the box, so the height shrinks to match.
                    height = width * videoHeight / videoWidth;
                } else {
                    // Otherwise the width shrinks; for example, 720x1280 in 1080x1080 gives
                    // 607x1080.
                    width = height * videoWidth / videoHeight;
                }
            }
            // The Gravity.CENTER layout param set in addTextureView centres the measured view in
            // the container.
            setMeasuredDimension(width, height);
        }
    }
}
