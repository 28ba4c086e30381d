/*
 * Runs JavaScript source through an optional JSB statement parser and parses it into a Rhino AST.
 * The statement parser stays off until a parse option is set. getParser then builds it lazily from
 * the current options and include-directive setting and caches it, and every option change drops
 * the cached instance. Both parseJsSource overloads share one compiler environment.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.tools.compiler.jsb.statements.Statement;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;
import org.slf4j.Logger;

public class Preprocessor
{
    private static final Logger _logger = SenchaLogManager.getLogger();


    /**
     * Turned on by either parse-option setter and never turned off by this class.
     */
    private boolean _enableJsbParser = false;

    private Map<String, Object> _jsbParseContext = new HashMap<String, Object>();
    private Parser _jsbParser = null;

    private CompilerEnvirons _env = AstUtil.getDefaultEnvirons();

    private boolean _includeDirectiveTags = Statement.IncludeDirectiveTags;
    private Map<String, SourceFile> _cache = new HashMap<String, SourceFile>();


    // helpers

    private Parser getParser()
    {
        // With no parse options set, preprocessJsSource returns the source unchanged.
        if(!_enableJsbParser) {
            _logger.trace("_enableJsbParser was false, returning null...");
            return null;
        }
        if(_jsbParser == null) {
            Parser p = new Parser();
            // Built from the options and tag setting as they stand now; later changes reach it
            // only after a rebuild.
            p.setParams(_jsbParseContext);
            p.setIncludeDirectiveTags(_includeDirectiveTags);
            _jsbParser = p;
        }
        return _jsbParser;
    }

    // parse options
    public void setParseOption(String name, Object value)
    {
        _logger.debug("setting name {} to value {}", name, value);
        _jsbParseContext.put(name, value);
        _enableJsbParser = true;
        // Dropping the cached parser makes the next preprocess build one with the updated options.
        _jsbParser = null;
    }

    public void setParseOptions(Map<String, Object> options)
    {
        _logger.debug("setting parse options");
        _jsbParseContext.putAll(options);
        _enableJsbParser = true;
        _jsbParser = null;
    }

    public Map<String, Object> getParseOptions()
    {
        // This is the live map; changing it directly neither enables the parser nor rebuilds a
        // cached one.
        return _jsbParseContext;
    }


    // api

    public String preprocessJsSource(String source)
    {
        Parser p = getParser();
        if(p != null) {
            return p.parse(source);
        }
        else {
            _logger.trace("cache parser was null, skipping jsb statement parse");
            return source;
        }
    }

    public AstRoot parseJsSource(String source)
    {
        return AstUtil.parse(source, _env);
    }

    public AstRoot parseJsSource(String source, String filename)
    {
        return AstUtil.parse(source, filename, _env);
    }

    public void setIncludeDirectiveTags(boolean include)
    {
        // Read only when a parser is built, so a cached parser keeps the old value until a parse
        // option is set again.
        _includeDirectiveTags = include;
    }
    public boolean getIncludeDirectiveTags()
    {
        return _includeDirectiveTags;
    }
}
