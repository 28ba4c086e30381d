/*
 * Request body for running an external binary. It adds the binary name and a shell flag to the
 * DispatchRequest fields, and useShell defaults to true when the JSON omits it.
 */
package com.sencha.tools.server.service.responder;

import com.google.gson.annotations.SerializedName;

public class ExecRequest extends DispatchRequest {

    @SerializedName("binary")
    private String _binary;

    @SerializedName("useShell")
    private boolean _useShell = true;

    public String getBinary() {
        return _binary;
    }

    public void setBinary(String binary) {
        _binary = binary;
    }

    public boolean getUseShell() {
        return _useShell;
    }

    public void setUseShell(boolean useShell) {
        _useShell = useShell;
    }
}
