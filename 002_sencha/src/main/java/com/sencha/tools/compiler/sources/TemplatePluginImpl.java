/*
 * Turns a class definition into generated source by filling an XTemplateTransformer template.
 * process builds a ClassDefinitionHelper from the class name, config and symbols, and returns null
 * early for async or override cases. Otherwise it publishes the helper and a TypeResolver into the
 * template's JavaScript host, collects the template data through a DefineRewriterBuilder, and
 * transforms it. The config node passes from process to getTemplateData through a field, not a
 * parameter.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.sources.types.ClassDefinitionHelper;
import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.JavaScriptHost;
import com.sencha.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

public class TemplatePluginImpl extends BaseDefineRewriterPlugin {
    public TemplatePluginImpl(XTemplateTransformer tpl) {
        _tpl = tpl;
    }
    
    public XTemplateTransformer getTpl() {
        return _tpl;
    }
        
    /**
     * Returns the transformed text, or null when the definition requires async handling or its
     * config object contains overrides; nothing is published to the host in those null cases.
     */
    @Override
    public String process(StringLiteral className, AstNode config, FunctionNode onCreated, ClassPathScopeSymbols symbols, boolean includeMetadata, boolean addLocalXTypes) {
        
        // getTemplateData reads the config from this field, so it must be assigned before that
        // call; each process call overwrites the value left by the previous one.
        _config = config;
        
        ClassDefinitionHelper def = new ClassDefinitionHelper(AstUtil.resolveName(className), config, symbols);
        if (def.requiresAsync()) {
            return null;
        }
        
        if (configContainsOverrides(def.getClassDefinition().getConfigObj())) {
            return null;
        }
        
        // Runs before transform so the template's JavaScript can reach classDef and typeResolver
        // while it renders.
        initScope(def, symbols, includeMetadata, addLocalXTypes);
        
        Map<String, Object> tplData = getTemplateData(def, symbols, includeMetadata, addLocalXTypes, onCreated);
        String ret = _tpl.transform(tplData);
        
        return ret;        
    }
    
    /**
     * Published to templates as typeResolver; isString is true only for java.lang.String instances
     * and false for null.
     */
    public class TypeResolver {
        public boolean isString(Object val) {
            return val instanceof String;
        }
    }
    
    private Map<String, Object> getTemplateData(ClassDefinitionHelper def, ClassPathScopeSymbols symbols, boolean includeMetadata, boolean addLocalXTypes, FunctionNode onCreated) {
        String cls = def.getClassName();
        String cName = cls;
        DefineRewriterBuilder builder = new DefineRewriterBuilder(def, symbols, includeMetadata, addLocalXTypes);
        Map<String, Object> data = new HashMap<String, Object>();
        String ns = def.getClassDefinition().getNamespace();
        // A hyphen makes the name unusable as a dotted reference, so bracket access is used
        // instead: namespace Foo with short name my-widget gives Foo['my-widget'], while
        // classNameStr still quotes the full name.
        if (cls.contains("-")){
            cName = StringUtil.formatString("%s['%s']",ns, def.getClassDefinition().getShortName());
        }
        data.put("className", cName);
        data.put("classNameStr", "'"+cls+"'");
        data.put("baseClassName", def.getClassDefinition().getBaseClassName());
        data.put("className", cName);
        data.put("config", builder.buildConfig(_config));
        data.put("xtypes", builder.buildXTypes());
        data.put("xtypesChain", builder.buildXTypesChain());        
        data.put("aliases", builder.buildAliases());
        data.put("mixins", builder.buildMixins());
        data.put("mixinLiterals", builder.buildMixinLiterals());
        // The onCreated function's source text, or null when none was passed.
        data.put("createdFn", onCreated != null ? onCreated.toSource() :null);
        data.put("names", builder.buildNames());
        data.put("enumerableMembers", builder.buildEnumerableMembers());
        
        return data;
                
    }
    
    private void initScope(ClassDefinitionHelper def, ClassPathScopeSymbols symbols, boolean includeMetadata, boolean addLocalXTypes) {
        JavaScriptHost host = getTpl().getJavaScriptHost();
        host.set("classDef", def);
        host.set("typeResolver", new TypeResolver());
    }
    
    private static final Logger _logger = SenchaLogManager.getLogger();
    private AstNode _config;
    private final XTemplateTransformer _tpl;
}
