/*
 * Root responder that hands out one sub-responder per service area and exits the process after an
 * idle timeout. Most create methods build a fresh responder on each call, but the mount and
 * workspace responders are single instances, so their state persists. dispatch counts requests in
 * flight. The shutdown timer is cancelled when a request starts and rescheduled only when the
 * count returns to zero while a timeout is set.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.http.Responder;
import com.sencha.util.http.annotations.Body;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ServiceResponder extends BaseServiceResponder {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final MountResponder _mountResponder;
    private final WorkspaceResponder _workspaceResponder;

    /**
     * Idle timeout in seconds. Any value below zero disables it, and 0 schedules shutdown right
     * after the last request ends.
     */
    private int _timeout = -1;
    private Timer _timer = new Timer();
    private TimerTask _shutdownTask;
    private AtomicInteger _dispatchCount = new AtomicInteger(0);

    public ServiceResponder(ServiceContext ctx) {
        super(ctx);
        _mountResponder = new MountResponder(ctx);
        _workspaceResponder = new WorkspaceResponder(ctx);
    }

    public DispatchResponder createDispatch() {
        return new DispatchResponder(getContext());
    }

    public ExecResponder createExec() {
        return new ExecResponder(getContext());
    }

    public LoggingResponder createLogging() {
        return new LoggingResponder(getContext());
    }

    public UpdateResponder createUpdates() {
        return new UpdateResponder(getContext());
    }

    public TaskResponder createTasks() {
        return new TaskResponder(getContext());
    }

    public ShutdownResponder createShutdown() {
        return new ShutdownResponder(getContext());
    }

    public SelectResponder createSelect() {
        return new SelectResponder(getContext());
    }

    public MountResponder createMount() {
        return _mountResponder;
    }

    public WorkspaceResponder createWorkspace() {
        return _workspaceResponder;
    }

    public IdentityResponder createId() {
        return new IdentityResponder(getContext());
    }

    public BaseServiceResponder createSettings() {
        return new BaseServiceResponder(getContext()) {
            public Object handleGet() {
                return getContext().getSettings();
            }

            // Merges the posted entries into the context settings map, overwriting keys that
            // already exist, and returns the whole map.
            public Object handlePost(@Body HashMap<String, Object> settings) {
                Map<String, Object> ctxSettings = getContext().getSettings();
                for (Map.Entry<String, Object> entry : settings.entrySet()) {
                    ctxSettings.put(entry.getKey(), entry.getValue());
                }
                return ctxSettings;
            }
        };
    }

    private TimerTask createShutdownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                getContext().shutdown();
                System.exit(0);
            }
        };
    }

    /**
     * Synchronized because concurrent dispatch calls and setTimeout all call it. It always cancels
     * and purges any pending task. It schedules a new one only when restart is true, a timeout is
     * set and no request is in flight; for example, a timeout of 300 gives a delay of 300000 ms.
     */
    private synchronized void resetShutdownTask(boolean restart) {
        if (_timer != null) {
            if (_shutdownTask != null) {
                _shutdownTask.cancel();
                _timer.purge();
                _shutdownTask = null;
            }
            if (restart && _timeout > -1 && _dispatchCount.get() == 0) {
                _shutdownTask = createShutdownTask();
                _timer.schedule(_shutdownTask, TimeUnit.MILLISECONDS.convert(
                    _timeout, TimeUnit.SECONDS));
            }
        }
    }

    @Override
    public void dispatch(Context context) {
        try {
            _dispatchCount.incrementAndGet();
            // Cancels any pending shutdown so the process does not exit while this request runs.
            resetShutdownTask(false);
            super.dispatch(context);
        }
        finally {
            // Only the request that brings the count to zero restarts the countdown. The count is
            // checked again under the lock, so a request that started in the meantime blocks the
            // restart.
            int value = _dispatchCount.decrementAndGet();
            if (value == 0) {
                resetShutdownTask(true);
            }
        }
    }

    public synchronized int getTimeout() {
        return _timeout;
    }

    public synchronized void setTimeout(int timeout) {
        _timeout = timeout;
        // Passing false only cancels the current countdown; the new timeout takes effect after the
        // next request completes.
        resetShutdownTask(false);
    }
}
