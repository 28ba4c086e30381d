/*
 * Copies a java.util.logging LogRecord into a flat object. Gson writes it with the short field
 * names threadId, message, level, logger and time.
 */
package com.sencha.tools.server.service.logging;

import com.google.gson.annotations.SerializedName;

import java.util.logging.LogRecord;

public class LogMessage {


    /**
     * The message is copied raw, so any parameter placeholders stay unformatted, and the level is
     * kept as its name, such as "INFO".
     */
    public LogMessage(LogRecord record) {
        _threadId = record.getThreadID();
        _loggerName = record.getLoggerName();
        _message = record.getMessage();
        _timeStamp = record.getMillis();
        _level = record.getLevel().getName();
    }

    @SerializedName("threadId")
    private long _threadId;

    @SerializedName("message")
    private String _message;

    @SerializedName("level")
    private String _level;

    @SerializedName("logger")
    private String _loggerName;

    /**
     * Milliseconds since the epoch, as returned by LogRecord.getMillis.
     */
    @SerializedName("time")
    private long _timeStamp;

    public long getThreadId() {
        return _threadId;
    }

    public String getMessage() {
        return _message;
    }

    public String getLevel() {
        return _level;
    }

    public String getLoggerName() {
        return _loggerName;
    }

    public long getTimeStamp() {
        return _timeStamp;
    }
}
