/*
 * Reconfigures logging at runtime from a POSTed LoggingConfigRequest, passing its level, formatter
 * class and extra properties to SenchaLogManager.configureLogging.
 */
package com.sencha.tools.server.service.responder;

import com.google.gson.annotations.SerializedName;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.server.service.ServiceContext;
import com.sencha.util.http.annotations.Body;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

public class LoggingResponder extends BaseServiceResponder {

    public LoggingResponder(ServiceContext ctx) {
        super(ctx);
    }

    public void handlePost(@Body LoggingConfigRequest request) {
        SenchaLogManager.configureLogging(request.getLevel(),
            request.getFormatterClass(), request.getProperties());
    }

    /**
     * JSON body for the logging call. Absent keys keep the defaults of INFO level and
     * SimpleFormatter.
     */
    public static class LoggingConfigRequest {

        @SerializedName("level")
        private Level _level = Level.INFO;

        /**
         * This is null when the body has no "properties" key, and it is passed on unchanged.
         */
        @SerializedName("properties")
        private Map<String, String> _properties;
        
        @SerializedName("formatter")
        private String _formatter = SimpleFormatter.class.getName();

        public void setLevel(Level level) {
            _level = level;
        }

        public Level getLevel() {
            return _level;
        }

        public void setFormatter(String formatter) {
            _formatter = formatter;
        }
        
        public String getFormatter() {
            return _formatter;
        }
        
        /**
         * Resolves the formatter name with Class.forName on every call. A known name such as
         * "java.util.logging.XMLFormatter" loads, while a misspelled name makes the
         * ClassNotFoundException go out through BasicException.raise and fail the request.
         */
        public Class getFormatterClass() {
            try {
                return Class.forName(getFormatter());
            }
            catch (ClassNotFoundException e) {
                throw BasicException.raise(e);
            }
        }

        public void setProperties(Map<String, String> properties) {
            _properties = properties;
        }

        public Map<String, String> getProperties() {
            return _properties;
        }
    }
}
