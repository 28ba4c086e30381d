/*
 * Rewrites a class definition by filling an XTemplateTransformer with values built from the class
 * config and returning the text it produces. process wraps the class in a MetaClassHelper and
 * returns null for configs with overrides. Otherwise it puts that helper and a TypeResolver into
 * the template's JavaScript host, gathers values through DefineRewriterBuilder and transforms
 * them. The config passes between steps through a field, so one instance handles one process call
 * at a time.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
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

	private static final Logger _logger = SenchaLogManager.getLogger();

	/**
	 * Placed in the JavaScript host as "typeResolver" so template script can test whether a value
	 * is a Java String.
	 */
	public class TypeResolver {

		public boolean isString(Object val) {
			return (val instanceof String);
		}

	}

	/**
	 * Set at the start of each process call and read by getTemplateData when building the config
	 * value.
	 */
	private AstNode _config;

	private final XTemplateTransformer _tpl;

	public TemplatePluginImpl(XTemplateTransformer tpl) {
		this._tpl = tpl;
	}

	public XTemplateTransformer getTpl() {
		return this._tpl;
	}

	public String process(StringLiteral className, AstNode config,
			FunctionNode onCreated, ClassPathScopeSymbols symbols,
			boolean includeMetadata, boolean addLocalXTypes) {

		this._config = config;

		MetaClassHelper def = new MetaClassHelper(AstUtil.resolveName(className), config,
				symbols);

		// A null result tells the caller that this definition gets no rewrite.
		if (this.configContainsOverrides(def.getClassDefinition().getConfigObj())) {
			return null;
		}

		this.initScope(def, symbols, includeMetadata, addLocalXTypes);
		Map<String, Object> tplData = this.getTemplateData(def, symbols,
				includeMetadata, addLocalXTypes, onCreated);

		String ret = this._tpl.transform(tplData);
		return ret;
	}

	private Map<String, Object> getTemplateData(MetaClassHelper def,
			ClassPathScopeSymbols symbols, boolean includeMetadata,
			boolean addLocalXTypes, FunctionNode onCreated) {
		String cls = def.getClassName();
		String cName = cls;
		DefineRewriterBuilder builder = new DefineRewriterBuilder(def, symbols,
				includeMetadata, addLocalXTypes);

		Map<String, Object> data = new HashMap<String, Object>();
		String ns = def.getClassDefinition().nameSpace;

		// A name containing '-' cannot be written as a dotted path, so it becomes bracket access:
		// namespace "A.b" and short name "x-y" give "A.b['x-y']".
		if (cls.contains("-")) {
			cName = StringUtil.formatString("%s['%s']", ns, def.getClassDefinition().shortName);
		}

		data.put("className", cName);
		data.put("classNameStr", "'" + cls + "'");
		data.put("baseClassName", def.getClassDefinition().getBaseClassName());
		data.put("className", cName);
		data.put("config", builder.buildConfig(this._config));
		data.put("xtypes", builder.buildXTypes());
		data.put("xtypesChain", builder.buildXTypesChain());
		data.put("aliases", builder.buildAliases());
		data.put("mixins", builder.buildMixins());
		data.put("mixinLiterals", builder.buildMixinLiterals());
		// Carries the source text of the created callback, or null when there is none.
		data.put("createdFn", onCreated != null ? onCreated.toSource() : null);
		data.put("names", builder.buildNames());
		data.put("enumerableMembers", builder.buildEnumerableMembers());
		

		return data;
	}

	private void initScope(MetaClassHelper def, ClassPathScopeSymbols symbols,
			boolean includeMetadata, boolean addLocalXTypes) {
		JavaScriptHost host = this.getTpl().getJavaScriptHost();
		// Replaces the host values on each call, so the template always sees the class currently
		// being processed.
		host.set("classDef", def);
		host.set("typeResolver", new TypeResolver());
	}
	
	
}
