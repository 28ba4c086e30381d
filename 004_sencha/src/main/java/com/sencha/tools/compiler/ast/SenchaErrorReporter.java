package com.sencha.tools.compiler.ast;

import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.util.StringUtil;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Sends Rhino parser diagnostics to the compiler's message log. Each entry is "message => line
 * text" with its URI, line and offset.
 */
public class SenchaErrorReporter
    implements ErrorReporter
{
    /**
     * The class has no fields, so this one shared instance can serve every parse.
     */
    public static final SenchaErrorReporter DefaultReporter = new SenchaErrorReporter();

    public void warning( String message, String sourceURI, int line, String lineText, int offset ) {
        CompilerMessage.YuiWarn.log( sourceURI, line, offset, StringUtil.formatString( "%s => %s", message, lineText ) );
    }

    public void error( String message, String sourceURI, int line, String lineText, int offset ) {
        CompilerMessage.YuiError.log( sourceURI, line, offset, StringUtil.formatString( "%s => %s", message, lineText ) );
    }

    /**
     * Rhino throws the exception returned from here. It carries only the message, since the
     * location has already been logged.
     */
    public EvaluatorException runtimeError( String message, String sourceURI, int line, String lineText, int offset ) {
        CompilerMessage.YuiError.log( sourceURI, line, offset, StringUtil.formatString( "%s => %s", message, lineText ) );
        return new EvaluatorException( message );
    }
}
