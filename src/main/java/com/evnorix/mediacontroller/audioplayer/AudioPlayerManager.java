/*
 * Lazily created singleton holding the AudioPlayer that last called start(), so starting one
 * player stops the previous one. release() stops and forgets it, while stopPlayer() stops it but
 * keeps it and returns false in every case.
 */
package com.evnorix.mediacontroller.audioplayer;

public class AudioPlayerManager {
    private static AudioPlayerManager instance;

    private AudioPlayer player;

    private AudioPlayerManager(){}

    public synchronized static AudioPlayerManager getInstance()
    {
        if(instance == null)
        {
            instance = new AudioPlayerManager();
        }
        return instance;
    }


    public void setPlayer(AudioPlayer player)
    {
        this.player = player;
    }


    public void release()
    {
        if(player != null)
        {
            player.stop();
            player = null;

        }

    }

    public boolean stopPlayer(){
        if (player != null){
            player.stop();
        }
        return false;
    }

}
