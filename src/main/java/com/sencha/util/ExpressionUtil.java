/*
 * Single shared evaluator for JavaScript source strings, using the engine that ScriptEngineManager
 * returns for the name "javascript". If the engine can compile, each distinct source text is
 * compiled once and the cached script is run against the bindings supplied on each call. Otherwise
 * the source is evaluated directly every time. Script errors are wrapped in ExEval.
 */
package com.sencha.util;

import com.sencha.exceptions.ExEval;
import com.sencha.logging.SenchaLogManager;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.slf4j.Logger;

/**
 * Evaluates string expressions using the JavaScript script engine.
 */
public class ExpressionUtil {
    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Created eagerly when the class loads; getInstance always returns this same object and its
     * cache.
     */
    private static ExpressionUtil _instance = new ExpressionUtil();
    public static ExpressionUtil getInstance() {
        return _instance;
    }

    private ScriptEngineManager _manager = new ScriptEngineManager();
    private ScriptEngine _engine = _manager.getEngineByName("javascript");
    /**
     * We keep a map of compiled scripts for evaluation.
     */
    private Map<String, CompiledScript> _scripts = new HashMap<String, CompiledScript>();

    public Object eval(String src, Map<String, Object> context) {
        // SimpleBindings keeps the given map as its backing store, so the variables in context are
        // visible to the script.
        return eval(src, new SimpleBindings(context));
    }

    public Object eval(String src, Bindings bindings) {
        if (_logger.isTraceEnabled()) {
            _logger.trace("Evaluating : '{}'", src);
        }
        if(_engine instanceof Compilable) {
            try {
                Compilable comp;
                CompiledScript script = null;
                // Compiles and caches on first sight of a source string; later calls with
                // identical text skip compilation.
                if(!_scripts.containsKey(src)) {
                    comp = (Compilable)_engine;
                    script = comp.compile(src);
                    _scripts.put(src,script);
                } else {
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("loading pre-compiled sources");
                    }
                    script = _scripts.get(src);
                }

                // The compiled script is shared between calls, while variable values come only
                // from the bindings passed in this call.
                return script.eval(bindings);
            } catch(ScriptException ex) {
                throw new ExEval(ex).raise();
            }
        } else {
            try {
                // This engine cannot compile, so the source is parsed again on every call.
                return _engine.eval(src, bindings);
            } catch(ScriptException ex) {
                throw new ExEval(ex).raise();
            }
        }
    }
}
