package com.dalvodex.platnum2;

import android.content.Context;

public final class PodcastPreferences {
    /** The app has no player setting, so tracks are streamed. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read; every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
