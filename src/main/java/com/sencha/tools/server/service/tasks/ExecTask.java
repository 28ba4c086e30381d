/*
 * Runs an external program as a service task. execute builds the command line from the request's
 * binary and arguments, optionally wraps it in a platform shell, starts the process in the
 * requested or current directory, logs each output line under a logger named by the task id, and
 * stores the exit code in the task status. On failure it adds the stack trace to the status logs,
 * destroys the process if one was created and rethrows.
 */
package com.sencha.tools.server.service.tasks;

import com.sencha.core.functional.Action;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.responder.ExecRequest;
import com.sencha.util.ExternalProcess;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.PlatformUtil;
import com.sencha.util.ProcessUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;

public class ExecTask extends BaseServiceTask {
    private static final Logger _logger = SenchaLogManager.getLogger();


    private ExternalProcess _externalProcess;

    private ExecRequest _request;

    public ExecTask(ExecRequest request){
        _request = request;
    }


    protected void execute(){

        try {

            List<String> args = new ArrayList<String>();

            String bin = _request.getBinary();

            // With an empty binary only the request's arguments make up the command list.
            if(!StringUtil.isNullOrEmpty(bin)){
                args.add(bin);
            }

            Collections.addAll(args, _request.getArgs());

            Map<String,Object> params = null;

            // Copied into a new map only when the request has params; otherwise null is passed on
            // to ProcessUtil.create.
            if(_request.getParams() != null){
                params = new HashMap<String,Object>();
                params.putAll(_request.getParams());
            }

            File cwd = null;

            if(!StringUtil.isNullOrEmpty(_request.getCwd())){
                cwd = new File(_request.getCwd());
            } else {
                // Without a cwd the process runs in the canonical form of this JVM's current
                // directory.
                cwd = PathUtil.getCanonicalFile(".");
            }

            if(_request.getUseShell()){
                // Copied into a final local because args is reassigned below and the anonymous
                // initializers can capture only effectively final variables.
                final List<String> finalArgs = args;

                if(PlatformUtil.isWindows()){
                    // Example: binary "git" with args ["status"] becomes cmd.exe /C git status on
                    // Windows, and elsewhere sh <baseDir>/shell-wrapper.sh git status.
                    args = new ArrayList<String>(){{
                        add("cmd.exe");
                        add("/C");
                        addAll(finalArgs);
                    }};
                } else {
                    args = new ArrayList<String>(){{
                        add("sh");
                        add(PathUtil.join(
                                Locator.getBaseDir(ExecTask.class),
                                "shell-wrapper.sh"));
                        addAll(finalArgs);
                    }};

                }

            }


            _externalProcess = ProcessUtil.create(args, cwd, params);
            final Logger procLogger = SenchaLogManager.getLogger(getStatus().getId());
            _externalProcess.onOutputLine(new Action<String>() {
                @Override
                public void call(String input) {
                    procLogger.info(input);
                }
            });

            _externalProcess.start(false);
            _externalProcess.waitFor();

            // Stored as a map so the status JSON carries its data as {"exitCode": n}.
            HashMap<String,Object> data = new HashMap<String,Object>();
            data.put("exitCode",_externalProcess.getExitCode());

            getStatus().setData(data);

        } catch(Exception ex){
            String stackTrace = BasicException.stringify(ex);

            getStatus().addLogMessage(new LogRecord(Level.SEVERE,stackTrace));

            if(_externalProcess != null){

                Process proc = _externalProcess.getProcess();

                if(proc !=null ){
                    proc.destroy();
                }
            }

            throw BasicException.raise(ex);
        }
    }



}
