package com.miritix.dollyparton;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkHelper
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable loop;

    public BlinkHelper(final Runnable tick)
    {
        loop = new Runnable()
        {
            @Override // Runnable
            public void run()
            {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    // Starting again restarts the one schedule rather than adding another.
    public void start()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
