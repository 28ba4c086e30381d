/*
 * Holds the state that the RPC service shares between requests: tasks by id, a queue of updates
 * for clients to fetch, and a settings map. addTask records a task and can also queue a TaskUpdate
 * for it right away and for each status its monitor later reports. Finished tasks are pruned
 * whenever a task is added or all statuses are listed. The task methods lock on this context,
 * while the update queue, mounts and settings are used without that lock. shutdown interrupts
 * running tasks and then stops the ServiceHost that owns this context.
 */
package com.sencha.tools.server.service;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.responder.MountResponder;
import com.sencha.tools.server.service.tasks.BaseServiceTask;
import com.sencha.tools.server.service.tasks.TaskStatus;
import com.sencha.tools.server.service.updates.BaseServiceUpdate;
import com.sencha.tools.server.service.updates.TaskUpdate;
import com.sencha.tools.server.service.updates.UpdateQueue;
import com.sencha.util.CollectionUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.Timeout;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ServiceContext {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private ServiceHost _host;
    private Map<String,BaseServiceTask> _tasks = new HashMap<String,BaseServiceTask>();
    private UpdateQueue<BaseServiceUpdate> _updateQueue = new UpdateQueue<BaseServiceUpdate>();
    /**
     * Settings can be read and written without the context's lock because this is a
     * ConcurrentHashMap. It rejects null keys and null values.
     */
    private final Map<String,Object> _settings = new ConcurrentHashMap<String,Object>();

    public ServiceContext(ServiceHost host) {
        _host = host;
        // Put here rather than in an anonymous subclass, which Gson would write as null.
        _settings.put("enable.message.stream",false);
    }

    public synchronized void addTask(final BaseServiceTask task, boolean captureUpdate) {

        // Pruning before the insert stops the map from filling up with finished tasks. A task
        // whose id is already present replaces the older entry.
        clearCompletedTasks();

        _tasks.put(task.getId(),task);

        if (captureUpdate) {
            _updateQueue.addUpdate(new TaskUpdate(task));

            // Each TaskStatus that the task passes to this monitor is queued as its own update, so
            // clients see later changes, not only the first snapshot.
            task.addMonitor(new Action<TaskStatus>() {
                public void process(TaskStatus input) {
                    _updateQueue.addUpdate(new TaskUpdate(input));
                }
            });
        }

    }

    public synchronized Collection<TaskStatus> getAllTasksStatus() {
        clearCompletedTasks();
        return CollectionUtil.wrap(_tasks.values()).transform(new Func<BaseServiceTask,TaskStatus>() {
            public TaskStatus map(BaseServiceTask baseServiceTask) {
                return baseServiceTask.getStatus();
            }
        });
    }


    /**
     * join is called while this context's lock is held, so every other synchronized method waits
     * until the task ends. An unknown id returns null. A stopped task stays in the map until the
     * next prune.
     */
    public synchronized TaskStatus stopTask(String id) {
        BaseServiceTask task = _tasks.get(id);

        if (task != null) {
            task.interrupt();
            task.join();
            return task.getStatus();
        } else {
            return null;
        }
    }

    /**
     * This method is not synchronized, so a caller blocked on the queue for up to the timeout does
     * not hold up the task methods.
     */
    public Collection<BaseServiceUpdate> getPendingUpdates(Timeout timeout) {
        return _updateQueue.getUpdates(timeout);    
    }

    public synchronized void shutdown() {
        stopAllTasks();
        _host.stop();
    }

    public synchronized void clearCompletedTasks() {
        CollectionUtil.wrap(_tasks.values()).apply(new Action<BaseServiceTask>() {
            public void process(BaseServiceTask input) {
                if (!input.isRunning()) {
                    _tasks.remove(input.getId());
                }
            }
        });
    }

    public synchronized void stopAllTasks() {

        // All running tasks are interrupted before any join, so they can wind down together. An
        // exception from one task is ignored so the rest still get interrupted.
        for(BaseServiceTask task : _tasks.values()) {
            try {
                if (task.isRunning()) {
                    _logger.info("stopping task {}",task.getId());
                    task.interrupt();
                }
            } catch (Exception ex) {
                ObjectUtil.ignore(ex);
            }
        }

        for(BaseServiceTask task : _tasks.values()) {
            // Each join waits at most 5000 ms, so with three tasks that ignore the interrupt the
            // call can block for about 15 seconds.
            task.join(5000);
        }

        clearCompletedTasks();
    }

    public void addMount(String name, String path) {
        // Each call makes a new mount responder on the host's root responder and registers only
        // this one name-to-path pair on it.
        MountResponder responder = _host.getRootResponder().createMount();
        responder.addMount(name,path);
    }

    public void addUpdate(BaseServiceUpdate... update) {
        _updateQueue.addUpdate(update);
    }

    public Map<String,Object> getSettings() {
        return _settings;
    }
}
