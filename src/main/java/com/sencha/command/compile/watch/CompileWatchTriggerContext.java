/*
 * Queues invalidation steps from file listeners and runs them in the order they were added, just
 * before a rebuild. setRebuildAction must be called before runBuild. Each wrapped run drains the
 * queue, then builds, and logs any exception instead of throwing it.
 */
package com.sencha.command.compile.watch;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.DelayedRunnable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class CompileWatchTriggerContext {

    private static final Logger _logger = SenchaLogManager.getLogger();


    private List<Runnable> _invalidations;
    private Runnable _rebuildAction;


    public CompileWatchTriggerContext(){
        _invalidations = new ArrayList<Runnable>();
    }

    public synchronized void addInvalidation(Runnable runnable){
        _invalidations.add(runnable);
    }

    public synchronized void runBuild(){
        _rebuildAction.run();
    }

    private synchronized void runBuildAction(Runnable action){
        try {
            for (Runnable r : _invalidations) {
                r.run();
            }
            // The queue is cleared only after every step has run. If one step throws, the
            // remaining steps and the build are skipped, and the queue is kept for the next run.
            _invalidations.clear();

            _logger.info("triggering build...");
            action.run();
        } catch (Exception ex){
            _logger.warn(BasicException.stringify(ex));
        }
    }

    public synchronized void setRebuildAction(Runnable action){
        final Runnable wrapper = new Runnable() {
            @Override
            public void run() {
                runBuildAction(action);
            }
        };
        _rebuildAction = new DelayedRunnable(wrapper);
    }


}
