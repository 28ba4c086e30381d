/*
 * Handles a POST that runs an ExecTask from an ExecRequest and returns its TaskStatus, with the
 * same flow as the dispatch responder but without build-event capture. The task is registered with
 * the ServiceContext, and optional log capture is wired through startup and clean-up actions. The
 * task then starts and, for a synchronous request, is joined before the status is returned.
 */
package com.sencha.tools.server.service.responder;

import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.tools.server.service.tasks.ExecTask;
import com.sencha.tools.server.service.tasks.TaskStatus;
import com.sencha.tools.server.service.updates.LogMessage;
import com.sencha.util.functional.Action;
import com.sencha.util.http.annotations.Body;

import java.util.Map;
import java.util.logging.LogRecord;

public class ExecResponder extends BaseServiceResponder {

    public ExecResponder(ServiceContext ctx) {
        super(ctx);
    }

    public TaskStatus handlePost(@Body ExecRequest request) {

        ExecTask task = new ExecTask(request);
        final ServiceContext context = getContext();

        boolean async = request.getAsync();
        boolean captureLog = request.getCaptureLog();
        Boolean captureUpdates = request.getCaptureUpdates();
        // When captureUpdates is unset it follows async: an async request captures updates by
        // default and a synchronous one does not.
        if (captureUpdates == null) {
            captureUpdates = async;
        }

        context.addTask(task, captureUpdates);

        Map<String, Object> settings = context.getSettings();
        boolean enableStreaming = false;
        Object enableStreamSetting = settings.get("enable.message.stream");
        // Only a Boolean setting counts; any other type or a missing key keeps streaming off.
        if (enableStreamSetting != null && enableStreamSetting instanceof Boolean) {
            enableStreaming = (Boolean)enableStreamSetting;
        }

        final String id = task.getId();

        // If it makes sense to track the log, then do whatever necessary.
        task.getStatus().setDescription(request.getDescription());
        if (captureLog) {
            final TaskStatus status = task.getStatus();

            com.sencha.util.functional.Action<LogRecord> listener;
            // With streaming, each log record goes straight to the context as a LogMessage tagged
            // with the task id. Otherwise records are stored on the task status.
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

            // The listener is installed and removed through task actions, which ties it to the
            // task's run rather than to the request thread.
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

        task.start();
        // A synchronous request blocks here until the task ends.
        if (!async) {
            task.join();
        }
        return task.getStatus();
    }
}
