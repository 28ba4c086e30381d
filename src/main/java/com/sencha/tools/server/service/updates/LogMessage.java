/*
 * Copies the thread id, logger name, message, level name and time in milliseconds out of a
 * java.util.logging record into a serializable update tagged with a task id.
 */
package com.sencha.tools.server.service.updates;

import com.google.gson.annotations.SerializedName;

import java.util.logging.LogRecord;

public class LogMessage extends BaseServiceUpdate {

    @SerializedName ("threadId")
    private long _threadId;
    @SerializedName ("message")
    private String _message;
    @SerializedName ("level")
    private String _level;
    @SerializedName ("logger")
    private String _loggerName;
    @SerializedName ("time")
    private long _timeStamp;
    @SerializedName ("taskId")
    private String _taskId;

    public LogMessage(LogRecord record, String id) {
        _threadId = record.getThreadID();
        _loggerName = record.getLoggerName();
        // This is the raw message: the record's parameters are not applied, so placeholders such
        // as {0} stay in the text.
        _message = record.getMessage();
        _timeStamp = record.getMillis();
        _level = record.getLevel().getName();
        _taskId = id;
    }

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
