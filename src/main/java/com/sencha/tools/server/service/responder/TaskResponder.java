/*
 * Exposes task operations as responders: createList returns one that reports every task's status
 * from the service context, while createStop and createStopAll return ones that stop a single task
 * or all tasks. TaskMessage wraps the status collection so Gson writes it under a "tasks" key, and
 * BaseTaskResponder carries the task id that a stop responder acts on.
 */
package com.sencha.tools.server.service.responder;

import com.google.gson.annotations.SerializedName;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.tools.server.service.tasks.TaskStatus;

import java.util.Collection;

public class TaskResponder  extends BaseServiceResponder {


    public TaskResponder(ServiceContext ctx) {
        super(ctx);
    }




    public BaseServiceResponder createList() {

        return new BaseServiceResponder(this.getContext()) {
            public TaskMessage handleGet() {
                Collection<TaskStatus> tasks = this.getContext().getAllTasksStatus();
                return new TaskMessage(tasks);
            }
        };
    }



    public BaseTaskResponder createStop() {

        // setTaskId must have been called before handleGet, otherwise stopTask receives a null id.
        return new BaseTaskResponder(this.getContext()) {
            public TaskStatus handleGet() {
                return this.getContext().stopTask(getTaskId());
            }
        };
    }


    public BaseTaskResponder createStopAll() {

        return new BaseTaskResponder(this.getContext()) {
            public void handleGet() {
                this.getContext().stopAllTasks();
            }
        };
    }

    public static class TaskMessage {
        public TaskMessage(Collection<TaskStatus> tasks) {
            _tasks = tasks;
        }

        @SerializedName("tasks")
        private Collection<TaskStatus> _tasks;

        public Collection<TaskStatus> getTasks() {
            return _tasks;
        }
    }

    /**
     * Holds the task id for responders that act on one task; the id starts null and is set only
     * through setTaskId.
     */
    public static abstract class BaseTaskResponder extends BaseServiceResponder {
        public BaseTaskResponder(ServiceContext ctx) {
            super(ctx);
        }

        private String _taskId;


        public void setTaskId(String id) {
            _taskId = id;
        }

        public String getTaskId() {
            return _taskId;
        }
    }
}
