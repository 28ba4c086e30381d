/*
 * Builds one scope's index of classes, alternate names, aliases and defined names from the symbols
 * of each source file. It then links base and mixin classes, collects references and resolves each
 * file's dependencies. processSymbols runs the steps in a set order: accumulateSymbols fills the
 * local maps that linkClassGraph needs, and references from detectReferences and
 * processExternalReferences exist before resolveDependencies reads them. Lookups merge the maps of
 * the parent caches first and the local maps last, so local entries win on equal keys.
 * getAllClasses, getResolveMap and getDefinitionMap keep their merged map after the first call and
 * do not see names added later.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.command.compile.SourceFileList;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.slf4j.Logger;

class SymbolCache implements ClassPathScopeSymbols {

	private static final Logger _logger = SenchaLogManager.getLogger();	

	public static ObjectLiteral BaseAppConfig = null;
	
	
	/**
	 * Class name to definition for this cache's own files only; a later class with the same name
	 * replaces the earlier entry.
	 */
	private Map<String,MetaClassDefinition> _classes = new HashMap<String,MetaClassDefinition>();
	/**
	 * Merged parent and local classes, built on the first getAllClasses call and then reused.
	 */
	private Map<String,MetaClassDefinition> _allClasses;
	/**
	 * Alternate class name mapped to the primary class name that declares it.
	 */
	private Map<String,String> _alternates = new HashMap<String,String>();
	private Map<String,String> _aliases = new HashMap<String,String>();
	/**
	 * Trimmed defined name mapped to every file that defines it, in accumulation order; the same
	 * file can appear twice under one key.
	 */
	private Map<String,List<SourceFile>> _definesMap = new HashMap<String,List<SourceFile>>();
	private	List<SymbolCache> _parentCaches = new ArrayList<SymbolCache>();
	private SourceFileList _sourceFiles;
	private ClassPathScope _scope;
	/**
	 * Alias and alternate names mapped to class names across parents and this cache, built lazily
	 * by getResolveMap.
	 */
	private Map<String,String> _nameResolveMap;
	/**
	 * The parents list is kept as passed, and its order matters: in every merged map a later
	 * parent overrides an earlier one on the same key.
	 */
	public SymbolCache(SourceFileList files, ClassPathScope scope, List<SymbolCache> parents) {
		_scope = scope;
		_sourceFiles = files;
		_parentCaches = parents;
	}

	public ClassPathScope getScope() {
		return _scope;
	}

	public List<SymbolCache> getParentSymbolCaches() {
		return _parentCaches;
	}

	public Collection<SourceFile> getSourceFiles() {
		return _sourceFiles;
	}

	public Preprocessor getPreprocessor() {
		return getScope().getPreprocessor();
	}

	/**
	 * Trimming makes " A.B " and "A.B" share one entry; there is no duplicate check, so repeat
	 * calls append the file again.
	 */
	protected void addDefine(String className, SourceFile currFile) {

		List<SourceFile> defines = null;
		String key = className.trim();
		if (_definesMap.containsKey(key)) {
			defines = _definesMap.get(key);
		} else {
			defines = new ArrayList<SourceFile>();
			
			_definesMap.put(key, defines);
		}
		defines.add(currFile);
	}

	/**
	 * Alternate names are registered as defines, so getFilesForDefinedName finds a file by them,
	 * but aliases are not. Calling this twice appends every define entry a second time.
	 */
	public void accumulateSymbols() {
		_logger.debug("Caching symbol declarations");
		for (SourceFile sf: getSourceFiles()) {
			if(_logger.isDebugEnabled()) {
				_logger.info("accumulating symbols for file {}", sf.getCanonicalPath());
			} 
			SourceFileSymbols symbols = sf.getSymbols();
			for (MetaClassDefinition def: symbols.getClasses()) {
				_classes.put(def.className, def);
				addDefine(def.className, sf);
				for (String alt : def.getAlternateClassNames()) {
					_logger.trace("adding alternate => {} : {}", alt, def.className);
					
					_alternates.put(alt, def.className);
					
					addDefine(alt, sf);
				}
				for (String als : def.getAllAliases()) {
					_logger.trace("adding alias => {} : {}", als, def.className);
					
					_aliases.put(als, def.className);
				}
			}
			for (String define: symbols.getExplicitDefines()) {
				addDefine(define, sf);
			}
		}		
	}

	public void linkClassGraph() {
		_logger.debug("Linking class inheritance graph");
		for (MetaClassDefinition cls: _classes.values()) {
			if (_logger.isTraceEnabled()) {
				_logger.trace("processing graph for class : {}", cls.className);
			}
			if (cls.extendName != null) {
				// The base name goes through alias and alternate resolution first, so a base
				// written as an alternate name still finds its class.
				String baseName = resolveClassName(cls.extendName);
				MetaClassDefinition base = getClassForName(baseName);
				if(base==null) {
					// A base that is not a known class but is in the definition map, for instance
					// from an explicit define, is accepted and leaves baseClass unset; only a name
					// unknown to both throws.
					if(!getDefinitionMap().containsKey(resolveClassName(baseName))) {
						_logger.error("Failed to resolve dependency {} for file {}", baseName, cls.className);
						throw new ExNotFound("Unknown definition for dependency : {0}", baseName).raise();
					}
					
				} else {
					cls.baseClass = base;
				}
			} else {
				
				SourceFile sourceFile = cls.getSourceFile();
				SourceFileSymbols symbols = sourceFile.getSymbols();
				Map<String, Boolean> tags = symbols.getTags();
				String[] tagsForClasses = StringUtil.split(_scope.getTagsForClassDefs());
				// For a class with no base, each configured class-definition tag missing from a
				// non-core file adds an "@tag" reference, which getFilesForDefinedName resolves to
				// every scope file carrying that tag. This runs per class, so a file with two such
				// classes gets the reference twice.
				for (String tag : tagsForClasses) {
					if (tags != null && 
							!tags.containsKey(tag) && 
							!sourceFile.isCoreFile()) {
							symbols.addReference(new Reference("@" + tag, 
																											ReferenceType.ClassDefinition, 
																											sourceFile));
					} 
				}
				
			}
			//re-set the mixin class references
			cls.mixedInClasses.clear();
			// The mixin list is cleared before being rebuilt, so linking again does not duplicate
			// entries; any unknown mixin stops linking with ExNotFound.
			for (String mixin: cls.getMixins()) {
				MetaClassDefinition mix = getClassForName(mixin);
				if (mix==null) {
					throw new ExNotFound("Failed to find mixin class: {0}", mixin).raise();
				}
				cls.mixedInClasses.add(mix);
			}
		}
	}

	public void detectReferences() {
		_logger.debug("Collecting references");
		// One visitor serves all files; setCurrentFile must come before each visit. Comments are
		// visited before the tree, and the first failing file stops the loop with an ExParse
		// naming its path.
		ReferenceVisitor vis = new ReferenceVisitor();
		vis.setContext(this);
		for (SourceFile sf : getSourceFiles()) {
			try {
				vis.setCurrentFile(sf);
				AstRoot root = sf.getAstRoot();
				root.visitComments(vis);
				root.visit(vis);
				
			} catch (Exception e) {
				throw new ExParse(e, "Failed processing references for {0}", sf.getCanonicalPath()).raise();
			}
		}
	}


	public void processSymbols() {
		_logger.debug("Analyzing all symbol declarations");
		
		accumulateSymbols();
		
		//now we can link the class inheritance graph
		linkClassGraph();
		
		// Detect item references...
		detectReferences();
		
		processExternalReferences();
		
		//Now we can resolve "requires" deps via the class inheritance graph and subsequently resolve "uses" deps
		resolveDependencies();
		
	}

	public final void processExternalReferences() {

		ClassPathScope scope = getScope();
		
		Collection<ClassPathScope.ExternalReferenceSpec> refs = scope.getExternalReferences();
		if(_logger.isDebugEnabled()) {
			_logger.debug("adding external references for scope {}", scope.getIdentifier());
		}
		for (ClassPathScope.ExternalReferenceSpec ref: refs) {
			List<SourceFile> files = new ArrayList<SourceFile>();
			if (ref.isFile) {
				SourceFile sf = scope.lookupSourceFile(ref.getFile());
				if(sf!=null) {
					files.add(sf);
				}
			} else {
				files.addAll(getFilesForDefinedName(ref.srcName));
			}
			
			
			if (files.isEmpty()) {
				_logger.warn("unable to locate files for external reference : {}", ref.srcName);
				_logger.warn("scope is {}" , getScope().getIdentifier());
			} else {
				for (SourceFile sf: files) {
					if(_logger.isDebugEnabled()) {
						_logger.debug("adding reference : {} => {}" , sf.getCanonicalPath(), ref.refName);
						
					}
					ReferenceType type = ref.uses ? ReferenceType.ExternalUses
																				: ReferenceType.ExternalRequirement;
					// The trim is written back into the spec itself, so the spec keeps the trimmed
					// name after this call.
					ref.refName = ref.refName.trim();
					Reference r = new Reference(ref.refName, type, sf);
					if (ref.refName.endsWith(".js")) {
						r.setIsFileReference(true);
					}
					r.setAllowNoMatchingFiles(ref.allowNoMatchingFiles);
					r.setExternal(true);
					sf.getSymbols().addReference(r);
				}
			}
		}
	}

	public Map<String,MetaClassDefinition> getAllClasses() {
		if (_allClasses == null) {
			_allClasses = new HashMap<String, MetaClassDefinition>();
			for (SymbolCache parent: getParentSymbolCaches()) {
				_allClasses.putAll(parent.getAllClasses());
			}
			_allClasses.putAll(_classes);
		}
		return _allClasses;
	}

	/**
	 * Unlike the resolve map, this is rebuilt on every call, so it always reflects current parent
	 * and local alternates.
	 */
	public Map<String,String> getAlternateClassNames() {
		Map<String,String> altMap = new HashMap<String, String>();
		for (SymbolCache parent: getParentSymbolCaches()) {
			altMap.putAll(parent.getAlternateClassNames());
		}
		altMap.putAll(_alternates);
		
		return altMap;
	}


	public Map<String,String> getAliases() {
		Map<String,String> alsMap = new HashMap<String, String>();
		for (SymbolCache parent: getParentSymbolCaches()) {
			alsMap.putAll(parent.getAliases());
		}
		alsMap.putAll(_aliases);
		
		return alsMap;
	}

	private Map<String, String> getResolveMap() {
		if(_nameResolveMap == null) {
			_nameResolveMap = new HashMap<String, String>();
			for(SymbolCache parent: getParentSymbolCaches()) {
				_nameResolveMap.putAll(parent.getResolveMap());
			}
			// Alternates are put after aliases, so a name that is both maps to the alternate's
			// class.
			_nameResolveMap.putAll(_aliases);
			_nameResolveMap.putAll(_alternates);
		}
		
		return _nameResolveMap;
	}

	/**
	 * Resolution is one lookup step with no chaining; a name with no mapping comes back unchanged.
	 * For example, if alias "a" maps to "X", then "a" gives "X" and "Z" gives "Z".
	 */
	public String resolveClassName(String name) {
		Map<String, String> map = getResolveMap();
		if(map.containsKey(name)) {
			return map.get(name);
		}
		
		return name;
	}
	
	public MetaClassDefinition getClassForName(String clsName) {
		return getAllClasses().get(resolveClassName(clsName));
	}

	/**
	 * Both the override target and the mixin name are resolved, so an override written against an
	 * alias or alternate still matches; classes from parent caches are scanned too.
	 */
	public List<MetaClassDefinition> getOverridesForMixin(String mixin) {
		List<MetaClassDefinition> overrides = new ArrayList<MetaClassDefinition>();
		String resolvedMixinName = resolveClassName(mixin);
		
		for (MetaClassDefinition def: getAllClasses().values()) {
			if(!StringUtil.isNullOrEmpty(def.overrideName)) {
				String overrideName = resolveClassName(def.overrideName);
				if(resolvedMixinName.equals(overrideName)) {
					overrides.add(def);
				}
			}
		}
		
		return overrides;
	}
	
	public List<SourceFile> getFilesForDefinedName(String name) {
		boolean fullGlob = false;

		if ("*".equals(name)) {
			fullGlob = true;
			name = "Ext.*";
		}
		List<SourceFile> files = new ArrayList<SourceFile>();
		
		//first, find our source file...
		name = resolveClassName(name);
		MetaClassDefinition cls =  getClassForName(name);
		Map<String, List<SourceFile>> fileMap = getDefinitionMap();
		
		if (cls != null) {
			SourceFile clsFile = cls.getSourceFile();
			files.add(clsFile);
		} else if (fileMap.containsKey(name)) {
			files.addAll(fileMap.get(name));
		} else if (name.endsWith(".*")) {
			String prefix = name.replace(".*", "");
			for (String k: fileMap.keySet()) {
				if (fullGlob && k.startsWith("Ext.ux"))
					continue;					
				if (k.startsWith(prefix)) {
					files.addAll(fileMap.get(k));
				}
			}
		} else if (name.startsWith("@")) {
			String tag = name.substring(1);

				// Tags are searched across all source files of the scope, not only this cache's
				// files.
				for (SourceFile sf: getScope().getAllSourceFiles()) {
					if (sf.getSymbols().getTags().containsKey(tag)) {
						files.add(sf);
					}
				}

		}
		return files;
	}

	/**
	 * Merged defined-name map built on first use. putAll replaces a whole list per key, so a name
	 * defined in both a parent and this cache maps only to this cache's files.
	 */
	private Map<String,List<SourceFile>> _cachedDefinitionMap = null;
	public Map<String,List<SourceFile>> getDefinitionMap() {
		if (_cachedDefinitionMap==null) {
			_cachedDefinitionMap = new HashMap<String, List<SourceFile>>();
			for (SymbolCache parent: getParentSymbolCaches()) {
				_cachedDefinitionMap.putAll(parent.getDefinitionMap());
			}
			_cachedDefinitionMap.putAll(_definesMap);
		}
		return _cachedDefinitionMap;
	}

	/**
	 * Returns a new list, empty when the class is unknown, so callers may change it freely.
	 */
	public List<String> getShallowXTypesForClass(String classname) {
		classname = resolveClassName(classname);
		MetaClassDefinition def = getClassForName(classname);
		List<String> xtypes = new ArrayList<String>();
		if (def!= null) {
			xtypes.addAll(def.getShallowXTypes());
		}
		return xtypes;
	}
	public List<String> getXTypesForClass(String classname) {
		classname = resolveClassName(classname);
		MetaClassDefinition def = getClassForName(classname);
		List<String> xtypes = new ArrayList<String>();
		if (def!= null) {
			xtypes.addAll(def.getAllXTypes());
		}
		return xtypes;
	}
	
	
	/**
	 * The default overloads keep existing dependencies; only an explicit true clears them first.
	 */
	public void resolveDependencies() {
		resolveDependencies(false);
	}
	public void resolveDependencies(boolean clearDeps) {
		resolveDependencies(clearDeps, getScope());
	}
	public void resolveDependencies(boolean clearDeps, ClassPathScope scope) {

		_logger.debug("Resolving dependencies");
		
		for (SourceFile sf: getSourceFiles()) {
			sf.getSymbols().resolveDependencies(clearDeps,scope);
		}
	}

	public boolean isNameDefined(String name) {
		if(name != null) {
			name = name.trim();
		}
		Map<String, List<SourceFile>> definitionMap = getDefinitionMap();
		return definitionMap.containsKey(name);
	}

}
