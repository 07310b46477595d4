package com.alvifen.sihr;

import android.os.Handler;

/**
 * Runs an action again and again at a fixed interval while running; the owner posts and removes runnable.
 */
public class BlinkController {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    public BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) { handler.postDelayed(this, intervalMillis); }
            }
        };
    }
}
