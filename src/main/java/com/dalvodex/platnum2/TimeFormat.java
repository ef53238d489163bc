package com.dalvodex.platnum2;

import java.util.Locale;

public final class TimeFormat {
    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 83000 gives "1:23". */
    public static String format(int millis) {
        // Rounds down, so 59999 gives 0:59; minutes go past 59, so 3600000 gives 60:00.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
