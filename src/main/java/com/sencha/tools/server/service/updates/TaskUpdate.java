/*
 * Wraps a task status for serialization under the key "status"; the task-based constructor just
 * takes the task's current status.
 */
package com.sencha.tools.server.service.updates;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.server.service.tasks.BaseServiceTask;
import com.sencha.tools.server.service.tasks.TaskStatus;

public class TaskUpdate extends BaseServiceUpdate {
    @SerializedName("status")
    private TaskStatus _status;

    public TaskUpdate(BaseServiceTask task) {
        this(task.getStatus());
    }

    public TaskUpdate(TaskStatus status) {
        _status = status;
    }

    public TaskStatus getStatus() {
        return _status;
    }
}
