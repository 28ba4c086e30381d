/*
 * Turns an Ant build event into an update tied to a task id, with JSON field names set by the Gson
 * annotations. The constructor stores the task id and start flag, then calls load to copy the
 * target, task, project, exception and message from the event. Fields whose source is null stay
 * null. The setters let callers change any field later.
 */
package com.sencha.tools.server.service.updates;

import com.google.gson.annotations.SerializedName;
import com.sencha.exceptions.BasicException;

import org.apache.tools.ant.BuildEvent;

public class AntEvent extends BaseServiceUpdate {
    @SerializedName ("taskId")
    private String _taskId;
    @SerializedName ("projectName")
    private String _projectName;
    @SerializedName ("targetName")
    private String _targetName;
    @SerializedName ("taskName")
    private String _taskName;
    @SerializedName ("message")
    private String _message;
    @SerializedName ("exception")
    private String _exception;
    @SerializedName ("start")
    private Boolean _start;

    public AntEvent(String taskId, BuildEvent event, Boolean start) {
        _taskId = taskId;
        _start = start;
        load(event);
    }

    public String getTaskId() {
        return _taskId;
    }

    public void setTaskId(String taskId) {
        this._taskId = taskId;
    }

    public String getTargetName() {
        return _targetName;
    }

    public void setTargetName(String targetName) {
        this._targetName = targetName;
    }

    public String getTaskName() {
        return _taskName;
    }

    public void setTaskName(String taskName) {
        this._taskName = taskName;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public String getException() {
        return _exception;
    }

    public void setException(String exception) {
        this._exception = exception;
    }

    public Boolean isStart() {
        return _start;
    }

    public void setStart(Boolean start) {
        this._start = start;
    }

    public String getProjectName() {
        return _projectName;
    }

    public void setProjectName(String projectName) {
        this._projectName = projectName;
    }

    /**
     * Can also be called on an existing instance. It overwrites a field only when its source in
     * the event is non-null, but the message is always replaced, so fields from an earlier event
     * may remain.
     */
    public void load(BuildEvent event) {
        if (event.getTarget() != null) {
            setTargetName(event.getTarget().getName());
        }
        if (event.getTask() != null) {
            setTaskName(event.getTask().getTaskName());
        }
        // Only Exception subclasses are turned into text; a Throwable such as an Error leaves the
        // exception field unset.
        if ((event.getException() != null) && (event.getException() instanceof Exception)) {
            setException(BasicException.stringify((Exception)event.getException()));
        }
        if (event.getProject() != null) {
            setProjectName(event.getProject().getName());
        }
        setMessage(event.getMessage());
    }
}
