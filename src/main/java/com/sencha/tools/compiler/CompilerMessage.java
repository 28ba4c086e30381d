/*
 * Catalogs the compiler's numbered diagnostics and writes each one to the log at a level chosen by
 * its flags. Every log overload funnels into log(filename, lineno, position, message). That method
 * prefixes the code and title via getFormattedMessage, appends the location via formatFileMessage,
 * and hands the text to doLog. The AstNode overloads take the file from the node's root source
 * name and fall back to "unknown-file" when the node or its root is null.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import org.mozilla.javascript.ast.AstNode;
import org.slf4j.Logger;

@SuppressWarnings({ "UnusedDeclaration" })
public enum CompilerMessage {
    // Ids 1000 to 1012 are warnings, 2000 to 2009 are errors, and 10000 is a catch-all error; the
    // third constructor argument marks an error and the fourth sends the message to debug level
    // instead of warn.
    RhinoParseWarning(1000, "Rhino Parse Warning"),
    DynamicReferenceNotRequired(1001, "Class was referenced but not explicitly required", false, true),
    DynamicReferenceNotFound(1002, "Class was referenced but not found", false, true),
    UnsupportedExtDefineFormat(1003, "Unsupported Ext.define syntax"),
    ExtRequireNoAtRoot(1004, "Call to Ext.require detected not at global scope"),
    ClosureWarn(1005, "Closure Compiler Warning"),
    GenericWarn(1006, "Sencha Compiler Warning"),
    UnmetUsesWarn(1007, "Uses reference had no matching files", false, true),
    UnmetRequirementWarn(1008, "Requirement had no matching files", false, true),
    CircularRequirementsWarn(1009, "Circular reference in requirements chain"),
    UnmetExternalRequirementWarn(1010, "External Requirement had no matching files", false, true),
    UnmetExternalUsesWarn(1011, "External Uses reference had no matching files", false, true),
    YuiParseWarning(1012, "YUI Parse Warning"),
    RhinoParseError(2000, "Rhino Parse Error", true),
    ClosureError(2001, "Closure Compiler Error", true),
    GenericError(2002, "Sencha Compiler Error", true),
    UnmetUsesError(2007, "Uses reference had no matching files", true),
    UnmetRequirementError(2008, "Requirement had no matching files", true),
    YuiParseError(2009, "YUI Parse Error", true),
    UnspecifiedError(10000, "UNSPECIFIED ERROR", true);

    private static final Logger _logger = SenchaLogManager.getLogger();

    private int _id;
    private String _message;
    // In doLog the error flag wins over the debug flag, and no constant sets both, so each message
    // lands at exactly one of error, debug or warn.
    private boolean _isError = false;
    private boolean _isDebug = false;

    private CompilerMessage(int id, String message) {
        this(id,message,false,false);
    }

    private CompilerMessage(int id,String message,boolean iserr) {
        this(id,message,iserr,false);
    }

    private CompilerMessage(int id,String message,boolean iserr,boolean isdebug) {
        _id = id;
        _message = message;
        _isError = iserr;
        _isDebug = isdebug;
    }
    
    public int getId() {
        return _id;
    }

    public String getMessage() {
        return _message;
    }

    public void doLog(String message) {
        if(_isError) {
            _logger.error(message);
        } else if(_isDebug) {
            _logger.debug(message);
        } else {
            _logger.warn(message);
        }
    }

    // The line number is always appended, even when it is -1, while the position only appears when
    // positive; ("a.js", 12, 5, "m") gives "m -- a.js:12:5" and ("a.js", -1, -1, "m") gives "m --
    // a.js:-1".
    public String formatFileMessage(String filename,int lineno,int position,String message) {
        if(StringUtil.isNullOrEmpty(filename)) {
            filename = "unknown-file";
        }
        String location = filename + ":" + lineno;
        if(position > 0) {
            location += ":" + position;
        }
        return StringUtil.formatString("%s -- %s",message,location);        
    }

    private String getFormattedMessage(String subMessage) {

        String message = getMessage();
        int messagenum = getId();
        // The id is padded to a width of four, so id 1008 yields "C1008: Requirement had no
        // matching files"; the five-digit 10000 simply widens the field.
        message = StringUtil.formatString("C%4d: %s",messagenum,message);

        // A null or empty detail leaves just the code and title, with no empty parentheses.
        if(!StringUtil.isNullOrEmpty(subMessage)) {
            message += " (" + subMessage + ")";
        }

        return message;

    }

    // Every other overload ends here, with -1 for line and position marking an unknown location.
    public void log(String filename,int lineno,int position,String message) {
        doLog(formatFileMessage(filename,lineno,position,getFormattedMessage(message)));
    }

    public void log(String filename,int lineno,int position) {
        log(filename,lineno,position,null);
    }

    // Passes the node's line number unchanged, unlike the node-only overloads below, which add one
    // before logging.
    public void log(String filename,AstNode node,String message,Object... params) {
        log(filename,node.getLineno(),node.getPosition(),StringUtil.formatString(message,params));
    }

    public void log(String filename,AstNode node,String message) {
        log(filename,node.getLineno(),node.getPosition(),message);
    }

    public void log(String filename,String message,Object... params) {
        log(filename,-1,-1,StringUtil.formatString(message,params));
    }

    public void log(String filename,String message) {
        log(filename,-1,-1,message);
    }

    public void log(String filename) {
        log(filename,-1,-1);
    }

    @SuppressWarnings({ "EmptyCatchBlock" })
    public void log(AstNode node,String message,Object... params) {
        // A null node is still logged, with no location, instead of throwing on the getLineno
        // call.
        if(node == null) {
            log("unknown-file",-1,-1,StringUtil.formatString(message,params));
            return;
        }
        String sourceName = "unknown-file";
        //Some rhino nodes may have no root, so guard against null
        if(node.getAstRoot() != null) {
            sourceName = node.getAstRoot().getSourceName();
        }
        //Node line numbers start at 0
        log(sourceName,node.getLineno() + 1,node.getPosition(),StringUtil.formatString(message,params));
    }

    @SuppressWarnings({ "EmptyCatchBlock" })
    public void log(AstNode node,String message) {
        if(node != null) {
            String sourceName = "unknown-file";
            if(node.getAstRoot() != null) {
                sourceName = node.getAstRoot().getSourceName();
            }
            log(sourceName,node.getLineno() + 1,node.getPosition(),message);
        } else {
            log("unknown-file",-1,-1,message);
        }
    }
    
    // Logs only the code and title, with no detail text after them.
    public void log(AstNode node) {
        if(node != null) {
            String sourceName = "unknown-file";
            if(node.getAstRoot() != null) {
                sourceName = node.getAstRoot().getSourceName();
            }
            log(sourceName,node.getLineno() + 1,node.getPosition());
        } else {
            log("unknown-file",-1,-1,null);
        }
    }
    
}
