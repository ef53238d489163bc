package com.dalvodex.platnum2;

/** How a track is played; its ordinal is the PLAYER_TYPE extra (0 = STREAM). */
public enum PlayerType {
    /**
     * The ordinal travels in intents, so new constants go after STREAM to keep 0 meaning STREAM.
     */
    STREAM
}
