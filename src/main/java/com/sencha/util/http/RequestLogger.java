package com.sencha.util.http;

import java.util.regex.Pattern;

import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * The web server's request log (NCSA format) to a file, or to the console when no file is given. With a white
 * list (a regular expression) only requests whose URI it matches are logged.
 */
public class RequestLogger extends NCSARequestLog {
    public RequestLogger() {
        super();
    }

    public RequestLogger(String logFile) {
        super(logFile);
    }

    public void setWhiteList(String regex) {
        _whiteList = Pattern.compile(regex);
    }

    @Override
    public void log(Request request, Response response) {
        if (_whiteList == null || _whiteList.matcher(request.getRequestURI()).find()) {
            super.log(request, response);
        }
    }

    private Pattern _whiteList;
}
