package com.zenleto.songs.beehits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval until stopped; the activity blinks the paused time with it.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable tickRunnable;
    boolean running;

    Blinker(final Runnable tick) {
        // Re-posts itself after each tick while running, so one posted callback keeps the blinking
        // going.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after the tick, so a stop() made inside the tick ends the chain.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Clearing the flag cannot remove a tick that is already queued; removing the callback
        // does.
        handler.removeCallbacks(tickRunnable);
    }
}
