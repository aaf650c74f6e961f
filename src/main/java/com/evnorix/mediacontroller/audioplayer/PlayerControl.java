/*
 * Operations and state queries through which AudioControllerView drives a player, implemented by
 * AudioPlayer. The is checks decide what a play/pause tap does.
 */
package com.evnorix.mediacontroller.audioplayer;

public interface PlayerControl {

    void start();

    void seekTo(int pos);

    void resume();

    void pause();

    boolean isIdle();

    boolean isPrepared();

    boolean isBufferingPlaying();

    boolean isBufferingPaused();

    int getBufferPercentage();

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    boolean isPaused();

    boolean isCompleted();

    void stop();
}
