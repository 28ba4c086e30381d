/*
 * Lazily scans an entry's directory for .js files, excluding files that match any ignore
 * substring, and builds SourceFile objects keyed by canonical path. Before scanning, it
 * initializes every entry that precedes it: all entries of parent scopes, then earlier entries of
 * its own scope. A file already held by a preceding entry is returned from there instead of being
 * duplicated, so each script belongs to the first entry that lists it. Adding a new ignore drops
 * the loaded state so the next access rescans. invalidate only clears the flag, so existing
 * SourceFiles are kept and only newly found files are added.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.RegexFilter;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Represents an entry in a classpath scope: a path to traverse for script files,
 * along with the tags associated with it.
 */
public class ClassPathEntry {

  private static final Logger _logger = SenchaLogManager.getLogger();
  private String _path;
  private String _basePath;
  private ClassPathScope _scope;
  private Set<String> _tags = new HashSet<String>();
  private Set<String> _ignores = new HashSet<String>();
  private File _pathFile;
  private boolean _initialized = false;
  private List<File> _scriptFiles;
  private Map<String, File> _scriptFileMap;
  private List<SourceFile> _sourceFiles;
  private Map<File, SourceFile> _sourceFileMap;

  /**
   * The entry starts with the scope's ignores as they are at construction time.
   */
  public ClassPathEntry(ClassPathScope scope, String path, String basePath, String... tags) {
    _scope = scope;
    _path = path;
    _basePath = basePath;
    Collections.addAll(_tags, tags);
    addIgnores(scope.getIgnores());
  }

  /**
   * Relative paths are resolved against the base path, for example "src" with base "/app" gives
   * "/app/src", and the result is canonicalized on every call.
   */
  public String getPath() {
    String s = _path;
    if (PathUtil.isAbsolute(s)) {
      return PathUtil.getCanonicalPath(s);
    }

    return PathUtil.getCanonicalPath(new File(_basePath, s));
  }

  public File getPathFile() {
    if (_pathFile == null) {
      _pathFile = new File(getPath());
    }
    return _pathFile;
  }

  public void addTags(String... tags) {
    Collections.addAll(_tags, tags);
  }

  public void addTags(Collection<String> tags) {
    _tags.addAll(tags);
  }

  public Collection<String> getTags() {
    return _tags;
  }

  /**
   * Only ignores not already present trigger fullInvalidate; repeated values change nothing.
   */
  public void addIgnores(String... ignores) {
    for (String ignore : ignores) {
      if (_ignores.contains(ignore) == false) {
        if (_logger.isDebugEnabled()) {
          _logger.warn("adding ignore {}", ignore);
        }
        _ignores.add(ignore);
        fullInvalidate();
      }
    }
  }

  public final void addIgnores(Collection<String> ignores) {
    addIgnores(ignores.toArray(new String[ignores.size()]));
  }

  public Collection<String> getIgnores() {
    return _ignores;
  }

  public List<File> getScripts() {
    initialize();
    return _scriptFiles;
  }

  public List<SourceFile> getSourceFiles() {
    initialize();
    return _sourceFiles;
  }

  public boolean initialized() {
    return _initialized;
  }

  public void initialize() {
    if (!_initialized) {
      // Predecessors must be loaded first so loadSourceFile can find files they already own; each
      // of them in turn initializes its own predecessors.
      for (ClassPathEntry entry : getAllEntries()) {
        entry.initialize();
      }

      // The collections are null on first use or after fullInvalidate; after a plain invalidate
      // they are kept and filled further.
      if (_scriptFiles == null) {
        _scriptFiles = new ArrayList<File>();
        _scriptFileMap = new HashMap<String, File>();
        _sourceFiles = new ArrayList<SourceFile>();
        _sourceFileMap = new HashMap<File, SourceFile>();
      }

      _logger.info("Loading classpath entry {}", this.getPath());

      // Files must end in .js and must not match any ignore substring to be loaded.
      Filter<String> ignoreFilter = new SubstringFilter(
              _ignores.toArray(new String[_ignores.size()])).
              normalizePathChars()
              .setInclusive(false);

      Filter<String> filter = new RegexFilter("\\.js$").setInclusive(true).append(ignoreFilter);
      List<File> files = FileUtil.getAllFiles(getPath(), Filter.getFileNameFilter(filter));

      // Sorting by canonical path gives a stable load order, and each file is then replaced by its
      // canonical form.
      files = CollectionUtil.wrap(files).sort_2(new Comparator<File>() {

        @Override
        public int compare(File f1, File f2) {
          String s1 = PathUtil.getCanonicalPath(f1);
          String s2 = PathUtil.getCanonicalPath(f2);
          return s1.compareTo(s2);
        }
      }).transform(new CollectionUtil.Func<File, File>() {

        @Override
        public File map(File i) {
          return PathUtil.getCanonicalFile(i);
        }
      });

      for (File file : files) {
        loadSourceFile(PathUtil.getCanonicalPath(file), true);
      }

      _initialized = true;
    }
  }

  /**
   * Recurses so the ancestors' entries come before the scope's own entries.
   */
  private List<ClassPathEntry> getScopeEntries(ClassPathScope scope) {

    List<ClassPathEntry> entries = new ArrayList<ClassPathEntry>();
    for (ClassPathScope parent : scope.getParentScopes()) {
      entries.addAll(getScopeEntries(parent));
    }
    entries.addAll(scope.getPathEntries());
    return entries;
  }

  /**
   * This method will get a list of all the class path entries in the
   * class path that preceed this one.
   *
   * @return the dependencies in order as defined based on scope and position in the classpath.
   */
  private List<ClassPathEntry> getAllEntries() {
    List<ClassPathEntry> entries = new ArrayList<ClassPathEntry>();

    for (ClassPathScope parent : _scope.getParentScopes()) {
      entries.addAll(getScopeEntries(parent));
    }

    // If this entry is not in its scope's list, indexOf gives -1 and no same-scope entries are
    // added.
    int idx = _scope.getPathEntries().indexOf(this);
    for (int curr = 0; curr < idx; curr++) {
      ClassPathEntry entry = _scope.getPathEntries().get(curr);
      entries.add(entry);
    }
    return entries;
  }

  /**
   * The first preceding entry that holds the path wins.
   */
  private SourceFile checkForSourceFile(String path) {
    for (ClassPathEntry entry : getAllEntries()) {
      if (entry.hasSourceFile(path)) {
        return entry.getSourceFile(path);
      }
    }
    return null;
  }

  private SourceFile createSourceFile(final File file) {
    return new SourceFile(file, this, _scope);
  }

  public SourceFile getSourceFile(String path) {
    return getSourceFile(path, false);
  }

  /**
   * Lookup order is preceding entries, then this entry's maps, then creation when loadIfMissing is
   * true; otherwise it returns null. It relies on the maps existing, which initialize guarantees.
   */
  private SourceFile loadSourceFile(String path, boolean loadIfMissing) {
    path = PathUtil.getCanonicalPath(path);
    SourceFile sf = checkForSourceFile(path);
    if (sf != null) {
      return sf;
    }

    if (_scriptFileMap.containsKey(path)) {
      sf = _sourceFileMap.get(_scriptFileMap.get(path));
    } else if (loadIfMissing) {
      File f = new File(path);
      _scriptFiles.add(f);
      _scriptFileMap.put(path, f);
      sf = createSourceFile(f);
      _sourceFiles.add(sf);
      _sourceFileMap.put(f, sf);
    }

    return sf;
  }

  /**
   * Calling this may initialize this entry and, through it, all preceding entries.
   */
  public boolean hasSourceFile(String path) {
    path = PathUtil.getCanonicalPath(path);
    initialize();
    if (_scriptFileMap != null) {
      return _scriptFileMap.containsKey(path);
    }
    return false;
  }

  public SourceFile getSourceFile(String path, boolean loadIfMissing) {
    initialize();
    return loadSourceFile(path, loadIfMissing);
  }

  public void invalidate() {
    _initialized = false;
  }

  /**
   * Unlike invalidate, this discards all loaded files, but only when the entry was initialized; an
   * uninitialized entry is left as is.
   */
  public void fullInvalidate() {
    if (_initialized) {
      _logger.debug("Config changed, invalidating class path entry {}", this.getPath());
      _scriptFiles = null;
      _scriptFileMap = null;
      _sourceFiles = null;
      _sourceFileMap = null;
      _initialized = false;
    }
  }
}
