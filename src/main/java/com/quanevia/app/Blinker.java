/*
 * Repeats a caller's action on the main looper until it is stopped. start() schedules a tick that
 * reposts itself, and stop() removes it, so at most one tick is ever pending.
 */
package com.quanevia.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop(). The screens
 * use it to flash the current time while playback is paused.
 */
public class Blinker {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            // Reposting after the action times each period from the end of one call. The first
            // call comes one period after start(), not at once.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * Starts blinking; a call while already blinking restarts the period instead of adding a
     * second timer.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
