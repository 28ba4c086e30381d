/*
 * Keeps every loaded source file in an insertion-ordered list and in a map keyed by path, and
 * builds lookup indexes from the files' class definitions: classes, aliases, alternate names, and
 * which files define which names. processSources rebuilds those indexes only when the
 * _stateCalculated flag is false, and the clear and enable methods reset that flag so the next
 * query rebuilds them. Whether a file is enabled is stored on each SourceFile: include and exclude
 * set it by filter or by set, and enableTransitiveDependencies walks required and used files,
 * holding back overrides until their target's file is enabled. A jsb Parser is built on demand
 * from the parse options and is dropped whenever the options change.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Maintains a list of the available source user files.
 *
 **/

public class SourceFileCache {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private CompilerContext _context;
    /**
     * True once processSources has built the derived maps below. Only clearCachedState sets it
     * back to false, which makes the next accessor rebuild them.
     */
    private boolean _stateCalculated = false;
    /**
     * Insertion-ordered and holds disabled files too. Adding the same SourceFile twice puts it
     * here twice, while _allFilesByPath keeps one entry per path.
     */
    private List<SourceFile> _sources = new ArrayList<SourceFile>();
    private Map<String, SourceFile> _allFilesByPath = new HashMap<String, SourceFile>();
    private Map<String, MetaClassDefinition> _classes = new HashMap<String, MetaClassDefinition>();
    /**
     * Maps an alternate name to the real class name. Filled by processSources and read by
     * resolveClassName after the alias check.
     */
    private Map<String, String> _alternates = new HashMap<String, String>();
    private Map<String, String> _aliases = new HashMap<String, String>();
    /**
     * Maps each defined name (class, alternate or explicit define) to every file that defines it.
     * Duplicates are kept, so a name defined twice in one file lists that file twice.
     */
    private Map<String, List<SourceFile>> _definesMap = new HashMap<String, List<SourceFile>>();
    /**
     * Inverse of _definesMap, filled in the same addDefine call.
     */
    private Map<SourceFile, List<String>> _definesByFileMap = new HashMap<SourceFile, List<String>>();

    /**
     * Stays false until options are set with setParseOption or a non-empty setParseOptions, so
     * getParser returns null until then.
     */
    private boolean _enableJsbParser = false;

    private Map<String, Object> _jsbParseContext = new HashMap<String, Object>();
    private Parser _jsbParser = null;

    /**
     * Resets only the derived indexes. The source list, the path map and each file's enabled flag
     * are left as they are.
     */
    public void clearCachedState() {
        _stateCalculated = false;

        _classes.clear();
        _aliases.clear();
        _alternates.clear();
        _definesByFileMap.clear();
        _definesMap.clear();
    }

    /**
     * Also resets the per-file state of every cached file, disabled ones included, because it
     * walks the raw list.
     */
    public void clearAllCachedState() {
        clearCachedState();

        for (SourceFile sf : getRawCache()) {
            sf.resetAllState();
        }
    }

    public Parser getParser() {
        if (!_enableJsbParser) {
            _logger.trace("_enableJsbParser was false, returning null...");
            return null;
        }

        // The parser is built once and reused until a parse-option setter sets it back to null.
        if (_jsbParser == null) {
            Parser p = new Parser();
            p.setParams(_jsbParseContext);
            _jsbParser = p;
        }

        return _jsbParser;
    }

    public SourceFileCache setParseOption(String name, Object value) {
        _logger.debug("setting name {} to value {}", name, value);
        _jsbParseContext.put(name, value);
        // Any single option turns the parser on, even a null value. The built parser is discarded
        // so the next getParser applies the new option map.
        _enableJsbParser = true;
        _jsbParser = null;

        return this;

    }

    public SourceFileCache setParseOptions(Map<String, Object> options) {
        _logger.debug("setting parse options");
        // Stores the caller's map by reference, so later setParseOption calls write into that same
        // map, and caches made by filter share it.
        _jsbParseContext = options;

        if (options == null || options.isEmpty()) {
            _enableJsbParser = false;
        }
        else {
            _enableJsbParser = true;
        }

        _jsbParser = null;

        return this;
    }

    public Map<String, Object> getParseOptions() {
        return _jsbParseContext;
    }

    public SourceFileCache(CompilerContext ctx) {
        _context = ctx;
    }

    /**
     * Get the root context
     */
    public CompilerContext getContext() {
        return _context;
    }

    /**
     * Add a single source file to list of source files
     */
    public SourceFileCache addSourceFile(SourceFile sf) {
        // getSourceFile canonicalizes and normalizes its argument before looking it up here, so a
        // file is found by path only if getFullPath yields the same form.
        _allFilesByPath.put(sf.getFullPath(), sf);
        _sources.add(sf);
        // Points the file back at this cache, which replaces any earlier cache reference, as
        // happens when filter copies files into a new cache.
        sf.setSourceFileCache(this);

        return this;
    }

    /**
     * Add a collection of source files to the cache
     */
    public SourceFileCache addSourceFiles(Collection<SourceFile> sources) {
        for (SourceFile sf : sources) {
            addSourceFile(sf);
        }

        return this;
    }

    /**
     * Get a list of the active (enabled) source files
     */
    public List<SourceFile> getSourceFiles() {
        // Returns a new list on each call, in insertion order and with enabled files only.
        List<SourceFile> files = new ArrayList<SourceFile>();

        for (SourceFile sf : _sources) {
            if (sf.getEnabled()) {
                files.add(sf);
            }
        }

        return files;
    }

    public SourceFile getSourceFile(String path) {
        // Both normalization steps are applied, so different spellings of one path reach the same
        // entry.
        path = PathUtil.getCanonicalPath(PathUtil.normalizePath(path));

        if (_allFilesByPath.containsKey(path)) {
            return _allFilesByPath.get(path);
        }

        return null;
    }

    /**
     * Load a single source file into the cache
     */
    public SourceFile loadSourceFile(File file) {
        try {
            if (!file.exists()) {
                throw new ExNotFound("Source file not found: {0}", file.getAbsolutePath());
            }

            // Looks up by canonical path, so loading the same file twice returns the first
            // SourceFile instead of adding a second one.
            String name = file.getCanonicalPath();
            SourceFile lsf = getSourceFile(name);

            if (lsf == null) {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Adding file {} to cache", file.getAbsolutePath());
                }

                lsf = new SourceFile(this);
                lsf.setFile(file);
                addSourceFile(lsf);
            }

            return lsf;
        }
        catch (Exception e) {
            // Any failure, including the ExNotFound raised above for a missing file, is wrapped in
            // a BasicException that names the file.
            throw new BasicException(e,
                "Failed loading source file: {0}", file.getAbsolutePath())
                .raise();
        }
    }

    /**
     * Records the pair in both directions. Nothing is deduplicated, so repeated calls add repeated
     * entries.
     */
    protected void addDefine(String className, SourceFile currFile) {
        List<SourceFile> files;

        if (_definesMap.containsKey(className)) {
            files = _definesMap.get(className);
        }
        else {
            files = new ArrayList<SourceFile>();
            _definesMap.put(className, files);
        }

        files.add(currFile);

        List<String> defines;

        if (_definesByFileMap.containsKey(currFile)) {
            defines = _definesByFileMap.get(currFile);
        }
        else {
            defines = new ArrayList<String>();
            _definesByFileMap.put(currFile, defines);
        }

        defines.add(className);
    }

    /**
     * Process all the elements in the currently loaded source files,
     * category by type, to build up lists of all the aliases, alternates,
     * etc...
     */
    protected void processSources(boolean force) {
        // The maps are cleared first so names from an earlier pass don't linger. The loop covers
        // all of _sources, so disabled files still add their classes and defines.
        if (!_stateCalculated || force) {
            clearCachedState();

            for (SourceFile sf : _sources) {
                for (MetaClassDefinition def : sf.getClasses()) {
                    // When two files define the same className, the later file wins here, but
                    // _definesMap still lists both files under that name.
                    _classes.put(def.className, def);
                    addDefine(def.className, sf);

                    // add alternates to the list of alternates and defines
                    for (String alt : def.getAlternateClassNames()) {
                        _logger.trace("adding alternate => {} : {}", alt, def.className);
                        // Alternates are both resolvable and recorded as defines. Aliases below
                        // are only resolvable and are never added to _definesMap.
                        _alternates.put(alt, def.className);
                        addDefine(alt, sf);
                    }

                    // add aliases to the list of aliases
                    for (String als : def.getAllAliases()) {
                        _logger.trace("adding alias => {} : {}", als, def.className);
                        _aliases.put(als, def.className);
                    }
                }

                for (String define : sf.getExplicitDefines()) {
                    addDefine(define, sf);
                }
            }

            _stateCalculated = true;
        }
    }

    protected void processSources() {
        processSources(false);
    }

    /**
     * Finds all the classes defined in the source files in the cache
     * and returns them of a map indexed by their fully qualified class name
     */
    public Map<String, MetaClassDefinition> getClasses() {
        processSources();

        return _classes;
    }

    /**
     * Get alternates map
     */
    public Map<String, String> getAlternates() {
        processSources();
        return _alternates;
    }

    /**
     * Get aliases map
     */
    public Map<String, String> getAliases() {
        processSources();
        return _aliases;
    }

    /**
     * Resolve an alias or alternate class name to it's real form
     */
    public String resolveClassName(String name) {
        // Aliases are checked before alternates, and resolution takes a single step: if "a" is an
        // alias of "B", the result is "B" without checking whether "B" is itself an alternate.
        processSources();

        if (_aliases.containsKey(name)) {
            return _aliases.get(name);
        }

        if (_alternates.containsKey(name)) {
            return _alternates.get(name);
        }

        return name;
    }

    /**
     * Returns a metaclass definition for the supplied class name
     */
    public MetaClassDefinition getClassForName(String clsName) {
        processSources();
        // Resolving first means an alias or alternate name returns the definition of its real
        // class.
        return _classes.get(resolveClassName(clsName));
    }

    /**
     * Get all the source files that define this name<p>
     * Supports class names, other explicit defines, wildcard prefixes
     * ending in ".*" and tags prefixed with "@".
     */
    public List<SourceFile> getFilesForDefinedName(String name) {
        // The branches are tried in order: a known class gives only its own file, then an exact
        // define, then a ".*" prefix, then an "@" tag. A name that matches none of them yields an
        // empty list.
        processSources();

        boolean fullGlob = false;

        if ("*".equals(name)) {
            fullGlob = true;
            // A bare "*" is treated as "Ext.*", except that keys starting with "Ext.ux" are
            // skipped below.
            name = "Ext.*";
        }

        List<SourceFile> files = new ArrayList<SourceFile>();
        name = resolveClassName(name);
        MetaClassDefinition cls = getClassForName(name);

        if (cls != null) {
            SourceFile clsFile = cls.sourceFile;
            files.add(clsFile);
        }
        else if (_definesMap.containsKey(name)) {
            files.addAll(_definesMap.get(resolveClassName(name)));
        }
        else if (name.endsWith(".*")) {
            // Wildcard selector
            String prefix = name.replace(".*", "");

            for (String k : _definesMap.keySet()) {
                if (fullGlob && k.startsWith("Ext.ux")) {
                    continue;
                }

                if (k.startsWith(prefix)) {
                    // A file defining several matching names is added once per name, so the result
                    // can contain repeats.
                    files.addAll(_definesMap.get(k));
                }
            }
        }
        else if (name.startsWith("@")) {
            // dependency on a tag
            String tag = name.substring(1);

            // Scans the raw list, so tagged files are returned whether or not they are enabled.
            for (SourceFile sf : getRawCache()) {
                if (sf.getTags().containsKey(tag)) {
                    files.add(sf);
                }
            }
        }

        return files;
    }

    /**
     * Get the map of who defines what<p>
     */
    public Map<String, List<SourceFile>> getDefinitionMap() {
        processSources();
        return _definesMap;
    }

    /**
     * Return a list of override classes that are override the given mixin classname
     */
    public List<String> getOverridesForMixin(String mixin) {
        // resolveClassName triggers processSources, so the alias and alternate maps are current
        // before the loop compares the resolved override targets against the resolved mixin name.
        String realName = resolveClassName(mixin);
        List<String> overrideClasses = new ArrayList<String>();

        for (SourceFile sf : _sources) {
            for (MetaClassDefinition mcd : sf.getClasses()) {
                // Only definitions with a non-empty overrideName are checked. The result holds the
                // override classes' own names, not file references.
                if (!StringUtil.isNullOrEmpty(mcd.overrideName)) {
                    String overrideName = resolveClassName(mcd.overrideName);

                    if (realName.equals(overrideName)) {
                        overrideClasses.add(mcd.className);
                    }
                }
            }
        }

        return overrideClasses;
    }

    /**
     * Get all of the xtypes defined for the given class name
     */
    public List<String> getXTypesForClass(String classname) {
        processSources();
        classname = resolveClassName(classname);

        MetaClassDefinition def = getClassForName(classname);
        List<String> xtypes = new ArrayList<String>();

        if (def != null) {
            // Copied into a new list, so callers can't change the definition's xtypes; an unknown
            // class gives an empty list.
            xtypes.addAll(def.getAllXTypes());
        }

        return xtypes;
    }

    /**
     * Returns a new source cache holding the source files of this cache that
     * match the supplied filters, with the same parse options.<p>
     * Unlike exclude, this does not change the enabled state of the files.
     */
    public SourceFileCache filter(Filter<SourceFile> filters) {
        // The new cache shares these SourceFile objects, and addSourceFile moves each file's cache
        // reference to the new cache. Enabled flags are not changed.
        List<SourceFile> files = Filter.filter(_sources, filters);

        return new SourceFileCache(_context)
            .addSourceFiles(files)
            .setParseOptions(getParseOptions())
            ;
    }

    /**
     * Includes any files that match the supplied filters
     */
    public SourceFileCache include(Filter<SourceFile> filters) {
        return enable(filters, true);
    }

    /**
     * Excludes any files that match the supplied filters
     */
    public SourceFileCache exclude(Filter<SourceFile> filters) {
        return enable(filters, false);
    }

    /**
     * Derived state is cleared only when at least one file matched. With no match the cache is
     * left alone and a warning is logged.
     */
    protected SourceFileCache enable(Filter<SourceFile> filters, boolean enable) {
        boolean matched = false;

        for (SourceFile sf : _sources) {
            if (filters.isIncluded(sf)) {
                matched = true;
                sf.setEnabled(enable);
            }
        }

        if (!matched) {
            _logger.warn("Supplied filter did not match any source files : {}", filters.toString());
        }
        else {
            clearCachedState();
        }

        return this;
    }

    /**
     * Doesn't clear derived state, which isn't needed for the indexes because processSources
     * builds them from every file whatever its enabled flag.
     */
    public SourceFileCache excludeAll() {
        for (SourceFile sf : _sources) {
            sf.setEnabled(false);
        }

        return this;
    }

    public SourceFileCache includeAll() {
        for (SourceFile sf : _sources) {
            sf.setEnabled(true);
        }

        return this;

    }

    /**
     * Excludes the supplied source files from the current list of source code
     */
    public SourceFileCache exclude(Set<SourceFile> sourceFiles) {
        return enable(sourceFiles, false);
    }

    /**
     * Include the supplied source files in the current list of source code
     */
    public SourceFileCache include(Set<SourceFile> sourceFiles) {
        return enable(sourceFiles, true);
    }

    /**
     * Files in the set that aren't in this cache are ignored. Cached state is cleared even if
     * nothing changed.
     */
    protected SourceFileCache enable(Set<SourceFile> sourceFiles, boolean enable) {
        for (SourceFile sf : _sources) {
            if (sourceFiles.contains(sf)) {
                sf.setEnabled(enable);
            }
        }

        clearCachedState();
        return this;
    }

    /**
     * A new instance is used for each enableTransitiveDependencies call. _processed makes each
     * file be visited at most once, which ends dependency cycles, and _pending maps a target
     * class's file to the override files waiting for it to be enabled.
     */
    private class TransitiveEnabler {
        private final Logger _logger = SenchaLogManager.getLogger();
        private Set<SourceFile> _processed = new HashSet<SourceFile>();
        private Map<SourceFile, List<SourceFile>> _pending = new HashMap<SourceFile, List<SourceFile>>();

        private void enableTransitiveDependencies(SourceFile file) {
            if (!_processed.contains(file)) {
                _logger.debug("Enabling transitive dependencies for {}", file.getFile().getAbsolutePath());
                _processed.add(file);
                // The file is marked processed and enabled before its requirements are walked, so
                // a cycle leading back here stops at the _processed check.
                file.setEnabled(true);

                List<SourceFile> requirements = new ArrayList<SourceFile>();
                requirements.addAll(file.getRequiredSourceFiles());
                requirements.addAll(file.getUsedSourceFiles());

                // add overrides that were waiting for this file to be enabled
                if (_pending.containsKey(file)) {
                    // Overrides queued earlier for this file join its requirements, so they are
                    // enabled now that their target is.
                    requirements.addAll(_pending.get(file));
                }

                for (SourceFile sf : requirements) {
                    boolean isDefinedOverride = false;
                    String name = null;

                    // The first definition with a non-null overrideName marks the whole file as an
                    // override of the class given by getOverride.
                    for (MetaClassDefinition def : sf.getClasses()) {
                        if (def.overrideName != null) {
                            name = def.getOverride();
                            isDefinedOverride = true;
                            break;
                        }
                    }

                    if (isDefinedOverride) {
                        MetaClassDefinition def = SourceFileCache.this.getClassForName(name);

                        // If the override target has no definition in the cache, the error is
                        // logged and the file is enabled anyway.
                        if (def == null) {
                            _logger.error("class definition for {} from file {} was null",
                                name,
                                sf.getFile().getAbsolutePath());
                            enableTransitiveDependencies(sf);
                            continue;
                        }

                        SourceFile target = def.sourceFile;

                        // defer the override until its target class is enabled
                        if (!target.getEnabled()) {
                            if (!_pending.containsKey(target)) {
                                _pending.put(target, new ArrayList<SourceFile>());
                            }

                            _pending.get(target).add(sf);
                            continue;
                        }
                        else {
                            enableTransitiveDependencies(sf);
                        }
                    }
                    else {
                        enableTransitiveDependencies(sf);
                    }
                }
            }
        }
    }

    /**
     * This will iterate all the source files matching the supplied filters and enable
     * any dependencies that those files rely upon.
     */

    public SourceFileCache enableTransitiveDependencies(Filter<SourceFile> filters) {
        processSources();
        _logger.debug("enabling transitive dependencies");

        TransitiveEnabler te = new TransitiveEnabler();

        // Every file matching the filter is a starting point, enabled or not. Files outside the
        // walk keep their current enabled state.
        for (SourceFile sf : _sources) {
            if (filters.isIncluded(sf)) {
                if (_logger.isTraceEnabled()) {
                    _logger.trace("checking file {}", sf.getFile().getAbsolutePath());
                }

                te.enableTransitiveDependencies(sf);
            }
        }

        return this;
    }

    public List<String> getAllFileNames() {
        // A copy of the path keys, in HashMap order, covering disabled files too.
        return new ArrayList<String>(_allFilesByPath.keySet());
    }

    /**
     * @return the set of the enabled source files
     */
    public Set<SourceFile> getEnabledFiles() {
        // Unordered, unlike the list returned by getSourceFiles.
        Set<SourceFile> enabled = new HashSet<SourceFile>();

        for (SourceFile sf : _sources) {
            if (sf.getEnabled()) {
                enabled.add(sf);
            }
        }

        return enabled;
    }

    public void resolveImplicitDependencies() {
        // Runs once per entry in the class index, so a definition replaced by a later file with
        // the same className is skipped.
        for (MetaClassDefinition cls : getClasses().values()) {
            cls.resolveImplicitDependencies();
        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it don't reset the derived state.
     */
    public List<SourceFile> getRawCache() {
        return _sources;
    }

}
