package com.sencha.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the wrapped runnable a short while after the last call of {@link #run}, so a burst of calls (e.g. file
 * changes) gives one run.
 */
public class DelayedRunnable implements Runnable {
    public static final long DEFAULT_DELAY_MILLIS = 250;

    public DelayedRunnable(Runnable runnable) {
        _runnable = runnable;
    }

    @Override
    public synchronized void run() {
        if (_pending != null) {
            _pending.cancel();
        }
        _pending = new TimerTask() {
            @Override
            public void run() {
                _runnable.run();
            }
        };
        _timer.schedule(_pending, DEFAULT_DELAY_MILLIS);
    }

    private final Runnable _runnable;
    private final Timer _timer = new Timer(true);
    private TimerTask _pending;
}
