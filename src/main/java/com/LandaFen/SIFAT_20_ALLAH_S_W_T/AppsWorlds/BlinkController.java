/*
 * Repeats a task on a Handler tied to the constructing thread's looper every 500 ms. Each run
 * reposts itself only while running is true, and stop clears the flag and drops any pending post.
 */
package com.LandaFen.SIFAT_20_ALLAH_S_W_T.AppsWorlds;

import android.os.Handler;

/** Runs a task every intervalMillis while running, to blink a view. */
final class BlinkController {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable blinkTask;

    BlinkController(final Runnable task) {
        blinkTask = new Runnable() {
            @Override public void run() {
                task.run();
                if (running)
                    handler.postDelayed(this, intervalMillis);
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(blinkTask);
    }
}
