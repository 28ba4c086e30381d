/*
 * Holds the observable state of one task in a form Gson can serialize: id, state, data, worker
 * thread id, exception text, log messages and description. Most accessors are synchronized on the
 * instance so the task's threads and readers see consistent values, and logs sit in a concurrent
 * queue that addLogMessage appends to without taking the lock.
 */
package com.sencha.tools.server.service.tasks;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.server.service.logging.LogMessage;
import com.sencha.util.StringUtil;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.LogRecord;

public class TaskStatus {

    public enum State {
        NotRunning,
        Running,
        Interrupted,
        Exception,
        Complete,
    }

    /**
     * Copied from the task at construction; no setter changes it afterwards.
     */
    @SerializedName("id")
    private String _id;

    @SerializedName("state")
    private State _state = State.NotRunning;

    @SerializedName("data")
    private Object _data;

    /**
     * Stays 0 until runTask records the worker thread's id.
     */
    @SerializedName("threadId")
    private long _threadId;


    @SerializedName("exception")
    private String _exception;

    @SerializedName("logs")
    private ConcurrentLinkedQueue<LogMessage> _logs = new ConcurrentLinkedQueue<LogMessage>();


    @SerializedName("description")
    private String _description;

    /**
     * transient keeps the task, and through it this status again, out of Gson's output.
     */
    private transient BaseServiceTask _task;


    public TaskStatus(BaseServiceTask task){
        _task = task;
        _id = _task.getId();
    }

    public synchronized void setState(State state) {
        _state = state;
    }

    public synchronized State getState() {
        return _state;
    }

    public synchronized String getId() {
        return _id;
    }

    public synchronized void setData(Object data) {
        _data = data;
    }

    public synchronized Object getData() {
        return _data;
    }

    public synchronized void setThreadId(long id){
        _threadId = id;
    }

    public synchronized long getThreadId() {
        return _threadId;
    }


    public synchronized void setException(String exception) {
        _exception = exception;
    }

    public synchronized String getException() {
        return _exception;
    }

    public synchronized BaseServiceTask getTask(){
        return _task;
    }

    /**
     * Returns the live queue rather than a copy, so later log messages show up in it.
     */
    public synchronized Collection<LogMessage> getLogs(){
           return _logs;
    }

    public void addLogMessage(LogRecord record){
        _logs.add(new LogMessage(record));
    }

    public synchronized String getLogOutput(){
        StringBuilder sb = new StringBuilder();

        // Each message is followed by StringUtil.NewLine, so messages "a" and "b" give "a", line
        // break, "b", line break; with no logs the result is an empty string.
        for(LogMessage message : getLogs()){
            sb.append(message.getMessage()).append(StringUtil.NewLine);
        }

        return sb.toString();
    }


    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
}
