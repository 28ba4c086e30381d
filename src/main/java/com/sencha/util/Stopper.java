package com.sencha.util;

import java.util.concurrent.CountDownLatch;

/**
 * Something that is stopped once: {@link #waitForStop} returns after {@link #stop}. Other processes stop it by
 * its stop token.
 */
public abstract class Stopper {
    /**
     * A part that stops with its owner's stopper.
     */
    public interface Member {
        public void join(Stopper stopper);
    }

    public abstract String getStopToken();

    public void stop() {
        _stopped.countDown();
    }

    public boolean isStopped() {
        return _stopped.getCount() == 0;
    }

    public void waitForStop() {
        try {
            _stopped.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private final CountDownLatch _stopped = new CountDownLatch(1);
}
