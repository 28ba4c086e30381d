/*
 * Request body for a dispatch call, bound from JSON by Gson through the SerializedName keys. It
 * carries the command arguments, parameters and working directory, plus flags that the responders
 * read to decide whether to wait for the task and what output to capture. Field initializers act
 * as defaults when the JSON leaves a key out.
 */
package com.sencha.tools.server.service.responder;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DispatchRequest {

    @SerializedName("args")
    private String[] _args;
    
    @SerializedName("params")
    private Map<String, String> _params;
    
    @SerializedName("cwd")
    private String _cwd;

    /**
     * Defaults to true, so a request runs in the background unless it asks otherwise.
     */
    @SerializedName("async")
    private boolean _async = true;

    @SerializedName("captureLog")
    private boolean _captureLog = false;
    
    /**
     * Boxed so that null can mean "not given"; the responders then fall back to the async flag.
     */
    @SerializedName("captureUpdates")
    private Boolean _captureUpdates = null;

    @SerializedName("captureAntEvents")
    private boolean _captureAntEvents = false;

    @SerializedName("description")
    private String _description;

    public void setArgs(String[] args) {
        _args = args;
    }

    public String[] getArgs() {
        return _args;
    }

    public void setParams(Map<String, String> params) {
        _params = params;
    }

    public Map<String, String> getParams() {
        return _params;
    }

    public void setCwd(String cwd) {
        _cwd = cwd;
    }

    public String getCwd() {
        return _cwd;
    }

    public void setAsync(boolean async) {
        _async = async;
    }

    public boolean getAsync() {
        return _async;
    }

    public void setCaptureLog(boolean enable) {
        _captureLog = enable;
    }

    public boolean getCaptureLog() {
        return _captureLog;
    }

    public Boolean getCaptureUpdates() {
        return _captureUpdates;
    }

    /**
     * Takes a primitive, so once it is called the value can no longer be null and the async
     * fallback stops applying.
     */
    public void setCaptureUpdates(boolean enable) {
        _captureUpdates = enable;
    }

    public boolean getCaptureAntEvents() {
        return _captureAntEvents;
    }

    public void setCaptureAntEvents(boolean captureAntEvents) {
        _captureAntEvents = captureAntEvents;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }
}
