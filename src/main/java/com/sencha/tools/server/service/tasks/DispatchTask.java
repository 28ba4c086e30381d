/*
 * Runs a Sencha command inside a service task: execute builds a fresh Sencha instance, copies the
 * request's params into its custom configuration, applies the working directory if one is given,
 * loads the build environment and dispatches the request's arguments. Interruption ends the
 * command quietly, while other failures are passed on for the base task to record.
 */
package com.sencha.tools.server.service.tasks;

import com.sencha.command.Sencha;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExInterrupted;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.responder.DispatchRequest;
import com.sencha.util.Configuration;
import com.sencha.util.StringUtil;

import java.nio.channels.ClosedByInterruptException;
import java.util.Map;

import org.slf4j.Logger;

public class DispatchTask extends BaseServiceTask {

    private static final Logger _logger = SenchaLogManager.getLogger();

    private DispatchRequest _request;

    public DispatchTask(DispatchRequest request){
        _request = request;
        // The async flag is read from the request once, at construction.
        setAsync(_request.getAsync());
    }


    protected void execute(){

        final DispatchRequest request = _request;
        Sencha sencha = new Sencha();

        String cwd = request.getCwd();
        Map<String,String> params = request.getParams();
        String[] args = request.getArgs();

        Configuration customConfig = sencha.getCustomConfiguration();

        if(params != null){
            for(String key : params.keySet()){
                String value = params.get(key);
                _logger.debug("setting config property {} : {}",key,value);
                customConfig.setNewProperty(key,value);
            }
        }

        // A null or empty cwd leaves the Sencha instance's working directory as it is.
        if(!StringUtil.isNullOrEmpty(cwd)){
            _logger.debug("Setting cwd on task {} to {}",getId(),cwd);
            sencha.applyCurrentWorkingDirectory(cwd, false);
        }



        _logger.debug("loading build environment");
        sencha.loadBuildEnvironment();

        _logger.debug("dispatching command");

        try {
            sencha.dispatch(args);
        } catch (Exception ex){

            // Swallowing these leaves runTask with no failure, so an interrupted dispatch ends
            // with status Complete rather than Exception.
            if(ex instanceof InterruptedException || ex instanceof ExInterrupted || ex instanceof ClosedByInterruptException){
                //exit quietly
            } else {
                new BasicException(ex).raise();
            }
        }
    }




}
