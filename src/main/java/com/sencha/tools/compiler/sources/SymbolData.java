/*
 * Holds the symbols of one source file: its classes, explicit defines, tags and references, plus
 * the dependencies built from those references. The constructor adds the tags of the classpath
 * entry and runs a DeclarationVisitor at once, so the data is filled as soon as it is built.
 * resolveDependencies maps each reference to target files, either by path or through the scope's
 * name lookup. It keeps one Dependency per target file, in first-seen order. A reference with no
 * files either fails the build or logs a warning, depending on allowNoMatchingFiles.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerMessage;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ast.AstRoot;
import org.slf4j.Logger;

class SymbolData implements SourceFileSymbols {

	private static final Logger _logger = SenchaLogManager.getLogger();
	
	private SourceFile _file;
	private boolean _isTailFile = false;
	private List<Reference> _references = new ArrayList<Reference>();
	private List<String> _explicitDefines = new ArrayList<String>();
	private Map<String, Boolean> _tags = new HashMap<String, Boolean>();
	private List<MetaClassDefinition> _classes = new ArrayList<MetaClassDefinition>();
	/**
	 * Dependencies keyed by the target's canonical path, for lookup; _orderedDependencies keeps
	 * the same objects in insertion order for listing.
	 */
	private HashMap<String, Dependency> _dependencies = new HashMap<String, Dependency>();
	private List<Dependency> _orderedDependencies = new ArrayList<Dependency>();
	/**
	 * Computed lazily by getOverrideTarget; an empty string caches the answer that no class is an
	 * override.
	 */
	private String _overrideTarget;
	private ClassPathScopeSymbols _scopeSymbols;

	public SymbolData(SourceFile file) {
		_file = file;
		loadFileSymbols();
	}
	
	private void loadTags() {
		for (String tag: getSourceFile().getClassPathEntry().getTags()) {
			_tags.put(tag, true);
		}
	}
	
	/**
	 * The visitor fills this object through setContext; comments are visited before the tree.
	 */
	private void loadFileSymbols() {
		loadTags();
		DeclarationVisitor vis = new DeclarationVisitor();
		vis.setContext(this);
		
		vis.setCurrentFile(_file);
		AstRoot root = _file.getAstRoot();
		root.visitComments(vis);
		root.visit(vis);
		
	}

	public ClassPathScope getScope() {
		return getScopeSymbols().getScope();
	}
	
	public void setTailFile(boolean enable) {
		 _isTailFile=enable;
	}
	
	public boolean isTailFile() {
		return _isTailFile;
	}
	public void setOverrideTarget(String name) {
		_overrideTarget = name;
	}
	
	/**
	 * When several classes declare an override, the last one in class order wins. The result is
	 * cached, and the empty string is cached when there is none, so the scan runs once unless
	 * setOverrideTarget(null) resets it.
	 */
	public String getOverrideTarget() {
		if (_overrideTarget == null) {
			for (MetaClassDefinition def: getClasses()) {
				if (!StringUtil.isNullOrEmpty(def.getOverride())) {
					_overrideTarget = def.getOverride();
				}
			}
			if (_overrideTarget == null)
				_overrideTarget = "";
		}
		
		return _overrideTarget;
	}
	
	/**
	 * Returns null when there is no override target or the scope knows no class by that name.
	 */
	public SourceFile getOverrideTargetFile() {
		if (!StringUtil.isNullOrEmpty(getOverrideTarget())) {
			MetaClassDefinition cls = getScopeSymbols().getClassForName(getOverrideTarget());
			if (cls != null)
				return cls.getSourceFile();
		}
		return null;
	}
	
	public List<MetaClassDefinition> getClasses() {
		return _classes;
	}

	public List<String> getExplicitDefines() {
		return _explicitDefines;
	}

	public Map<String, Boolean> getTags() {
		return _tags;
	}

	public List<Reference> getReferences() {
		return _references;
	}

	public Reference addReference(Reference ref) {
		_references.add(ref);
		return ref;
	}

	public void addReferences(Reference ...refs) {
		Collections.addAll(_references, refs);	
	}

	public SourceFile getSourceFile() {
		return _file;
	}

	public String getSource() {
		return getSourceFile().getRawSource();
	}
	
	public void setSource(String source) {
		getSourceFile().setRawSource(source);
	}
	
	public AstRoot getAst() {
		return getSourceFile().getAstRoot();
	}
	
	public boolean getEnabled() {
		return getSourceFile().getEnabled();
	}
	
	public void setEnabled(boolean enable) {
		getSourceFile().setEnabled(enable);
	}

	/**
	 * Tags are trimmed, and repeated tags collapse into one key.
	 */
	public  SymbolData addTag(String tag) {
		_tags.put(tag.trim(), true);
		return this;
	}
	
	public  SymbolData addTags(String[] tags) {
		for (String tag: tags) { addTag(tag); }
		return this;
	}
	
	public  SymbolData addTags(Collection<String> tags) {
		for (String tag: tags) { addTag(tag); }
		return this;
	}
	
	
	public  SymbolData addExplicitDefine(String defineName) {
		getExplicitDefines().add(defineName);
		return this;
	}
	

	public  SymbolData addClassDefinition(MetaClassDefinition def) {
		_classes.add(def);
		return this;
	}

	public String getFullPath() {
			return getSourceFile().getCanonicalPath();
	}

	public String toString() {
		return getFullPath();
	}

	@Override
	public void resolveDependencies() {
		resolveDependencies(false, getScope());
	}

	/**
	 * Unlike the other overloads, this one always clears existing dependencies before resolving
	 * against the given scope.
	 */
	@Override
	public void resolveDependencies(ClassPathScope scope) {
		resolveDependencies(true, scope);
	}

	@Override
	public void resolveDependencies(boolean clearDeps) {
		resolveDependencies(clearDeps, getScope());
	}
	
	@Override
	public void resolveDependencies(boolean clearDeps, ClassPathScope scope) {

		// Without clearing, a second run adds each reference again to the Dependency objects
		// already present.
		if (clearDeps) {
			_dependencies.clear();
			_orderedDependencies.clear();
		}
		
		for (Reference ref : _references) {
			List<SourceFile> files = new ArrayList<SourceFile>();

			if (ref.isFileReference()) {
				String filename = ref.getReferenceName();
				// A relative file reference is taken relative to the directory of the file that
				// holds the reference.
				if(!PathUtil.isAbsolute(filename)) {
					filename = PathUtil.getAbsolutePath(new File(ref.getSourceFile().getDirectory(), filename));
				}
			
				SourceFile targetSourceFile = scope.getSourceFile(filename);
				if (targetSourceFile != null) {
					files.add(targetSourceFile);
				}
			} else {
				// Names resolve through the symbols of the passed scope, which may differ from
				// this file's own scope.
				ClassPathScopeSymbols symbols = scope.getScopeSymbols();
				String refName = symbols.resolveClassName(ref.getReferenceName());
				files.addAll(symbols.getFilesForDefinedName(refName));
			}

			// An unmatched reference logs a compiler message. If matches are required it then
			// throws ExBuild, leaving the dependencies added so far in place.
			if (files.isEmpty()) {
				if (!ref.allowNoMatchingFiles()) {
					if (ref.isUses()) {
						CompilerMessage.UnmetUsesError.log( ref.getNode(), ref.getReferenceName() );
					} else {
						CompilerMessage.UnmetRequirementError.log( ref.getNode(), ref.getReferenceName() );
					}
					throw new ExBuild("Failed to find any files for " + ref).raise();
				} else {
					if (ref.isUses()) {
						if (ref.isExternal()) {
							CompilerMessage.UnmetExternalUsesWarn.log( ref.getNode(), ref.getReferenceName() );
						} else {
							CompilerMessage.UnmetUsesWarn.log( ref.getNode(), ref.getReferenceName() );
						}
					} else {
						if (ref.isExternal()) {
							CompilerMessage.UnmetExternalRequirementWarn.log( ref.getNode(), ref.getReferenceName() );
						} else {
							CompilerMessage.UnmetRequirementWarn.log( ref.getNode(), ref.getReferenceName() );
						}
					}
				}
			}
			// Several references to the same target share one Dependency, so the first reference
			// decides its position in the ordered list.
			for (SourceFile sf : files) {
				Dependency d = getDependency(sf);
				if(d==null) {
					d = addDependency(new Dependency(_file, sf));
				}
				d.addReference(ref);
			}
	
		}

	}

	public Dependency getDependency(SourceFile sf) {
		return getDependency(sf.getCanonicalPath());
	}

	public Dependency getDependency(String absPath) {
		return _dependencies.get(absPath);
	}

	/**
	 * No existing-entry check here: adding a second Dependency for one path replaces it in the map
	 * but leaves both in the ordered list, so callers check getDependency first.
	 */
	public Dependency addDependency(Dependency d) {
		_dependencies.put(d.getTarget().getCanonicalPath(), d);
		_orderedDependencies.add(d);
		return d;
	}


	public List<Dependency> getRequirements() {
		return getDependencies(Dependency.Type.Requirement);
	}

	public List<Dependency> getUses() {
		return getDependencies(Dependency.Type.Uses);
	}

	public List<Dependency> getDependencies(Dependency.Type type) {
		List<Dependency> deps = new ArrayList<Dependency>();
		for (Dependency d : _orderedDependencies) {
			if (d.getType() == type) {
				deps.add(d);
			}
		}
		return deps;
	}

	/**
	 * Clears classes, references and explicit defines before visiting again. Tags and dependencies
	 * are kept, and references added from outside, such as external ones, are dropped.
	 */
	public void processSymbols() {
		try {
			_classes.clear(); _references.clear(); _explicitDefines.clear();
			DeclarationVisitor vis = new DeclarationVisitor();
			vis.setContext(this);
			vis.setCurrentFile(_file);
			AstRoot root = getAst();
			root.visitComments(vis);
			root.visit(vis);
		} catch (Exception e) {
			throw new ExParse(e, "Failed parsing {0}", getSourceFile().getCanonicalPath()).raise();
		}
	}

	/**
	 * Taken from the file's scope on first use and reused after that.
	 */
	@Override
	public ClassPathScopeSymbols getScopeSymbols() {
		if(_scopeSymbols==null) {
			_scopeSymbols = _file.getScope().getScopeSymbols();
		}
		return _scopeSymbols;
	}

}
