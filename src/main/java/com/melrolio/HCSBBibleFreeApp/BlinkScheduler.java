package com.melrolio.HCSBBibleFreeApp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable repeatedly on the main thread (it changes views) until stopped. start() may be
 * called on every state update: while running it does nothing. The first run comes one period
 * after start().
 */
public class BlinkScheduler {

    /**
     * Time between two runs, in milliseconds.
     */
    static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (running) {
                task.run();
                if (running) {
                    handler.postDelayed(this, PERIOD_MS);
                }
            }
        }
    };

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
