package com.dalvodex.platnum2;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second, from start() until stop(). */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The tick posts itself again after each action, so it repeats until stop()
                // removes the pending post.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a timer already running starts over. */
    public void start() {
        // Removing a pending tick first keeps a second start() from running two chains of ticks at
        // once; the first tick comes half a second later.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
