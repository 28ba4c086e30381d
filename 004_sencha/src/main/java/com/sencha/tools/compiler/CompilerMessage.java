/*
 * Lists the compiler's diagnostics, each with a numeric id, fixed text and a severity that chooses
 * the log level; the entries use ids in the 1000s, 2000s and 10000. Every log overload funnels
 * into one that builds "C<id>: text (detail) -- file:line[:pos]" and passes it to doLog.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import org.mozilla.javascript.ast.AstNode;
import org.slf4j.Logger;

public enum CompilerMessage
{
    // WARNINGS
    YuiWarn(1000, "Yui Compressor Warning"),
    /**
     * The debug flag sends these two to debug level instead of warn.
     */
    DynamicReferenceNotRequired(1001, "Class was referenced but not explicitly required", false, true),
    DynamicReferenceNotFound(1002, "Class was referenced but not found", false, true),
    UnsupportedExtDefineFormat(1003, "Unsupported Ext.define syntax"),
    ExtRequireNoAtRoot(1004, "Call to Ext.require detected not at global scope"),
    ClosureWarn(1005, "Closure Compiler Warning"),
    GenericWarn(1006, "Sencha Compiler Warning"),
    
    // ERRORS
    YuiError(2000, "YUI Compressor Error", true),
    ClosureError(2001, "Closure Compiler Error", true),
    GenericError(2002, "Sencha Compiler Error", true),
    
    
    UnspecifiedError(10000, "UNSPECIFIED ERROR", true),
    ;
    
    private static final org.slf4j.Logger _logger = SenchaLogManager.getLogger();

    private int _id;

    private String _message;

    private boolean _isError = false;

    private boolean _isDebug = false;

    CompilerMessage(int id, String message)
    {
        this(id, message, false, false);
    }

    CompilerMessage(int id, String message, boolean iserr)
    {
        this(id, message, iserr, false);
    }

    CompilerMessage(int id, String message, boolean iserr, boolean isdebug)
    {
        _id = id;
        _message = message;
        _isError = iserr;
        _isDebug = isdebug;
    }

    public int getId()
    {
        return _id;
    }

    public String getMessage()
    {
        return _message;
    }

    /**
     * The error flag takes precedence over the debug flag; with neither set, the message is logged
     * as a warning.
     */
    public void doLog(String message)
    {
        if (_isError)
        {
            _logger.error(message);
        }
        else if (_isDebug)
        {
            _logger.debug(message);
        }
        else
        {
            _logger.warn(message);
        }
    }

    /**
     * The line is always shown, even as -1, while the position is appended only when it is
     * positive: ("a.js", 12, 5, "m") gives "m -- a.js:12:5", and position -1 gives "m -- a.js:12".
     */
    public String formatFileMessage(String filename, int lineno, int position, String message)
    {
        String location = filename + ':' + lineno;
        if (position > 0)
        {
            location += (":" + position);
        }
        return StringUtil.formatString("%s -- %s", message, location);
    }

    /**
     * "%4d" pads the id to width 4, so 1001 gives "C1001" and 10000 gives "C10000"; a null or
     * empty detail adds no parentheses.
     */
    private String getFormattedMessage(String subMessage)
    {
        String message = getMessage();
        int messagenum = getId();
        message = StringUtil.formatString("C%4d: %s", messagenum, message);

        if (!StringUtil.isNullOrEmpty(subMessage))
        {
            message += " (" + subMessage + ")";
        }
        return message;
    }

    ;

    public void log(String filename, int lineno, int position, String message)
    {
        doLog(formatFileMessage(filename, lineno, position, getFormattedMessage(message)));
    }

    public void log(String filename, int lineno, int position)
    {
        log(filename, lineno, position, null);
    }

    public void log(String filename, AstNode node, String message, Object... params)
    {
        log(filename, node.getLineno(), node.getPosition(), StringUtil.formatString(message, params));
    }

    public void log(String filename, AstNode node, String message)
    {
        log(filename, node.getLineno(), node.getPosition(), message);
    }

    /**
     * Passes -1 for line and position, so the position is dropped and the line shows as -1.
     */
    public void log(String filename, String message, Object... params)
    {
        log(filename, -1, -1, StringUtil.formatString(message, params));
    }

    public void log(String filename, String message)
    {
        log(filename, -1, -1, message);
    }

    public void log(String filename)
    {
        log(filename, -1, -1);
    }
    
    /**
     * Node-only overloads take the file name from the node's root and add one to its line number,
     * unlike the overloads given a file name and a node, which pass the line as it is.
     */
    public void log(AstNode node, String message, Object... params)
    {
        log(node.getAstRoot().getSourceName(), node.getLineno() + 1, node.getPosition(), StringUtil.formatString(message, params));
    }

    public void log(AstNode node, String message)
    {
        log(node.getAstRoot().getSourceName(), node.getLineno() + 1, node.getPosition(), message);
    }

    public void log(AstNode node)
    {
        log(node.getAstRoot().getSourceName(), node.getLineno() + 1, node.getPosition());
    }
    
    
}
