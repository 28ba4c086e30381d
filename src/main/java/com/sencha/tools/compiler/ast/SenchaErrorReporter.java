/*
 * Adapts Rhino's ErrorReporter callbacks to the compiler's message log, each instance pairing one
 * CompilerMessage for warnings with one for errors. All three callbacks log the source, line and
 * offset, together with the message and the offending source line joined by " => ".
 */
package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.util.StringUtil;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class SenchaErrorReporter
    implements ErrorReporter
{
    /**
     * The reporters keep no state, so these shared instances can serve every parse.
     */
    public static final SenchaErrorReporter DefaultReporter = new SenchaErrorReporter(CompilerMessage.YuiParseWarning, CompilerMessage.YuiParseError);

    /**
     * Reports for the YUI compressor's own parser.
     */
    public static final SenchaErrorReporter YuiErrorReporter = DefaultReporter;

    /**
     * Reports for the Rhino parser that reads compiler sources (AstUtil.parse).
     */
    public static final SenchaErrorReporter RhinoErrorReporter = new SenchaErrorReporter(CompilerMessage.RhinoParseWarning, CompilerMessage.RhinoParseError);

    /**
     * Fixed per instance: warning uses _warning, while both error and runtimeError use _error.
     */
    private final CompilerMessage _warning;
    private final CompilerMessage _error;

    public SenchaErrorReporter(CompilerMessage warning, CompilerMessage error) {
        _warning = warning;
        _error = error;
    }

    public void warning( String message, String sourceURI, int line, String lineText, int offset ) {
        _warning.log( sourceURI, line, offset, StringUtil.formatString( "%s => %s", message, lineText ) );
    }

    public void error( String message, String sourceURI, int line, String lineText, int offset ) {
        _error.log( sourceURI, line, offset, StringUtil.formatString( "%s => %s", message, lineText ) );
    }

    /**
     * Logs like error, then returns rather than throws an EvaluatorException carrying only the
     * message, for Rhino to throw; the line text therefore appears only in the log.
     */
    public EvaluatorException runtimeError( String message, String sourceURI, int line, String lineText, int offset ) {
        _error.log( sourceURI, line, offset, StringUtil.formatString( "%s => %s", message, lineText ) );
        return new EvaluatorException( message );
    }
}
