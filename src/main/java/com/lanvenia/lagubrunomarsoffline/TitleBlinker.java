/*
 * Repeats a task every INTERVAL_MILLIS on a Handler tied to the constructing thread's looper;
 * start schedules the first tick one interval ahead, and each tick runs the task, then re-posts
 * itself until stop.
 */
package com.lanvenia.lagubrunomarsoffline;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread until stopped.
 */
public class TitleBlinker {

    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler();
    private final Runnable tick;

    public TitleBlinker(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing a pending tick first keeps repeated start calls from running two tick chains at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
