/*
 * Renders template text through one Velocity engine, created and initialized once in the
 * constructor; the context map's entries are the template's variables, and any runtime failure
 * becomes an ExTemplate.
 */
package com.sencha.tools.generator;

import com.sencha.exceptions.ExTemplate;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Transform using Apache Velocity (".vm" templates); the context entries are the template's
 * variables.
 */
public class VelocityTransformer extends Transformer {

    public VelocityTransformer() {
        _engine = new VelocityEngine();
        _engine.init();
    }

    @Override
    public String transform(String source, Map<String, Object> context) {
        // The map is copied, so variables the template sets with #set land in the copy, not in the
        // caller's context.
        VelocityContext vars = new VelocityContext(new HashMap<String, Object>(context));
        StringWriter out = new StringWriter();
        try {
            // "template" is only the name the engine uses in its log and error messages.
            _engine.evaluate(vars, out, "template", source);
        } catch (RuntimeException ex) {
            throw new ExTemplate(ex, "Velocity template failed: {0}", ex.getMessage()).raise();
        }
        return out.toString();
    }

    private final VelocityEngine _engine;
}
