package com.sencha.util;

import com.sencha.exceptions.ExInterrupted;
import com.sencha.exceptions.ExTimeout;

public class Timeout {
    public enum Result {
        SUCCESS {
            @Override
            public void raise() {
            }
        },
        TIMEOUT {
            @Override
            public void raise() {
                throw new ExTimeout();
            }
        };

        public abstract void raise();

        public boolean expired() {
            return this == TIMEOUT;
        }

        public boolean success() {
            return this == SUCCESS;
        }
    }

    public static Timeout milliseconds(long duration) {
        // Duration is scaled in long arithmetic, e.g. 5 ms becomes 5,000,000 ns.
        return nanoseconds(duration*1000*1000);
    }

    public static Timeout microseconds(long duration) {
        return nanoseconds(duration*1000);
    }

    public static Timeout nanoseconds(long duration) {
        return new Timeout(duration);
    }

    public static Timeout seconds(long duration) {
        return nanoseconds(duration*1000*1000*1000);
    }

    /**
     * Elapses this timeout object.
     */
    public void expire() {
        // Sets the expiration to now, so getRemaining() is at most zero from here on.
        _expirationTime = getTime();
    }

    /**
     * Returns true once the expiration time has been reached. Returns false
     * while there is some time left (that is, while the
     * {@link #getRemaining time left} is positive).
     */
    public boolean isExpired() {
        long remaining = getRemaining();
        return remaining <= 0;
    }

    /**
     * Returns the remaining time, in nanoseconds.
     */
    public long getRemaining() {
        return _expirationTime - getTime();
    }

    /**
     * Waits on the given object until the expiration time is reached or the
     * object is notified. The caller must hold the object's monitor.
     *
     * @return {@link Result#SUCCESS} if time is still left afterwards,
     * otherwise {@link Result#TIMEOUT}.
     */
    public Result waitFor(Object object) {
        long remaining = getRemaining();
        try {
            if (remaining > 0) {
                // Object.wait takes millis plus nanos in 0..999999, e.g. 2,500,000 ns becomes
                // wait(2, 500000). The remaining > 0 guard matters because wait(0, 0) would block
                // until notified.
                object.wait(remaining / (1000*1000), (int)(remaining % (1000*1000)));
                // Recomputed because wait can return early on notify or spuriously.
                remaining = getRemaining();
            }
        } catch (InterruptedException e) {
            // Turns the checked interrupt into an unchecked exception so callers need no throws
            // clause.
            throw new ExInterrupted();
        }
        return remaining > 0 ? Result.SUCCESS : Result.TIMEOUT;
    }

    private Timeout(long duration) {
        _expirationTime = getTime() + duration;
    }

    private long _expirationTime;

    private static long getTime() {
        // nanoTime is only meaningful as a difference, which is why an absolute expiration is
        // stored and subtracted from.
        return System.nanoTime();
    }
}
