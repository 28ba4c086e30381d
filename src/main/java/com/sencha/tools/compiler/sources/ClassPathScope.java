/*
 * Groups class path entries (source directories) into a scope that links to parent and child
 * scopes. Lookups, listings, enabling and tag merging go through the parents first and then this
 * scope's own entries. Ignore patterns and load-time tags set on the scope are pushed into
 * existing entries and recorded so that later entries get them as well. The symbol cache, the
 * sorted source list, the identifier and the merged tag strings are built lazily and cached in
 * fields. invalidate clears these caches and cascades to child scopes, so any change to parents or
 * contents must go through it before the next read.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.command.compile.SourceFileList;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.NamedObject;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ClassPathScope extends NamedObject  {

  private static final Logger _logger = SenchaLogManager.getLogger();

  /**
   * Kept in step with _pathEntryMap. The list holds insertion order, which sets lookup order and
   * which entry counts as last; the map is keyed by canonical path for existence checks.
   */
  private List<ClassPathEntry> _pathEntries = new ArrayList<>();
  private Map<String, ClassPathEntry> _pathEntryMap = new HashMap<>();
  private List<ExternalReferenceSpec> _externalReferences = new ArrayList<>();
  private Set<String> _ignores = new HashSet<>();
  /**
   * Parents and children are kept symmetric by addChildScope and addParentScope, so each link
   * appears on both sides.
   */
  private List<ClassPathScope> _parents = new ArrayList<>();
  private List<ClassPathScope> _children = new ArrayList<>();
  private String _basePath = null;
  /**
   * Lazily built by getScopeSymbols and reset to null by invalidateSymbols, together with
   * _sortedSources.
   */
  private SymbolCache _scopeSymbols;
  private SourceFileList _sortedSources = null;
  private Preprocessor _preprocessor;
  /**
   * Tags applied to every existing entry and replayed onto each entry added later by
   * addPathEntries.
   */
  private Set<String> _tagsToApply = new HashSet<>();
  private String _identifier;
  private CompilerContext _context;
  /**
   * These hold only this scope's own tag strings; the _all fields below cache the comma-joined
   * result that includes the parents' tags.
   */
  private String _tagsForClassDefs = null;
  private String _allTagsForClassDefs = null;
  private String _tagsForCoreFiles = null;
  private String _allTagsForCoreFiles = null;

  public ClassPathScope() {
    super(null);
  }
  
  public void setCompilerContext(CompilerContext ctx) {
    _context = ctx;
  }
  
  public CompilerContext getCompilerContext() {
    return _context;
  }

  public void setBasePath(String path) {
    _basePath = path;
  }

  public String getBasePath() {
    return _basePath;
  }

  /**
   * Affects current entries at once and is stored so later entries get the same tags. It does not
   * invalidate the scope.
   */
  public ClassPathScope addTagDuringLoad(String... tags) {
    for (ClassPathEntry entry : _pathEntries) {
      entry.addTags(tags);
    }
    Collections.addAll(_tagsToApply, tags);
    return this;
  }

  public void setPreprocessor(Preprocessor preprocessor) {
    // An identity comparison: setting the same instance again does nothing. A different instance
    // invalidates with clearSources true.
    if (_preprocessor != preprocessor) {
      _logger.debug("setting new preprocessor on class path scope");
      _preprocessor = preprocessor;
      invalidate(true);
    }
  }

  public Preprocessor getPreprocessor() {
    return _preprocessor;
  }

  public List<String> getPaths() {
    return CollectionUtil.wrap(_pathEntries).transform(new CollectionUtil.Func<ClassPathEntry, String>() {
      public String map(ClassPathEntry entry) {
        return entry.getPath();
      }
    });
  }

  public void addPaths(final String... paths) {
    if (paths == null) {
      return;
    }

    addPathEntries(CollectionUtil.wrap(paths).transform(new CollectionUtil.Func<String, PathEntrySpec>() {
      public PathEntrySpec map(String path) {
        PathEntrySpec spec = new PathEntrySpec();
        spec.path = path;
        return spec;
      }
    }));
  }

  public void addPathEntries(PathEntrySpec... entries) {
    addPathEntries(CollectionUtil.wrap(entries));
  }
 
  /**
   * Each spec path is canonicalized and skipped if this scope or a direct parent already has it.
   * Two specs that canonicalize to the same path therefore give one entry. The scope is
   * invalidated once, and only when at least one entry was added.
   */
  public void addPathEntries(Collection<PathEntrySpec> entries) {
    if (entries == null) {
      return;
    }

    boolean changed = false;
    for (PathEntrySpec entry : entries) {
      // normalize path
      String path = PathUtil.getCanonicalPath(entry.path);

      if (!pathEntryExists(path)) {
        ClassPathEntry cpe = new ClassPathEntry(this, path, _basePath);
        _pathEntries.add(cpe);
        _pathEntryMap.put(path, cpe);
        // A new entry gets every ignore and load-time tag gathered so far, plus its own spec tags
        // and ignores.
        cpe.addIgnores(_ignores);
        cpe.addIgnores(entry.ignores);
        cpe.addTags(_tagsToApply);
        cpe.addTags(entry.tags);
        // Invalidated after ignores and tags are set, so the entry's next scan sees them.
        cpe.invalidate();
        changed = true;
      }
    }

    if (changed) {
      invalidate();
    }
  }

  public List<ClassPathEntry> getPathEntries() {
    return _pathEntries;
  }

  public ClassPathEntry getPathEntry(String path) {
    path = PathUtil.getCanonicalPath(path);
    return _pathEntryMap.get(path);
  }

  /**
   * Only direct parents are checked, through hasPathEntry rather than a recursive call, so an
   * entry held by a grandparent is not found here.
   */
  public boolean pathEntryExists(String path) {
    path = PathUtil.getCanonicalPath(path);
    for (ClassPathScope parent : getParentScopes()) {
      if (parent.hasPathEntry(path)) {
        return true;
      }
    }

    return hasPathEntry(path);
  }

  public boolean hasPathEntry(String path) {
    path = PathUtil.getCanonicalPath(path);
    return _pathEntryMap.containsKey(path);
  }

  public void addIgnores(String... ignores) {
    addIgnores(true, ignores);
  }

  /**
   * Adds ignore patterns to this scope and its path entries.
   * @param invalidate if true, the scope is invalidated (clearing sources) when the ignores change
   * @param ignores ignore patterns added to the classpath scope
   */
  public void addIgnores(boolean invalidate, String... ignores) {
    // Patterns are normalized before comparing, so the same pattern written with different
    // separators counts once. Empty patterns and repeats are dropped, and nothing is pushed or
    // invalidated unless the set grew.
    if (ignores == null) {
      return;
    }

    boolean changed = false;
    for (String ignore : ignores) {
      ignore = PathUtil.normalizePathCharacters(ignore);
      if (!StringUtil.isNullOrEmpty(ignore) && !_ignores.contains(ignore)) {
        _ignores.add(ignore);
        changed = true;
      }
    }

    if (changed) {
      for (ClassPathEntry entry : _pathEntries) {
        // The whole accumulated set is passed, not just the new patterns.
        entry.addIgnores(_ignores);
        entry.addTags(_tagsToApply);
      }

      if (invalidate) {
        invalidate(true);
      }
    }
  }

  public Collection<String> getIgnores() {
    return _ignores;
  }

  /**
   * Mutual recursion with addParentScope ends through the contains checks. For example,
   * a.addChildScope(b) adds b, and b.addParentScope(a) adds a and calls a.addChildScope(b), which
   * finds b already present and stops. b is then invalidated.
   */
  public void addChildScope(ClassPathScope... children) {
    for (ClassPathScope child : children) {
      if (!_children.contains(child)) {
        _children.add(child);
        child.addParentScope(this);
      }
    }
  }

  void addParentScope(ClassPathScope parent) {
    if (parent != null && !_parents.contains(parent)) {
      _parents.add(parent);
      parent.addChildScope(this);
      invalidate();
    }
  }

  public List<ClassPathScope> getParentScopes() {
    return CollectionUtil.notNull(_parents);
  }

  /**
   * The first parent is treated as the primary one; getRootClassPathScope follows only this chain.
   */
  public ClassPathScope getParentScope() {
    if (_parents.size() > 0) {
      return _parents.get(0);
    }
    return null;
  }

  /**
   * Replaces the whole parent list. A null argument leaves the scope with no parents and no
   * invalidation.
   */
  public ClassPathScope setParentScope(ClassPathScope scope) {
    _parents.clear();
    addParentScope(scope);
    return this;
  }

  /**
   * Walks first-parent links to the top and makes newRoot that scope's only parent.
   */
  public void addRootClassPathScope(ClassPathScope newRoot) {
    getRootClassPathScope().setParentScope(newRoot);
  }

  public ClassPathScope getRootClassPathScope() {
    ClassPathScope parent = this;
    while (parent.getParentScope() != null) {
      parent = parent.getParentScope();
    }

    return parent;
  }

  public void invalidate() {
    invalidate(false);
  }

  /**
   * Child caches are cleared before the source files are touched. Source files are invalidated
   * only for entries that are already initialized, so a pending scan is not forced.
   */
  public void invalidate(boolean clearSources) {
    _logger.debug("Invalidating scope : {}", getIdentifier());
    invalidateSymbols();
    for (ClassPathScope child : _children) {
      child.invalidate(clearSources);
    }

    for (ClassPathEntry entry : _pathEntries) {
      if (entry.initialized()) {
        for (SourceFile sf : entry.getSourceFiles()) {
          sf.invalidate(clearSources);
        }
      }
    }
  }

  /**
   * Clearing _identifier forces getIdentifier to rebuild it from the current paths.
   */
  public void invalidateSymbols() {
    _sortedSources = null;
    _identifier = null;
    _scopeSymbols = null;

    _allTagsForClassDefs = null;
    _allTagsForCoreFiles = null;

    for (ClassPathScope child : _children) {
      child.invalidateSymbols();
    }
  }

  public void invalidateClassPathEntries() {
    for (ClassPathEntry entry : _pathEntries) {
      entry.invalidate();
    }
  }
  
  /**
   * Ancestors are searched first, recursively, so a file reachable from both resolves to the
   * ancestor's SourceFile. The entries are matched by absolute path, not canonical path.
   */
  public SourceFile lookupSourceFile(File file) {
    for (ClassPathScope parent : getParentScopes()) {
      SourceFile sf = parent.lookupSourceFile(file);
      if (sf != null) {
        return sf;
      }
    }

    // Parents come first, then the entries of this scope
    for (ClassPathEntry entry : _pathEntries) {
      String path = file.getAbsolutePath();
      if (entry.hasSourceFile(path)) {
        return entry.getSourceFile(path);
      }
    }

    return null;
  }

  public SourceFile getSourceFile(String path) {
    return getSourceFile(new File(path));
  }

  public SourceFile getSourceFile(File file) {
    return getSourceFile(file, false);
  }

  /**
   * An unknown file is created in the last path entry, so at least one entry must exist: with
   * none, the index is -1 and get throws. The file is looked up by absolute path but created under
   * its canonical path.
   */
  public SourceFile getSourceFile(File file, boolean triggerInvalidate) {
    SourceFile sf = lookupSourceFile(file);

    String path = PathUtil.getCanonicalPath(file);
    if (sf == null) {
      // not known yet: create it in the last path entry
      sf = _pathEntries.get(_pathEntries.size() - 1).getSourceFile(path, true);
      if(triggerInvalidate){
        invalidate();
      }
    }

    return sf;
  }

  public SourceFileList loadParentSourceFiles() {
    SourceFileList list = new SourceFileList();
    for (ClassPathScope parent : getParentScopes()) {
      list.addAll(parent.loadAllSourceFiles());
    }
    return list;
  }

  /**
   * Ancestor files come first, in parent order, followed by files read directly from this scope's
   * entries, without building symbols.
   */
  public SourceFileList loadAllSourceFiles() {
    SourceFileList list = loadParentSourceFiles();
    list.addAll(getSourceFiles());
    return list;
  }

  /**
   * Returns sourcefiles defined in ClassPathEntries managed by this scope,
   * excluding scripts defined in parent scopes
   */
  public SourceFileList getSourceFiles() {
    SourceFileList list = new SourceFileList();
    for (ClassPathEntry entry : _pathEntries) {
      list.addAll(entry.getSourceFiles());
    }

    return list;
  }

  /**
   * Unlike loadAllSourceFiles, this takes the own-scope files from the symbol cache, so it builds
   * that cache (and those of the parents) if needed.
   */
  public SourceFileList getAllSourceFiles() {
    SourceFileList list = new SourceFileList();
    for (ClassPathScope parent : getParentScopes()) {
      list.addAll(parent.getAllSourceFiles());
    }

    list.addAll(getSourceFilesInScope());

    return list;
  }

  private Collection<SourceFile> getSourceFilesInScope() {
    return getScopeSymbols().getSourceFiles();
  }

  /**
   * Parent caches are built first, recursively, and cast to SymbolCache. The new cache covers only
   * this scope's entry files but is given the parent caches for resolution. processSymbols runs
   * once per build.
   */
  public ClassPathScopeSymbols getScopeSymbols() {
    // TODO : need an automatic way to invalidate class cache
    // if dependencies change

    if (_scopeSymbols == null) {
      _logger.debug("Initializing scope : {}", getIdentifier());

      List<SymbolCache> parents = new ArrayList<SymbolCache>();
      for (ClassPathScope parent : getParentScopes()) {
        SymbolCache cache = (SymbolCache)parent.getScopeSymbols();
        if (cache != null) {
          parents.add(cache);
        }
      }

      _scopeSymbols = new SymbolCache(getSourceFiles(), this, parents);
      _scopeSymbols.processSymbols();
    }

    return _scopeSymbols;
  }

  /**
   * Returns every non-directory file under an entry path that no entry lists as a script, merged
   * with the ancestors' results.
   */
  public Set<File> listIgnoredFiles() {
    Set<File> included = new HashSet<File>();
    Set<File> all = new HashSet<File>();
    Set<File> excluded = new HashSet<File>();

    for (ClassPathScope parent : getParentScopes()) {
      excluded.addAll(parent.listIgnoredFiles());
    }

    for (ClassPathEntry entry : _pathEntries) {
      String path = entry.getPath();
      _logger.debug("scanning {}", path);
      included.addAll(entry.getScripts());
      all.addAll(FileUtil.getAllFiles(path, Filter.getFileNameFilter(Filter
          .getPassThroughFilter())));
    }

    for (File f : all) {
      if (!(f.isDirectory() || included.contains(f))) {
        excluded.add(f);
      }
    }
    return excluded;
  }

  /**
   * Parents' enabled files, gathered recursively, are followed by this scope's symbol-cache files,
   * and the whole list is filtered on the enabled flag.
   */
  public Collection<SourceFile> getEnabledSourceFiles() {

    return CollectionUtil.wrap(getParentScopes())
        .transform(new CollectionUtil.Transformer<ClassPathScope, SourceFile>() {
          public void transform(ClassPathScope item, List<SourceFile> output) {
            output.addAll(item.getEnabledSourceFiles());
          }
        }).append(getSourceFilesInScope())
        .filter(new CollectionUtil.Filter<SourceFile>() {
          public boolean test(SourceFile input) {
            return input.getEnabled();
          }
        });
  }

  /**
   * Each scope toggles only files it owns. Recursing through parents lets every ancestor handle
   * its own members, while files owned by scopes outside that chain are left alone.
   */
  public void include(Set<SourceFile> fileSet) {
    for (ClassPathScope parent : getParentScopes()) {
      parent.include(fileSet);
    }

    for (SourceFile sf : fileSet) {
      if (sf.getScope() == this) {
        sf.setEnabled(true);
      }
    }
  }

  public void exclude(Set<SourceFile> fileSet) {
    for (ClassPathScope parent : getParentScopes()) {
      parent.exclude(fileSet);
    }

    for (SourceFile sf : fileSet) {
      if (sf.getScope() == this) {
        sf.setEnabled(false);
      }
    }
  }

  public List<String> getAllFileNames() {
    return CollectionUtil.wrap(getAllSourceFiles()).transform(new CollectionUtil.Func<SourceFile, String>() {
      public String map(SourceFile sourceFile) {
        return sourceFile.getCanonicalPath();
      }
    });
  }

  public List<SourceFile> getSourceFilesByName(String... names) {

    return CollectionUtil.wrap(names).transform(new CollectionUtil.Func<String, SourceFile>() {
      public SourceFile map(String name) {
        return lookupSourceFile(new File(name));
      }
    }).notNull();
  }

  public List<SourceFile> getSourcesFilesByName(Collection<String> names) {
    return getSourceFilesByName(names.toArray(new String[names.size()]));
  }

  /**
   * Only this scope's symbol-cache files are tested, never the parents'.
   */
  public List<SourceFile> filter(Filter<SourceFile> filters) {
    List<SourceFile> filtered = new ArrayList<SourceFile>();

    for (SourceFile sf : getSourceFilesInScope()) {
      if (filters.isIncluded(sf)) {
        filtered.add(sf);
      }
    }
    return filtered;
  }

  public ClassPathScope include(Filter<SourceFile> filters) {
    return enable(filters, true);
  }

  public ClassPathScope exclude(Filter<SourceFile> filters) {
    return enable(filters, false);
  }

  public ClassPathScope enable(Filter<SourceFile> filters, boolean enable) {
    for (ClassPathScope parent : getParentScopes()) {
      parent.enable(filters, enable);
    }

    for (SourceFile sf : filter(filters)) {
      if (sf.getScope() == this) {
        sf.setEnabled(enable);
      }
    }

    return this;
  }

  public ClassPathScope exclude(Collection<SourceFile> sourceFiles) {
    return enable(sourceFiles, false);
  }

  public ClassPathScope include(Collection<SourceFile> sourceFiles) {
    return enable(sourceFiles, true);
  }

  protected ClassPathScope enable(Collection<SourceFile> sourceFiles, boolean enable) {
    if (sourceFiles == null) {
      return this;
    }

    for (ClassPathScope parent : getParentScopes()) {
      parent.enable(sourceFiles, enable);
    }

    for (SourceFile sf : sourceFiles) {
      if (sf.getScope() == this) {
        sf.setEnabled(enable);
      }
    }
    return this;
  }

  /**
   * Unlike include/exclude with a set, there is no ownership check: every file in this scope's
   * cache is disabled, after the parents have done the same.
   */
  public ClassPathScope excludeAll() {
    for (ClassPathScope parent : getParentScopes()) {
      parent.excludeAll();
    }

    for (SourceFile sf : getSourceFilesInScope()) {
      sf.setEnabled(false);
    }

    return this;
  }

  public ClassPathScope includeAll() {
    for (ClassPathScope parent : getParentScopes()) {
      parent.includeAll();
    }

    for (SourceFile sf : getSourceFilesInScope()) {
      sf.setEnabled(true);
    }

    return this;
  }

  /**
   * Parents are processed before this scope. The enabler is bound to this scope while it walks
   * dependencies from each matching file.
   */
  public ClassPathScope enableTransitiveDependencies(Filter<SourceFile> filters) {
    _logger.debug("Enabling transitive dependencies");

    TransitiveEnabler te = new TransitiveEnabler(this);

    for (ClassPathScope parent : getParentScopes()) {
      parent.enableTransitiveDependencies(filters);
    }

    for (SourceFile sf : getSourceFilesInScope()) {
      if (filters.isIncluded(sf)) {
        if (_logger.isTraceEnabled()) {
          _logger.trace("checking file {}", sf.getCanonicalPath());
        }
        te.enableTransitiveDependencies(sf);
      } else {
        if (_logger.isTraceEnabled()) {
          _logger.trace("file {} did not match filter", sf);
        }
      }
    }

    return this;
  }

  public List<String> getRelativeSourceFilePaths() {
    return getRelativeSourceFilePaths(getEnabledSourceFiles());
  }

  public List<String> getRelativeSourceFilePaths(Collection<SourceFile> sourceFiles) {
    return CollectionUtil.transform(sourceFiles, new CollectionUtil.Func<SourceFile, String>() {
      public String map(SourceFile sourceFile) {
        return sourceFile.getRelativePathFromClassPathEntry();
      }
    });
  }

  /**
   * The entry paths are joined with " | ", so entries /a and /b give "/a | /b". Because an empty
   * result counts as unset, a scope with no entries rebuilds it on every call.
   */
  public String getIdentifier() {
    if (StringUtil.isNullOrEmpty(_identifier)) {
      _identifier = StringUtil.join(getPaths(), " | ");
    }
    return _identifier;
  }

  /**
   * Sorts all files, ancestors included, and caches the result until invalidateSymbols or
   * invalidateSort clears it.
   */
  public SourceFileList topoSort() {
    if (_sortedSources == null) {
      _logger.debug("sorting classpath scope {}", getIdentifier());
      _sortedSources = new SourceFileList(new SourceFileDependencySorter().sortByDependencies(
          getAllSourceFiles(), this, false));
      _logger.debug("classpath scope {} sorted", getIdentifier());
    }

    return _sortedSources;
  }

  public void invalidateSort() {
    _sortedSources = null;
  }

  public ClassPathScope reProcessReferences() {
    return reProcessReferences(this);
  }

  /**
   * Forces dependency resolution here and in every descendant, always passing the scope the call
   * started from.
   */
  public ClassPathScope reProcessReferences(ClassPathScope scope) {
    _logger.debug("reprocessing references for classpath scope {}", getIdentifier());

    getScopeSymbols().resolveDependencies(true, scope);

    for (ClassPathScope child : _children) {
      child.reProcessReferences(scope);
    }

    return this;
  }

  public void setTagsForClassDefs(String tags) {
    _tagsForClassDefs = tags;
    invalidateTags();
  }

  /**
   * The parents' merged strings come first, then this scope's string; null or empty parts are
   * dropped and the rest are joined with commas. For example, a parent "a,b" with own "c" gives
   * "a,b,c", and own null gives "a,b".
   */
  public String getTagsForClassDefs() {
    if (_allTagsForClassDefs == null) {
      List<String> tags = new ArrayList<String>();

      for (ClassPathScope parent : getParentScopes()) {
        tags.add(parent.getTagsForClassDefs());
      }

      tags.add(_tagsForClassDefs);

      _allTagsForClassDefs = CollectionUtil.wrap(tags).notNullOrEmpty().join(",");
    }

    return _allTagsForClassDefs;
  }

  public void setTagsForCoreFiles(String tags) {
    _tagsForCoreFiles = tags;
    invalidateTags();
  }

  public String getTagsForCoreFiles() {
    if (_allTagsForCoreFiles == null) {
      List<String> tags = new ArrayList<String>();

      for (ClassPathScope parent : getParentScopes()) {
        tags.add(parent.getTagsForCoreFiles());
      }

      tags.add(_tagsForCoreFiles);

      _allTagsForCoreFiles = CollectionUtil.wrap(tags).notNullOrEmpty().join(",");
    }

    return _allTagsForCoreFiles;
  }

  /**
   * Recurses into children because their merged strings embed this scope's tags.
   */
  public void invalidateTags() {
    _allTagsForClassDefs = null;
    _allTagsForCoreFiles = null;

    for (ClassPathScope child : _children) {
      child.invalidateTags();
    }
  }

  public void addExternalReference(ExternalReferenceSpec... refs) {
    Collections.addAll(_externalReferences, refs);
    invalidate();
  }

  public Collection<ExternalReferenceSpec> getExternalReferences() {
    return _externalReferences;
  }

  /**
   * Takes only the direct parents' own references, not the grandparents', and adds this scope's
   * references after them.
   */
  public Collection<ExternalReferenceSpec> getAllExternalReferences() {

    List<ExternalReferenceSpec> refs = new ArrayList<ExternalReferenceSpec>();

    for (ClassPathScope parent : getParentScopes()) {
      refs.addAll(parent.getExternalReferences());
    }

    refs.addAll(getExternalReferences());

    return refs;
  }

  public Map<String, MetaClassDefinition> getAllClasses() {
    // consider changing this to reflect just the classes defined in this scope?
    return getScopeSymbols().getAllClasses();
  }

  public Map<String, String> getAlternateClassNames() {
    return getScopeSymbols().getAlternateClassNames();
  }

  /**
   * The path is canonicalized when added. Its tags and ignores go only to that one entry, on top
   * of the scope-wide ones.
   */
  public static class PathEntrySpec {
    public String path;
    public List<String> tags = new ArrayList<String>();
    public List<String> ignores = new ArrayList<String>();
  }

  public static class ExternalReferenceSpec {
    public String srcName;
    public String refName;
    public boolean uses = false;
    public boolean isFile = false;
    public boolean allowNoMatchingFiles = false;

    /**
     * A relative srcName resolves against the process working directory, as java.io.File does.
     */
    public File getFile() {
      return new File(srcName);
    }
  }
}
