/*
 * Runs a unit of work on its own threads and tracks it through a shared TaskStatus. start spawns a
 * supervising thread in a new thread group; that thread marks the task Running, spawns a worker
 * that runs the startup actions, the subclass's execute and the cleanup actions, then waits for
 * the worker and records Complete or Exception. Registered monitors receive the status after the
 * worker starts and again when it ends, and notifyAll on this object wakes callers blocked in
 * join. interrupt reaches the worker thread only while it is set.
 */
package com.sencha.tools.server.service.tasks;

import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ThreadUtil;
import com.sencha.util.Timeout;
import com.sencha.util.functional.Action;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public abstract class BaseServiceTask {


    private static final Logger _logger = SenchaLogManager.getLogger();


    /**
     * Random UUID per instance; it also names the thread group and becomes the status id.
     */
    private String _id = UUID.randomUUID().toString();
    private final String _threadGroupdId = "ServiceTask_" + _id;

    private Thread _thread;

    private Thread _workerThread;

    private boolean _async = false;

    private ConcurrentLinkedQueue<Action<TaskStatus>> _monitors = new ConcurrentLinkedQueue<Action<TaskStatus>>();

    private ConcurrentLinkedQueue<Runnable> _cleanupActions = new ConcurrentLinkedQueue<Runnable>();

    private ConcurrentLinkedQueue<Runnable> _startupActions = new ConcurrentLinkedQueue<Runnable>();

    private TaskStatus _status = new TaskStatus(this);

    /**
     * Set by the worker thread when startup or execute throws, because an exception cannot cross
     * threads; runTask rethrows it after join so its catch block records the failure.
     */
    private volatile RuntimeException _failure;

    protected abstract void execute();


    private void runTask(){
        try {
            _status.setState(TaskStatus.State.Running);

            // startup runs before execute, and cleanUp sits in finally so cleanup actions run even
            // when execute throws.
            _workerThread = ThreadUtil.spawn(new Runnable() {
                public void run() {
                    try {
                        startup();
                        execute();
                    } catch (RuntimeException ex) {
                        // Handed to runTask, which records it in the status.
                        _failure = ex;
                    } finally {
                        cleanUp();
                    }
                }
            });

            _status.setThreadId(_workerThread.getId());

            notifyUpdate();

            _workerThread.join();

            // Example: execute throws IllegalStateException; the worker stores it, this throw
            // sends it to the catch below, and the status ends as Exception with the stringified
            // trace instead of Complete.
            if (_failure != null) {
                throw _failure;
            }

            _logger.debug("task worker thread complete");

            _status.setState(TaskStatus.State.Complete);
        } catch(Exception ex){
            _logger.error(BasicException.stringify(ex));
            _status.setState(TaskStatus.State.Exception);
            _status.setException(BasicException.stringify(ex));
        }finally {

            // Cleared before the final notification so interrupt finds no worker once the task has
            // ended.
            _workerThread = null;
            notifyUpdate();
        }

    }



    public synchronized void start(){

        _thread =  ThreadUtil.spawn(new ThreadGroup(_threadGroupdId),new Runnable() {
            public void run() {
                runTask();
            }
        });

    }

    public synchronized void interrupt(){

        if(_workerThread != null){
            _logger.debug("Interrupting thread for task {}",getId());
            _workerThread.interrupt();
        }
    }


    public synchronized void join(){
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so in effect this waits until the
        // task ends.
        join(Integer.MAX_VALUE);
    }


    public synchronized void join(int millis){

        _logger.debug("Joining task {}",getId());

        Timeout timeout = Timeout.milliseconds(millis);

        // Loops because a wake-up can come from a non-terminal update, such as the one sent when
        // the task becomes Running; only Interrupted, Exception or Complete end the wait before
        // the timeout.
        while(!timeout.isExpired()){
            TaskStatus.State state = _status.getState();
            switch(state){
                case Interrupted:
                case Exception:
                case Complete:
                    return;
                default:
                    timeout.waitFor(this);
            }
        }
    }

    public synchronized boolean isAlive(){
        if(_thread != null){
            return _thread.isAlive();
        }

        return false;
    }

    public synchronized boolean isRunning(){

        TaskStatus.State state = _status.getState();

        // NotRunning falls to the default branch, so a task that has not started yet still counts
        // as running.
        switch(state){
            case Interrupted:
            case Exception:
            case Complete:
                return false;
            default:
              return true;
        }
    }


    private void notifyUpdate(){
        _logger.debug("notifying update to {}", getId());

        // Each monitor's exception is logged and skipped so one failing monitor cannot stop the
        // others or the task's own state changes.
        for(Action<TaskStatus> monitor : _monitors){
            try {
                _logger.debug("processing monitor on {}", getId());
                monitor.process(_status);
            } catch(Exception ex){
                _logger.error(BasicException.stringify(ex));
            }
        }

        // notifyAll must be called while holding this object's monitor; it wakes threads waiting
        // in join.
        synchronized(this) {
            notifyAll();
        }

    }


    public void addMonitor(Action<TaskStatus> monitor){
        _monitors.add(monitor);
    }


    public String getId() {
        return _id;
    }

    public String getThreadGroupId() {
        return _threadGroupdId;
    }


    public TaskStatus getStatus() {
        return _status;
    }

    public void addCleanUpAction(Runnable r){
        _cleanupActions.add(r);
    }

    public void addStartupAction(Runnable r){
        _startupActions.add(r);
    }

    public void cleanUp(){
        _logger.debug("cleaning up task {}",getId());
        for(Runnable r : _cleanupActions){
            try {
                r.run();
            } catch(Exception ex){
                _logger.error(BasicException.stringify(ex));
            }
        }
    }

    public void startup(){
        _logger.debug("starting up task {}",getId());
        for(Runnable r : _startupActions){
            try {
                r.run();
            } catch(Exception ex){
                _logger.error(BasicException.stringify(ex));
            }
        }
    }


    public boolean isAsync() {
        return _async;
    }

    public void setAsync(boolean async) {
        _async = async;
    }
}
