package com.mivorio.dev547329.app584078;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop(), such as
 * toggling a paused time label.
 */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, PERIOD_MILLIS);
            action.run();
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    /** Starts blinking; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
