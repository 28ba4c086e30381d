/*
 * Holds updates added by producers until a consumer takes them as one batch. Both methods lock the
 * queue, and notifyAll in addUpdate wakes consumers waiting in getUpdates.
 */
package com.sencha.tools.server.service.updates;

import com.sencha.util.Timeout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UpdateQueue<T> {
    private List<T> _updates = new ArrayList<T>();

    public synchronized void addUpdate(T... updates) {
        Collections.addAll(_updates, updates);

        notifyAll();
    }

    // Waits for pending updates and drains them; returns null if the timeout expires first.
    public synchronized Collection<T> getUpdates(Timeout timeout) {
        while (!timeout.isExpired()) {
            if (_updates.size() > 0) {
                Collection<T> updates = _updates;

                // Putting a new list in place hands the whole old list to the caller, so later
                // adds cannot change the returned batch.
                _updates = new ArrayList<T>();

                return updates;
            }

            timeout.waitFor(this);
        }

        return null;
    }
}
