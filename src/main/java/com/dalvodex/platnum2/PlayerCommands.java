package com.dalvodex.platnum2;

import android.media.MediaPlayer;

/**
 * The commands a prepared MediaPlayer accepts for the loaded track. AudioService holds one only
 * while a track is prepared; a live stream cannot seek.
 */
public class PlayerCommands {

    public enum CommandType { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    PlayerCommands(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean supports(CommandType type) {
        // SEEK_TO is the only command type, so every type answers by whether the track can seek.
        return seekable;
    }

    /**
     * Does not check seekable itself; supports(SEEK_TO) tells whether seeking applies.
     */
    public void seekTo(int msec) {
        player.seekTo(msec);
    }
}
