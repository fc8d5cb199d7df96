package com.ixlerel.dev5820.app713352;

import android.os.Handler;

/**
 * Helper class that invokes a callback repeatedly at a fixed interval.
 */
public final class RepeatingTask {

    private boolean running = false;

    int intervalMs = 500;
    Handler handler;

    /**
     * This is invoked on each pass.
     */
    Runnable callback;

    /**
     * Runs the callback, then schedules the next pass.
     */
    Runnable tick = new Runnable()
    {
        @Override
        public final void run()
        {
            // A null callback ends the chain without rescheduling.
            if (null == callback) {
                return;
            }
            callback.run();
            // Rescheduled after the callback returns, so each period is intervalMs plus the
            // callback's run time. A callback that stopped the task ends the chain.
            if (running) {
                handler.postDelayed(tick, intervalMs);
            }
        }
    };

    /**
     * Creates a task that runs the given callback every interval once started.
     */
    public RepeatingTask(Runnable callback) {
        this.callback = callback;
        // Runs ticks on the looper of the constructing thread.
        this.handler = new Handler();
    }

    /**
     * Start the timer; the first callback runs after one interval.
     */
    public final void start() {
        // A second start while running is ignored, so no duplicate chain is posted.
        if (this.running) {
            return;
        }
        this.handler.postDelayed(this.tick, this.intervalMs);
        this.running = true;
    }

    /**
     * Stop the intervalling timer.
     */
    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.running = false;
    }
}
