/*
 * Handles a POST that runs a DispatchTask built from a DispatchRequest and returns its TaskStatus.
 * The task is registered with the shared ServiceContext. Optional capture of log records and of
 * build and target start and finish events is then wired before the task starts. Log capture sets
 * a console-handler listener in a startup action and removes it in a clean-up action. Build
 * capture adds a global listener that a clean-up action removes. A synchronous request blocks
 * until the task ends; otherwise the status comes back while the task may still run.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.ant.AntScript;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.tools.server.service.tasks.DispatchTask;
import com.sencha.tools.server.service.tasks.TaskStatus;
import com.sencha.tools.server.service.updates.AntEvent;
import com.sencha.tools.server.service.updates.LogMessage;
import com.sencha.util.ThreadUtil;
import com.sencha.util.functional.Action;
import com.sencha.util.http.annotations.Body;

import java.util.Map;
import java.util.logging.LogRecord;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.SubBuildListener;

public class DispatchResponder extends BaseServiceResponder {

    public DispatchResponder(ServiceContext ctx) {
        super(ctx);
    }

    public TaskStatus handlePost(@Body DispatchRequest request) {

        DispatchTask task = new DispatchTask(request);
        final ServiceContext context = getContext();

        boolean async = request.getAsync();
        boolean captureLog = request.getCaptureLog();
        boolean captureAntEvents = request.getCaptureAntEvents();
        Boolean captureUpdates = request.getCaptureUpdates();
        // When the request leaves captureUpdates unset, it follows async. For example, async=false
        // with no captureUpdates gives false.
        if (captureUpdates == null) {
            captureUpdates = async;
        }

        // The task is registered before any listener is wired or the task is started.
        context.addTask(task, captureUpdates);

        Map<String, Object> settings = context.getSettings();
        boolean enableStreaming = false;
        // Streaming is on only when the settings hold this key with a Boolean value. A missing key
        // or a String such as "true" leaves it off.
        Object enableStreamSetting = settings.get("enable.message.stream");
        if (enableStreamSetting != null && enableStreamSetting instanceof Boolean) {
            enableStreaming = (Boolean)enableStreamSetting;
        }

        final String id = task.getId();
        // These are captured as finals for the listeners below: id tags each update, and groupId
        // lets the build listener keep only events from this task's thread group.
        final String groupId = task.getThreadGroupId();

        // If it makes sense to track the log, then do whatever necessary.
        task.getStatus().setDescription(request.getDescription());
        if (captureLog) {
            final TaskStatus status = task.getStatus();

            com.sencha.util.functional.Action<LogRecord> listener;
            // With streaming, each record becomes a LogMessage update tagged with the task id.
            // Without streaming, records are added to the task status instead.
            if (enableStreaming) {
                listener = new com.sencha.util.functional.Action<LogRecord>() {
                    @Override
                    public void process(LogRecord input) {
                        context.addUpdate(new LogMessage(input, id));
                    }
                };
            }
            else {
                listener = new com.sencha.util.functional.Action<LogRecord>() {
                    @Override
                    public void process(LogRecord input) {
                        status.addLogMessage(input);
                    }
                };
            }

            final com.sencha.util.functional.Action<LogRecord> finalListener = listener;

            // This is deferred to the task's startup actions rather than set here on the
            // request-handling thread. The matching removal is queued as a clean-up action.
            task.addStartupAction(new Runnable() {
                @Override
                public void run() {
                    SenchaConsoleHandler.setThreadListener(finalListener);
                }
            });
            
            task.addCleanUpAction(new Runnable() {
                @Override
                public void run() {
                    SenchaConsoleHandler.removeThreadListener();
                }
            });
        }
        
        if (captureAntEvents) {
            SubBuildListener bl = new SubBuildListener() {
                @Override
                public void subBuildStarted(BuildEvent buildEvent) {
                }

                @Override
                public void subBuildFinished(BuildEvent buildEvent) {
                }

                @Override
                public void buildStarted(BuildEvent buildEvent) {
                    doLogEvent(buildEvent, true);
                }

                @Override
                public void buildFinished(BuildEvent buildEvent) {
                    doLogEvent(buildEvent, false);
                }

                @Override
                public void targetStarted(BuildEvent buildEvent) {
                    doLogEvent(buildEvent, true);
                }

                @Override
                public void targetFinished(BuildEvent buildEvent) {
                    doLogEvent(buildEvent, false);
                }

                @Override
                public void taskStarted(BuildEvent buildEvent) {
                }

                @Override
                public void taskFinished(BuildEvent buildEvent) {
                }

                @Override
                public void messageLogged(BuildEvent buildEvent) {
                }

                private void doLogEvent(BuildEvent event, boolean start) {
                    AntEvent antEvent = new AntEvent(id, event, start);
                    // Only events whose target name is present and does not start with '-' pass;
                    // for example, "build" passes but "-init" is dropped. The thread-group check
                    // then keeps only events raised from this task's group, since the listener is
                    // global.
                    if (antEvent.getTargetName() != null && !antEvent.getTargetName().startsWith("-")) {
                        if (ThreadUtil.isCurrentThreadInGroup(groupId)) {
                            context.addUpdate(antEvent);
                        }
                    }
                }
            };
            
            // The listener is added before the task starts, and the clean-up action below removes
            // it again.
            AntScript.addGlobalBuildListener(bl);
            
            task.addCleanUpAction(new Runnable() {
                @Override
                public void run() {
                    AntScript.removeGlobalBuildListener(bl);
                }
            });
        }

        // Without async, join blocks this request until the task finishes, so the returned status
        // reflects its end state.
        task.start();
        if (!async) {
            task.join();
        }
        return task.getStatus();
    }
}
