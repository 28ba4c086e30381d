/*
 * Walks JavaScript object-literal instance configs and records the classes the current file must
 * require. It takes the instance's class from an xclass, xtype, ftype or ptype property, or from a
 * caller default. It then loads that class and its base classes and turns each config property
 * they declare as an auto-dependency into a required class name. Other properties go to the shared
 * ReferenceVisitor, and container configs recurse into their items array. Namespace prefixes are
 * cached in _prefixMap for the life of the processor.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.sources.MetaClassDefinition.AutoDependency;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;
import org.slf4j.Logger;

import static com.sencha.util.StringUtil.formatString;
import static com.sencha.util.StringUtil.isNullOrEmpty;

class InstanceConfigReferenceProcessor {

	private static final Logger _logger = SenchaLogManager.getLogger();
	/**
	 * Receives the requirement calls and visits every property that is not handled as an
	 * auto-dependency.
	 */
	private ReferenceVisitor _visitor;
	
	public InstanceConfigReferenceProcessor(final ReferenceVisitor visitor){
		_visitor = visitor;
	}
	
	 
	
	private String detectClassName(final InstanceConfig config, final SourceFile file){
		
		Map<String, AstNode> props = config.getValues();
		String propName = null;
		
		// Keys are tried in the LinkedHashMap's insertion order, so xclass wins over xtype, ftype
		// and ptype when several are present.
		for(String prop : _propNameMap.keySet()){
			if(props.containsKey(prop)){
				propName = prop;
				break;
			}
		}	
		
		AstNode propVal = props.get(propName);
		
		String rhs = AstUtil.resolveName(propVal);
		
		if(!isNullOrEmpty(rhs)){
			// For example, xtype 'grid' gives 'widget.grid', while an xclass value gets an empty
			// prefix and is kept as written.
			String cname = formatString("%s%s", _propNameMap.get(propName), rhs);
			_visitor.ensureCurrentFileHasRequirement(cname, (SymbolCache) file.getScope().getScopeSymbols(), config.getOriginalValue(), _refTypeMap.get(propName));
			return cname;
		}
		
		// Reached either when no key matched, so propName is null and nothing is logged, or when
		// the matched value did not resolve to a name.
		if(!isNullOrEmpty(propName) && _logger.isDebugEnabled()){
			int lineNo = -1;
			int position = -1;
			if(propVal != null){
				lineNo = propVal.getLineno();
				position = propVal.getPosition();
			}
			_logger.debug("found property named '{}' at {} : {} : {}, but value was not convertable to a string", new Object[]{ propName, file.getCanonicalPath(), lineNo, position });
		}
		
		return null;
	}
	/**
	 * Recurses before adding, so the list runs from the root base class down to className. An
	 * unknown name yields an empty list, and an unknown base class ends the chain at that level.
	 */
	private List<MetaClassDefinition> getClassDefinitions(final String className, ClassPathScopeSymbols symbols){
		List<MetaClassDefinition> definitions = new ArrayList<MetaClassDefinition>();
		MetaClassDefinition def = symbols.getClassForName(className);
		if(def != null){
			if(!isNullOrEmpty(def.getBaseClassName())){
				definitions.addAll(getClassDefinitions(def.getBaseClassName(), symbols));
			}
			definitions.add(def);
		}
		return definitions;
	}
	
	public void processInstanceConfig(final ObjectLiteral config, final ObjectLiteral defaults, final SourceFile file){
		processInstanceConfig(null, config, defaults, file);
		
		
	}
	
	/**
	 * A class named in the config itself takes precedence over defaultClassName, which callers use
	 * for container items that name no class.
	 */
	public void processInstanceConfig(final String defaultClassName, final ObjectLiteral config, final ObjectLiteral defaults, final SourceFile file){
		InstanceConfig instConfig = new InstanceConfig(config, defaults);
		
		String instanceClassName = detectClassName(instConfig, file);
		
		if(isNullOrEmpty(instanceClassName)){
			instanceClassName =defaultClassName;
		}
		
		// False means there was no class name or no known definition, so each property's key and
		// value are visited as ordinary code instead.
		if(!processInstanceConfigForClass(instanceClassName, config, defaults, file)){
		
			for(ObjectProperty prop : config.getElements()){
				prop.getLeft().visit(_visitor);
				prop.getRight().visit(_visitor);
			}
		
		}

		
		
	}
	
	/**
	 * Returns false without side effects when the class is unknown; otherwise it records the
	 * requirement, resolves auto-dependencies and, for containers, recurses into the items.
	 */
	private boolean processInstanceConfigForClass(final String className, final ObjectLiteral config, final ObjectLiteral defaults, final SourceFile file){
		
		if(isNullOrEmpty(className)){ return false; }
		
		ClassPathScopeSymbols symbols = file.getScope().getScopeSymbols();
		MetaClassDefinition def = symbols.getClassForName(className);
		
		if(def == null){ return false; }
		
		_visitor.ensureCurrentFileHasRequirement(className, (SymbolCache) symbols, config, ReferenceType.GenericAutoDependency);
		
		InstanceConfig instConfig = new InstanceConfig(config, defaults, def);
		
		// get defs from base class to lowest subclass
		
		List<MetaClassDefinition> defs = getClassDefinitions(className, symbols);
		
		// Lists are merged from every level of the hierarchy, so a subclass cannot hide a base
		// class's dependency on the same property.
		Map<String, List<AutoDependency>> autodeps = getAutoDependencies(defs);
		
		processAutoDependencies(instConfig, autodeps, symbols, file);
		
		AstNode items = instConfig.getValue("items");
		AstNode defaultType = instConfig.getValue("defaultType");
		AstNode itemDefaults = instConfig.getValue("defaults");
		
		String containerClassName = symbols.resolveClassName("Ext.Container");
		
		// The resolved defaultType becomes the class for child items that carry no xclass or xtype
		// of their own.
		String defaultName = symbols.resolveClassName(AstUtil.resolveName(defaultType));
		
		// Only Container subclasses recurse. A non-array items value is ignored, as are non-object
		// elements, and an object-valued 'defaults' is passed to each child as its defaults.
		if(def.isInstanceOf(containerClassName)){
			if(items != null && (items instanceof ArrayLiteral)){
				ArrayLiteral rawItems = (ArrayLiteral)items;
				for(AstNode item : rawItems.getElements()){
					if(!(item instanceof ObjectLiteral)){ continue; }
					ObjectLiteral itmDefaults = null;
					if(itemDefaults instanceof ObjectLiteral){
						itmDefaults = (ObjectLiteral) itemDefaults;
					}
					
					processInstanceConfig(defaultName, (ObjectLiteral)item, itmDefaults, file);
				}
			}
			
			
		}
	
		return true;
	}
	
	/**
	 * Only the property name is used for matching. processAutoDependency re-reads the value
	 * itself, which lets its defaultPropertyName fallback apply.
	 */
	private void processAutoDependencies(final InstanceConfig config, Map<String, List<AutoDependency>> autodeps, ClassPathScopeSymbols symbols, final SourceFile file){
		Map<String, AstNode> props = config.getValues();
		for(Map.Entry<String, AstNode> entry : props.entrySet()){
			String name = entry.getKey();
			AstNode value = entry.getValue();
			if(autodeps.containsKey(name)){
				for(AutoDependency dep : autodeps.get(name)){
					processAutoDependency(dep, config, symbols, file);
				}
			} else {
				// Properties without a dependency are visited only when the InstanceConfig reports
				// them as local values.
				if(config.isLocalValue(name)){
					value.visit(_visitor);
				}
			}
		}
	}
	
	private void processAutoDependency(final AutoDependency dep, final InstanceConfig instanceConfig, final ClassPathScopeSymbols symbols, final SourceFile file){
		
		String startingClassName = null;
		if(instanceConfig.getClassDefinition() != null){
			startingClassName = instanceConfig.getClassDefinition().className;
		}
		
		AstNode prop = instanceConfig.getValue(dep.propertyName);
		
		// When the dependency's own property is absent, its alternate property name is tried.
		if(prop == null && !isNullOrEmpty(dep.defaultPropertyName)){
			prop = instanceConfig.getValue(dep.defaultPropertyName);
		}
		
		if(prop == null){ return; }
		
		// A direct reference adds a fixed required name without inspecting the property's value.
		if(!isNullOrEmpty(dep.directRef)){
			addImplicitRequirement(dep.className, dep.directRef, file);
			return;
		}
		
		// Computed before the value's type is checked, so the cache is filled even when every name
		// turns out to be defined.
		String prefix = getNamespacePrefix(instanceConfig, dep, startingClassName);
		
		if(prop instanceof StringLiteral){
			String alias = AstUtil.resolveName(prop);
			if(!symbols.isNameDefined(alias)){
				
				_logger.trace("string lit. name was not defined : {}", alias);
				
				if(alias.contains("@")){
					String[] parts = alias.split("@");
					alias = parts[1] + "." + parts[0];
				} else {
				
					alias = prefix + alias;
				}
				}
			
			addImplicitRequirement(dep.className, alias, file);
			
		} else if(prop instanceof ObjectLiteral){
			
			ObjectLiteral config = (ObjectLiteral)prop;
			Map<String, AstNode> configProps = AstUtil.getObjectProperties(config);
			AstNode typeNode = configProps.get("type");
			// An object without 'type' contributes nothing, while a 'type' that does not resolve
			// to a name is reported as an error.
			if(typeNode == null){ return; }
			String alias = AstUtil.resolveName(typeNode);
			if(isNullOrEmpty(alias)){
				CompilerMessage.GenericError.log(prop, "Could not resolve 'type' property from object literal");
				return;
			}
			if(!symbols.isNameDefined(alias)){
				
				_logger.trace("obj lit. name was not defined : {}", alias);
				if(alias.contains("@")){
					String[] parts = alias.split("@");
					alias = parts[1] + "." + parts[0];
				} else {
			
					alias = prefix + alias;
					
				}
			}
			addImplicitRequirement(dep.className, alias, file);
			// Treats the nested object as a config of the resolved class. The result is ignored,
			// so for an unknown class only the requirement is added.
			processInstanceConfigForClass(alias, (ObjectLiteral)prop, null, file);
			
		} else if(prop instanceof ArrayLiteral){
			ArrayLiteral array = (ArrayLiteral)prop;
			for(AstNode node : array.getElements()){
				
				String reqName = AstUtil.resolveName(node);
				
				// Array elements that do not resolve to a name are skipped, and the rest follow
				// the same alias rules as a string.
				if(isNullOrEmpty(reqName)){ continue; }
				if(!symbols.isNameDefined(reqName)){
					
					_logger.trace("array lit. name was not defined : {}", reqName);
					if(reqName.contains("@")){
						String[] parts = reqName.split("@");
						reqName = parts[1] + "." + parts[0];
					} else {
				
						reqName = prefix + reqName;
				}
				}
				addImplicitRequirement(dep.className, reqName, file);
				
			}
			
		} else {
			
			// Any other node kind is not resolved here and is handed to the visitor instead.
			prop.visit(_visitor);
		}
	}
	
	
	
	/**
	 * Because classDefs run base-first, each list is ordered base to subclass, and a property
	 * declared at several levels is processed once per level.
	 */
	private Map<String, List<AutoDependency>> getAutoDependencies(List<MetaClassDefinition> classDefs){
		Map<String, List<AutoDependency>> deps = new HashMap<String, List<AutoDependency>>();
		for(MetaClassDefinition def : classDefs){
			for(Map.Entry<String, AutoDependency> entry : def.getAutoDependencies().entrySet()){
				String key = entry.getKey();
				AutoDependency autodep = entry.getValue();
				if(!deps.containsKey(key)){
					deps.put(key, new ArrayList<AutoDependency>());
				}
				deps.get(key).add(autodep);
			}
		}
		return deps;
	}
	
	private void addImplicitRequirement(String className, String name, SourceFile file){
		addImplicitRequirement(className, name, file, null);
	}
	
	/**
	 * className only appears in the debug log. Every reference is added with type MVC, and node is
	 * null when it comes through the three-argument overload.
	 */
	private void addImplicitRequirement(String className, String name, SourceFile file, AstNode node){
		if(file == null){  
			_logger.error("file was null");
			return;			
		}
		if(_logger.isDebugEnabled()){
			_logger.debug("Adding implicit dependency from class {} on name {} to file {}", new Object[]{ className, name, file.getCanonicalPath()});
		}
		
		
		
		file.getSymbols().addReference(new Reference(name, ReferenceType.MVC, file, node));
	}
	private String getNamespaceFromSimpleClassName(String baseClassName){
		// Returns the last dotted segment in lower case, so 'Ext.app.Controller' gives
		// 'controller'. A name with no dot is lowercased whole, since lastIndexOf returns -1.
		return baseClassName.substring(baseClassName.lastIndexOf(".") + 1).toLowerCase();
		
	}
	private String getPrefixFromClassName(String baseClassName, String namespace){
		
		if(_logger.isTraceEnabled()){
			_logger.trace("checking {} for name .{}.", baseClassName, namespace);
		}
		// Returns the text before '.namespace.': 'MyApp.controller.Main' with 'controller' gives
		// 'MyApp'. Returns null when that segment is absent.
		String substr = formatString(".%s.", namespace);
		int idx = baseClassName.indexOf(substr);
		
		if(idx > -1){
			return baseClassName.substring(0, idx);
		}
		
		return null;
		
	}
	private String getNamespacePrefix(InstanceConfig instanceConfig, AutoDependency dep, String startingClassName){
		return getNamespacePrefix(dep.className, instanceConfig, dep, startingClassName);
	}
	/**
	 * Per-instance cache of computed prefixes, keyed by the combined string built in
	 * getNamespacePrefix.
	 */
	private Map<String, String> _prefixMap = new HashMap<String, String>();
	/**
	 * Maps each class-naming property to the alias prefix prepended to its value.
	 */
	private static final Map<String, String> _propNameMap = new LinkedHashMap<String, String>();
	/**
	 * Holds the same keys as _propNameMap and gives the reference type recorded for each.
	 */
	private static final Map<String, ReferenceType> _refTypeMap = new LinkedHashMap<String, ReferenceType>();
	
	static {
		_propNameMap.put("xclass", "");
		_propNameMap.put("xtype", "widget.");
		_propNameMap.put("ftype", "feature.");
		_propNameMap.put("ptype", "plugin.");
		
		_refTypeMap.put("xclass", ReferenceType.XClassReference);
		_refTypeMap.put("xtype", ReferenceType.XTypeReference);
		_refTypeMap.put("ftype", ReferenceType.FTypeReference);
		_refTypeMap.put("ptype", ReferenceType.PTypeReference);
	}
	
	private String getNamespacePrefix(final String className, final InstanceConfig instanceConfig, final AutoDependency dep, final String startingClassName){
		// The key combines the dependency's class, its hash code, the starting class and the
		// config's application name, name and namespace values.
		String hash = formatString("%s%s%s|%s|%s|%s", className,dep.hashCode(), startingClassName, instanceConfig.getDetectedApplicatioName(), AstUtil.resolveName(instanceConfig.getValue("name")), AstUtil.resolveName(instanceConfig.getValue("namespace")));
		
		// Only the first call for a key computes the prefix; later calls with an equal key return
		// the cached string.
		if(!_prefixMap.containsKey(hash)){
		
			String appName = null;
			
			// Application name priority: the detected application name, then a Controller config's
			// 'name' value, then a name taken from the starting class.
			if(!isNullOrEmpty(instanceConfig.getDetectedApplicatioName())){
				appName = instanceConfig.getDetectedApplicatioName();
			} else if(instanceConfig.getClassDefinition() != null && instanceConfig.getClassDefinition().isInstanceOf("Ext.app.Controller")){
				
				// look for the instanceConfig name
				String instAppName = AstUtil.resolveName(instanceConfig.getValue("name"));
				if(instAppName != null){
					appName = instAppName;
				}
			}
			
			
			if(isNullOrEmpty(appName)){
				
					// For example, dependency class 'Ext.app.Controller' and starting class
					// 'MyApp.controller.Main' give 'MyApp'.
					appName = getPrefixFromClassName(startingClassName, getNamespaceFromSimpleClassName(className));
			}
			
			// The dependency's alias prefix is used when set, otherwise its property name.
			String prefix = isNullOrEmpty(dep.aliasPrefix) ? dep.propertyName : dep.aliasPrefix;
			
			_logger.trace("starting with prefix {} and appName {}", prefix, appName);
			
			// MVC prefixes are rooted at the application name, or else at the first segment of the
			// starting class. With appName 'MyApp' and alias prefix 'store', this gives
			// 'MyApp.store.'.
			if(dep.mvc){
				String root = null;
				if(!isNullOrEmpty(appName)){
					root = appName;
				}
				
				if(isNullOrEmpty(root)){
					root = (startingClassName.contains(".") ? startingClassName.substring(0, startingClassName.indexOf(".")) : startingClassName);
				}
				
				prefix = root + "." + prefix;
			} else if(dep.profile){
				
				String root = null;
				if(!isNullOrEmpty(appName)){
					root = appName;
				}
				
				if(isNullOrEmpty(root)){
					root = (startingClassName.contains(".") ? startingClassName.substring(0, startingClassName.indexOf(".")) : startingClassName);
				}
				
				// The profile namespace defaults to the starting class's lowercased last segment,
				// for example 'phone' from 'MyApp.profile.Phone'. A string 'namespace' config
				// overrides it unless that value is 'auto'.
				String namespace = getNamespaceFromSimpleClassName(startingClassName);
				
				AstNode nsNode = instanceConfig.getValue("namespace");
				if(nsNode instanceof StringLiteral){
					String nsVal = ((StringLiteral)nsNode).getValue();
					if(!"auto".equals(nsVal)){
						namespace = nsVal;
					}
				}

				
				
				// Root 'MyApp', prefix 'view' and namespace 'phone' give 'MyApp.view.phone'. The
				// replace collapses doubled dots left by an empty segment.
				prefix = StringUtil.join(new String[] { root, prefix,namespace }, ".").replace("..", ".");
			}
			
			// Ensures the prefix always ends in a dot, so non-MVC, non-profile prefixes such as
			// 'widget' become 'widget.' and can be joined directly to a name.
			if(!prefix.endsWith(".")){ prefix += "."; }
			
			_logger.debug("calculated prefix : {}", prefix);
			
			_prefixMap.put(hash,prefix);
		}
		
		return _prefixMap.get(hash);
	}

}
