/*
 * Renders templates with Ext.XTemplate inside a JavaScript host that loads all.js when the
 * instance is constructed. setTemplate compiles the template text into the script global $tpl, but
 * only when it differs from the last text compiled, so repeated renders of one template skip
 * compilation. transform then applies $tpl to the context converted with toJS and reads the text
 * back. Since $tpl is a single global per host, an instance renders one template at a time.
 */
package com.sencha.tools.generator;

import com.google.gson.Gson;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.Locator;
import com.sencha.util.Pair;
import com.sencha.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Transform using Ext.XTemplate.
 */
public final class XTemplateTransformer extends Transformer {

    //--------------------------------------------------------------------------

    public XTemplateTransformer() {
        // The scripts in all.js must be loaded before any template is compiled, since setTemplate
        // and transform call Ext.XTemplate and toJS in this host.
        _js.load(new File(Locator.getBaseDir(), "js"), "all.js");
    }

    public XTemplateTransformer(String template) {
        this();
        setTemplate(template);
    }

    //--------------------------------------------------------------------------

    public String format(String sourceContents) {
        return sourceContents;
    }

    //--------------------------------------------------------------------------

    public JavaScriptHost getJavaScriptHost() {
        return _js;
    }

    @Override
    public String transform(String sourceContent, Map<String, Object> context) {
        // Compiles or reuses the template, then renders it with the given context.
        return setTemplate(sourceContent).transform(context);
    }

    public String transform(Map<String, Object> context) {
        // The whole context is passed as objects; no serialized data string
        Pair<String, Map<String, Object>> split = Pair.create("", context);
        _js.set("$dataStr", split.getLeft());
        _js.set("$dataObj", split.getRight());

        // An empty data string selects the branch that applies $tpl to the context converted by
        // toJS alone.
        if (StringUtil.isNullOrEmpty(split.getLeft())) {
            _js.eval(null, "var $result = $tpl.apply(toJS($dataObj));");
        } else {
            _js.eval(null, "var $result = $tpl.apply(Ext.apply(eval('('+$dataStr+')'), toJS($dataObj)));");
        }

        // The rendered text is read back from the script variable $result as a String.
        return _js.get("$result", String.class);
    }

    //--------------------------------------------------------------------------

    public XTemplateTransformer setTemplate(String template) {
        // template must be non-null; the cache check skips recompiling unchanged text, and
        // _template is updated only after the eval, so if the eval throws, the same text is
        // compiled again on the next call.
        if (!template.equals(_template)) {
            _js.set("$tpl", template);
            _js.eval(null, "$tpl = (new Ext.XTemplate(toJS($tpl)));");
            _template = template;
        }
        return this;
    }

    //--------------------------------------------------------------------------

    private Pair<String, Map<String, Object>> prepareData(Map<String, Object> context) {
        Map<String, Object> serializable = new HashMap<String, Object>();
        Map<String, Object> remainder = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            boolean ser = value instanceof Serializable;
            _logger.trace("Template param {} is {}serialzable", key, ser ? "" : "not ");
            (ser ? serializable : remainder).put(key, value);
        }

        return Pair.create(_gson.toJson(serializable), remainder);
    }

    //--------------------------------------------------------------------------
    // Data
    //--------------------------------------------------------------------------

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final Gson _gson = new Gson();
    /**
     * Each instance owns its host, so compiled $tpl state is never shared between instances.
     */
    private final JavaScriptHost _js = new JavaScriptHost();
    private String _template;

}
