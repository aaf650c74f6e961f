/*
 * Keeps one shared VideoPlayer for the whole process, reached through getInstance, which creates
 * the manager lazily under a lock. Callers hand the player in with setPlayer, then later release
 * it or back out of its full-screen or tiny-window mode. Until setPlayer is called, release and
 * stopPlayer do nothing.
 */
package com.evnorix.mediacontroller.videoplayer;

public class VideoPlayerManager {

    private static VideoPlayerManager instance;

    private VideoPlayer player;

    private VideoPlayerManager() {

    }

    public static synchronized VideoPlayerManager getInstance() {
        if (instance == null) {
            instance = new VideoPlayerManager();
        }
        return instance;
    }

    /**
     * Replaces the held player without releasing the previous one.
     */
    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // Leaves full screen or the tiny window if one is shown, otherwise releases the player.
    public boolean stopPlayer() {
        boolean exited = false;
        if (player != null) {
            if (player.isFullScreen()) {
                exited = player.exitFullScreen();
            } else if (player.isTinyWindow()) {
                exited = player.exitTinyWindow();
            } else {
                player.release();
            }
        }
        return exited;
    }

}
