/*
 * Parses JavaScript source files into a shared SourceFileCache and then orders them so that each
 * file comes after the files it requires. Loading a class path runs a declaration visitor over
 * every parsed file, and that visitor calls back into the add, requires, uses and tag methods,
 * which record onto whichever file is current. processClassGraph links each class to its base
 * class and mixins, then runs a reference pass; it does this once per context until resetAll. The
 * processDependencies overloads fill a work queue and walk it depth first, appending each finished
 * file to a load-order list that becomes a new cache, with tail files held back until the queue
 * first drains.
 */
package com.sencha.tools.compiler;

import com.sencha.command.SenchaConfigManager;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExCircularReference;
import com.sencha.exceptions.ExNotFound;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.ast.AstUtil;
import com.sencha.tools.compiler.ast.AstVisitorContext;
import com.sencha.tools.compiler.sources.ReferenceVisitor;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.Filter;
import com.sencha.util.filters.RegexFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.slf4j.Logger;

public class CompilerContext extends AstVisitorContext
{
    private static final org.slf4j.Logger _logger = SenchaLogManager.getLogger();

    public static Configuration CurrentConfig =
            new SenchaConfigManager().getConfig();

    public static ObjectLiteral BaseAppConfig = null;

    /**
     * Parser settings shared by every parse call; the constructor turns on comment recording,
     * error recovery and trailing-comma warnings before any file is parsed.
     */
    private CompilerEnvirons _env = new CompilerEnvirons();

    /**
     * Namespace to path list; setPath appends to an existing list rather than replacing it, and
     * resetAll clears the whole map.
     */
    private Map<String, List<String>> _namespaceMap =
            new HashMap<String, List<String>>();

    /**
     * Files whose dependency walk has finished in the current run; only key presence is tested,
     * and the value is always true.
     */
    private Map<SourceFile, Boolean> _loadedFiles =
            new HashMap<SourceFile, Boolean>();

    /**
     * Output order for a run: a file is appended only after its recursive requirement walk
     * returns, so the files it required are normally already ahead of it.
     */
    private List<SourceFile> _sourceFilesInLoadOrder =
            new ArrayList<SourceFile>();

    private DeclarationVisitor _declarationVisitor;

    /**
     * Target of every callback method (addClassDefinition, addDefine, requires*, uses*, addTag*,
     * addTailFile); set by getSourceFile and by the reference pass, and nulled by resetState, so
     * those callbacks must run while a file is being visited.
     */
    private SourceFile _currentFile;

    /**
     * Files whose requirement walk is still in progress; meeting one of them again during
     * recursion means a circular require.
     */
    private Stack<SourceFile> _loadingFiles = new Stack<SourceFile>();

    /**
     * Work queue for processDependencies; "uses" targets are appended here instead of being
     * recursed into, so they are handled after the current chain finishes.
     */
    private Deque<SourceFile> _filesToProcess = new LinkedList<SourceFile>();

    /**
     * Classes whose requirements have been walked; with deferredOverrides on, this decides whether
     * an override's target counts as loaded yet.
     */
    private Map<MetaClassDefinition, Boolean> _loadedClasses =
            new HashMap<MetaClassDefinition, Boolean>();

    /**
     * Maps an overridden class to the overrides that were deferred until that class loads; drained
     * after the overridden class's file finishes.
     */
    private Map<MetaClassDefinition, List<MetaClassDefinition>> _pendingOverrides =
            new HashMap<MetaClassDefinition, List<MetaClassDefinition>>();

    private SourceFileCache _cache = new SourceFileCache(this);

    private Filter<String> _classPathFilter = Filter.getPassThroughFilter();

    /**
     * Installs the visitor through setDeclarationVisitor so that it is bound to the cache created
     * above.
     */
    public CompilerContext()
    {
        _env.setRecordingComments(true);
        _env.setRecoverFromErrors(true);
        _env.setWarnTrailingComma(true);
        setDeclarationVisitor(new DeclarationVisitor());
    }

    public CompilerContext setClassPathFilter(Filter<String> filter)
    {
        _classPathFilter = filter;
        return this;
    }

    public Filter<String> getClassPathFilter()
    {
        return _classPathFilter;
    }

    /**
     * Binds the visitor to the cache held at this moment; a later setCache does not rebind it, but
     * getSourceFile rebinds it on every call.
     */
    public CompilerContext setDeclarationVisitor(DeclarationVisitor dvis)
    {
        _declarationVisitor = dvis;
        _declarationVisitor.setContext(_cache);
        return this;

    }

    public SourceFileCache getCache()
    {
        return _cache;
    }

    public void setCache(SourceFileCache cache)
    {
        _cache = cache;
    }

    public SourceFile getSourceFile(File f)
    {
        return getSourceFile(f, _cache);
    }

    /**
     * Loads the file through the given cache and then parses it on every call, visiting comments
     * before nodes so the visitor's callbacks are recorded on this file; any failure is rethrown
     * as ExParse naming the file.
     */
    public SourceFile getSourceFile(File f, SourceFileCache cache)
    {

        if (_logger.isTraceEnabled())
        {
            _logger.trace("requesting file {} from source file cache", f.getAbsolutePath());
        }

        SourceFile lsf = cache.loadSourceFile(f);

        // Must be set before the visit, because the visitor's callbacks write into the current
        // file.
        _currentFile = lsf;

        try
        {
            AstRoot ast = parse(lsf.getSource(), PathUtil.getCanonicalPath(lsf.getFile()));
            _declarationVisitor.setContext(cache);
            ast.visitComments(_declarationVisitor);
            ast.visit(_declarationVisitor);

            return lsf;
        }
        catch (Exception e)
        {
            throw new ExParse(e, "Failed parsing " + f.getAbsolutePath()).raise();
        }
    }

    /**
     * Accepts only names ending in ".js", combined with the configured class-path filter.
     */
    private List<File> getAllScripts(String path)
    {
        Filter<String> filter = new RegexFilter("\\.js$").setInclusive(true).append(_classPathFilter);
        return FileUtil.getAllFiles(path, Filter.getFileNameFilter(filter));
    }

    public SourceFile getCurrentFile()
    {
        return _currentFile;
    }

    /**
     * Links the definition to the current file in both directions: the class records its file, and
     * the file lists the class.
     */
    public CompilerContext addClassDefinition(MetaClassDefinition def)
    {
        def.sourceFile = _currentFile;
        def.sourceFile.getClasses().add(def);
        return this;

    }

    public CompilerContext addDefine(String className)
    {
        _currentFile.getExplicitDefines().add(className);
        return this;
    }

    /**
     * Paths accumulate across calls and duplicates are kept; a namespace seen for the first time
     * gets a new list.
     */
    public CompilerContext setPath(String nameSpace, String... paths)
    {
        List<String> nspaths;
        if (_namespaceMap.containsKey(nameSpace))
        {
            nspaths = _namespaceMap.get(nameSpace);
        }
        else
        {
            nspaths = new ArrayList<String>();
            _namespaceMap.put(nameSpace, nspaths);
        }
        nspaths.addAll(Arrays.asList(paths));
        _namespaceMap.put(nameSpace, nspaths);
        return this;

    }

    public CompilerContext requiresFile(String filename)
    {
        _currentFile.getRequiredFileNames().add(filename);
        return this;
    }

    public CompilerContext requiresDefine(String className)
    {
        _currentFile.getRequiredDefines().add(className);
        return this;
    }

    public CompilerContext usesFile(String filename)
    {
        _currentFile.getUsedFileNames().add(filename);
        return this;
    }

    public CompilerContext usesDefine(String className)
    {
        _currentFile.getUsedDefines().add(className);
        return this;
    }

    public CompilerContext addTags(String[] tags)
    {
        _currentFile.addTags(tags);
        return this;
    }

    public CompilerContext addTag(String tag)
    {
        _currentFile.addTag(tag);
        return this;
    }

    /**
     * All entries are scanned before any file is parsed; within each entry files are sorted by
     * absolute path (for example a/b.js before a/c.js) so parse order is stable, while entries
     * keep argument order.
     */
    public CompilerContext loadClassPath(String... paths)
    {
        List<File> files = new ArrayList<File>();
        for (String path : paths)
        {
            path = PathUtil.normalizePathCharacters(path);
            _logger.info("Processing classPath entry : {}", path);
            List<File> jsFiles = getAllScripts(path);
            Collections.sort(jsFiles, new Comparator<File>()
            {
                @Override
                public int compare(File t, File t1)
                {
                    return t.getAbsolutePath().compareTo(t1.getAbsolutePath());
                }
            });
            files.addAll(jsFiles);
        }
        for (File f : files)
        {
            getSourceFile(f);
        }
        return this;
    }

    /**
     * Second pass over every cached file with a ReferenceVisitor; each file is parsed again and
     * made current so that reference callbacks land on it, and a parse failure aborts the whole
     * pass with ExParse.
     */
    private void processReferentialDependencies(SourceFileCache cache)
    {
        ReferenceVisitor vis = new ReferenceVisitor();
        vis.setContext(cache);
        _logger.info("Processing instantiation refereces to classes and aliases");
        for (SourceFile sf : cache.getRawCache())
        {
            _currentFile = sf;
            try
            {
                AstRoot ast = parse(sf.getSource(), PathUtil.getCanonicalPath(sf.getFile()));
                vis.setContext(cache);
                ast.visit(vis);
            }
            catch (Exception ex)
            {
                throw new ExParse(ex, "Failed parsing " + sf.getFile().getAbsolutePath()).raise();
            }
        }
    }

    /**
     * Guards processClassGraph so it runs once; only resetAll clears it.
     */
    private boolean _classGraphProcessed = false;

    public CompilerContext processClassGraph(SourceFileCache cache)
    {
        if (_classGraphProcessed)
        {
            return this;
        }

        _logger.info("Processing class inheritance graph");
        for (MetaClassDefinition cls : cache.getClasses().values())
        {
            if (_logger.isTraceEnabled())
            {
                _logger.trace("processing graph for class : {}", cls.className);
            }
            if (cls.extendName != null)
            {
                String baseName = cache.resolveClassName(cls.extendName);
                MetaClassDefinition base = cache.getClassForName(baseName);

                if (base == null)
                {
                    // A base name with no class definition is still accepted when the definition
                    // map knows the resolved name; only a name absent from both is fatal.
                    if (!cache.getDefinitionMap().containsKey(cache.resolveClassName(baseName)))
                    {
                        _logger.error("Failed to resolve dependency {} for file {}", baseName, cls.className);
                        {
                            throw new ExNotFound("Unknown definition for dependency : {0}", baseName).raise();
                        }
                    }
                }
                else
                {
                    cls.baseClass = base;

                }
            }
            else
            {
                SourceFile sourceFile = cls.sourceFile;
                Map<String, Boolean> tags = sourceFile.getTags();
                if (tags == null || !tags.containsKey("core"))
                {
                    cls.getRequires().add("@core");
                }
            }

            // Cleared first so that a rerun after resetAll does not append the same mixins twice.
            cls.mixedInClasses.clear();
            for (String mixin : cls.getMixins())
            {
                MetaClassDefinition mix = cache.getClassForName(mixin);
                if (mix == null)
                {
                    throw new ExNotFound("Failed to find mixin class: {0}", mixin).raise();
                }
                else
                {
                    cls.mixedInClasses.add(mix);
                }
            }
        }

        processReferentialDependencies(cache);
        _classGraphProcessed = true;

        return this;
    }

    /**
     * Whole-cache run: builds the class graph if needed, then resets per-run state and queues
     * every raw cached file.
     */
    public SourceFileCache processDependencies()
    {
        return processClassGraph(_cache).processDependencies(_cache);
    }


    /**
     * Restricts the run to the names of files that pass the filter.
     */
    public SourceFileCache processDependencies(Filter<SourceFile> filter)
    {
        return processDependencies(_cache.filter(filter).getAllFileNames());
    }

    /**
     * Unlike the cache overload, this does not call resetState, so loaded-file and load-order
     * records from an earlier run carry into this one.
     */
    public SourceFileCache processDependencies(String... files)
    {
        processClassGraph(_cache);

        for (String f : files)
        {
            _filesToProcess.add(_cache.getSourceFile(f));
        }
        return doProcessDependencies(_cache);
    }

    public SourceFileCache processDependencies(Collection<String> files)
    {
        processClassGraph(_cache);

        for (String f : files)
        {
            _filesToProcess.add(_cache.getSourceFile(f));
        }
        return doProcessDependencies(_cache);
    }

    /**
     * Clears per-run state but keeps the class-graph flag and the tail-file set.
     */
    public SourceFileCache processDependencies(SourceFileCache cache)
    {
        resetState();
        _logger.info("Processing source dependencies");
        _filesToProcess.addAll(cache.getRawCache());
        return doProcessDependencies(cache);
    }


    /**
     * Whether tail files have been queued in the current run.
     */
    private boolean _tailProcessed = false;

    /**
     * Drains the queue; the first time it empties, every tail file is queued once, so tail files
     * are walked after everything else. The result is a fresh cache built from the load-order
     * list, carrying over the source cache's parse options.
     */
    private SourceFileCache doProcessDependencies(SourceFileCache cache)
    {
        _tailProcessed = false;
        _logger.debug("processing {} source files", _filesToProcess.size());
        while (_filesToProcess.size() > 0)
        {
            SourceFile file = _filesToProcess.poll();
            processFileDependencies(file, cache);
            if (_filesToProcess.size() == 0 && !_tailProcessed)
            {
                _filesToProcess.addAll(_tailFiles.keySet());
                _tailProcessed = true;
            }
        }

        SourceFileCache newCache = new SourceFileCache(this).addSourceFiles(_sourceFilesInLoadOrder).setParseOptions(cache.getParseOptions());
        return newCache;
    }

    /**
     * Depth-first walk: required files, then required defines, then each class's requirements are
     * walked recursively before this file is recorded, so those files enter the load order first;
     * "uses" targets are only queued. Self-references are skipped by comparing canonical paths,
     * and an already loaded file returns at once.
     */
    private void processFileDependencies(SourceFile sourceFile, SourceFileCache cache)
    {
        // Tail files reached early, from the queue or as a dependency, return without being walked
        // until the tail phase begins.
        if (_tailFiles.containsKey(sourceFile))
        {
            if (_logger.isTraceEnabled())
            {
                _logger.trace("detected tail file {}", sourceFile.getFullPath());
            }
            if (!_tailProcessed)
            {
                return;
            }
            if (_logger.isTraceEnabled())
            {
                _logger.trace("processing tail file {}", sourceFile.getFullPath());
            }
        }


        if (!_loadedFiles.containsKey(sourceFile))
        {
            _logger.debug("Processing dependencies for file: {}", sourceFile.getFile().getName());
            // The file is still on the stack, so the chain has looped back to it; the full chain
            // is logged before ExCircularReference is thrown.
            if (_loadingFiles.contains(sourceFile))
            {
                String chain = StringUtil.join(_loadingFiles.toArray(new SourceFile[_loadingFiles.size()]), " ->\n");
                chain += " ->\n" + sourceFile;
                _logger.error("Circular requires reference :\n{}", StringUtil.escapeForLogging(chain));
                {
                    throw new ExCircularReference("Circular requires reference for file {0}", sourceFile);
                }
            }
            _loadingFiles.add(sourceFile);
            boolean skip = false;
            for (File f : sourceFile.getRequiredFiles())
            {
                SourceFile sf = getSourceFile(f, cache);
                if (!PathUtil.getCanonicalPath(sf.getFile()).equals(PathUtil.getCanonicalPath(sourceFile.getFile())))
                {
                    processFileDependencies(sf, cache);
                    sourceFile.getRequiredSourceFiles().add(sf);
                }
            }
            // Each defined name must resolve to at least one file, otherwise the build fails with
            // ExBuild; every file defining the name is walked.
            for (String fcls : sourceFile.getRequiredDefines())
            {
                List<SourceFile> sfs = cache.getFilesForDefinedName(fcls);
                if (sfs.size() == 0)
                {
                    _logger.error("Failed to find file for {}\n required by {}", fcls, sourceFile.getFile().getAbsolutePath());
                    {
                        throw new ExBuild("Failed to find any files for " + fcls).raise();
                    }
                }

                for (SourceFile sf : sfs)
                {
                    try
                    {
                        if (!sf.getFile().getCanonicalPath().equals(sourceFile.getFile().getCanonicalPath()))
                        {
                            processFileDependencies(sf, cache);
                            sourceFile.getRequiredSourceFiles().add(sf);
                        }
                    }
                    catch (Exception ex)
                    {
                        throw BasicException.wrap(ex).raise();
                    }
                }
            }
            for (MetaClassDefinition cls : sourceFile.getClasses())
            {
                // With deferredOverrides on, a class overriding a class not yet loaded is skipped,
                // and so are its requirements and uses; the file is then not recorded as loaded,
                // so it can be walked again later.
                if (cls.overrideName != null && !_loadedClasses.containsKey(cache.getClassForName(cls.overrideName)) && deferredOverrides)
                {
                    skip = true;
                    continue;
                }

                // Overrides registered for each mixin come first, followed by the class's own
                // requirements.
                List<String> requirements = new ArrayList<String>();
                for (String mname : cls.getMixins())
                {
                    requirements.addAll(cache.getOverridesForMixin(mname));
                }
                requirements.addAll(cls.getAllRequirements());

                for (String req : requirements)
                {
                    MetaClassDefinition rcls = cache.getClassForName(req);
                    // A name with no class definition is looked up among defined names, and
                    // finding no file is fatal.
                    if (rcls == null)
                    {
                        List<SourceFile> sfs = cache.getFilesForDefinedName(req);
                        if (sfs.size() == 0)
                        {
                            _logger.error("Failed to find file for {}\n required by {}", req, cls.sourceFile.getFile().getAbsolutePath());
                            {
                                throw new ExBuild("Failed to find any files for " + req).raise();
                            }
                        }
                        for (SourceFile sf : sfs)
                        {
                            try
                            {
                                if (!sf.getFile().getCanonicalPath().equals(sourceFile.getFile().getCanonicalPath()))
                                {
                                    processFileDependencies(sf, cache);
                                    sourceFile.getRequiredSourceFiles().add(sf);
                                }
                            }
                            catch (Exception ex)
                            {
                                throw BasicException.wrap(ex).raise();
                            }
                        }
                    }
                    else
                    {
                        sourceFile.getRequiredSourceFiles().add(rcls.sourceFile);
                        // The required class is itself an override, so its file is flagged as a
                        // defined override.
                        if (rcls.overrideName != null)
                        {
                            rcls.sourceFile.setIsDefinedOverride(true);
                        }
                        // Deferred override: queued under its target class, with the list created
                        // on first use, instead of being walked now.
                        if (rcls.overrideName != null && !_loadedClasses.containsKey(cache.getClassForName(rcls.getOverride())) && deferredOverrides)
                        {
                            MetaClassDefinition overridden = cache.getClassForName(rcls.getOverride());
                            List<MetaClassDefinition> overrides;
                            if (_pendingOverrides.containsKey(overridden))
                            {
                                overrides = _pendingOverrides.get(overridden);
                            }
                            else
                            {
                                overrides = new ArrayList<MetaClassDefinition>();
                            }
                            overrides.add(rcls);
                            _pendingOverrides.put(overridden, overrides);
                        }
                        else
                        {
                            try
                            {
                                if (!rcls.sourceFile.getFile().getCanonicalPath().equals(sourceFile.getFile().getCanonicalPath()))
                                {
                                    processFileDependencies(rcls.sourceFile, cache);
                                }
                            }
                            catch (Exception ex)
                            {
                                throw BasicException.wrap(ex).raise();
                            }
                        }
                    }
                }
                // Marked only after its requirements are walked, which lets deferred overrides of
                // this class proceed.
                _loadedClasses.put(cls, true);
                if (_logger.isTraceEnabled())
                {
                    _logger.trace("adding uses for file {}", sourceFile.getFullPath());
                }
                // Class-level uses are queued and recorded as used files but not recursed into, so
                // they need not precede this file.
                for (String ucls : cls.getUses())
                {
                    List<SourceFile> uses = cache.getFilesForDefinedName(ucls);
                    _filesToProcess.addAll(uses);
                    for (SourceFile sf : uses)
                    {
                        sourceFile.getUsedSourceFiles().add(sf);
                    }
                }
            }


            // A skipped file leaves the stack but is neither marked loaded nor added to the
            // output.
            _loadingFiles.remove(sourceFile);
            if (!skip)
            {
                _loadedFiles.put(sourceFile, true);
                _sourceFilesInLoadOrder.add(sourceFile);
            }

            // Walks overrides that were waiting for classes in this file. Example: override O
            // targets class C, which is not yet loaded, so O's file goes under C; once C's file is
            // recorded, O's file is walked here and lands after it.
            for (MetaClassDefinition cls : sourceFile.getClasses())
            {
                if (_pendingOverrides.containsKey(cls))
                {
                    for (MetaClassDefinition ovrride : _pendingOverrides.get(cls))
                    {
                        processFileDependencies(ovrride.sourceFile, cache);
                    }
                }
            }
            // File-level used defines and used files are queued in the same way as class uses.
            for (String ucls : sourceFile.getUsedDefines())
            {
                List<SourceFile> sfs = cache.getFilesForDefinedName(ucls);
                _filesToProcess.addAll(sfs);
                for (SourceFile sf : sfs)
                {
                    sourceFile.getUsedSourceFiles().add(sf);
                }
            }

            for (File ufile : sourceFile.getUsedFiles())
            {
                SourceFile sf = getSourceFile(ufile, cache);
                _filesToProcess.add(sf);
                sourceFile.getUsedSourceFiles().add(sf);
            }
        }
    }

    /**
     * Files walked only after the main queue drains; resetState keeps them, and only resetAll
     * clears them.
     */
    private Map<SourceFile, Boolean> _tailFiles = new HashMap<SourceFile, Boolean>();

    /**
     * Marks the current file as a tail file.
     */
    void addTailFile()
    {
        if (_logger.isTraceEnabled())
        {
            _logger.trace("adding tail file {}", _currentFile.getFullPath());
        }
        _tailFiles.put(_currentFile, true);
    }

    private void processFileDependencies(List<SourceFile> sourceFiles, SourceFileCache cache)
    {
        for (SourceFile sf : sourceFiles)
        {
            processFileDependencies(sf, cache);
        }
    }

    /**
     * Clears per-run walk state only; the cache, queue, namespace paths, tail files and
     * class-graph flag are kept.
     */
    public CompilerContext resetState()
    {
        _currentFile = null;
        _loadingFiles.clear();
        _loadedFiles.clear();
        _loadedClasses.clear();
        _sourceFilesInLoadOrder.clear();
        _pendingOverrides.clear();
        return this;
    }

    /**
     * Additionally clears the queue, namespaces, tail files and the cache's cached state, and
     * allows processClassGraph to run again.
     */
    public CompilerContext resetAll()
    {
        resetState();
        _filesToProcess.clear();
        _namespaceMap.clear();
        _tailFiles.clear();
        _cache.clearAllCachedState();
        _classGraphProcessed = false;
        return this;
    }

    public AstRoot parse(String source)
    {
        return AstUtil.parse(source, _env);
    }

    public AstRoot parse(String source, String filename)
    {
        return AstUtil.parse(source, filename, _env);
    }

    /**
     * Returns the files under the paths that the class-path scan would not pick up, that is names
     * not ending in ".js" or rejected by the class-path filter; directories are left out.
     */
    public Set<File> listIgnoredFiles(String... paths)
    {
        Set<File> included = new HashSet<File>();
        Set<File> all = new HashSet<File>();
        Set<File> excluded = new HashSet<File>();
        for (String path : paths)
        {
            _logger.debug("scanning {}", path);
            included.addAll(getAllScripts(path));
            all.addAll(FileUtil.getAllFiles(path, Filter.getFileNameFilter(Filter.getPassThroughFilter())));
        }

        for (File f : all)
        {
            if (!f.isDirectory() && !included.contains(f))
            {
                excluded.add(f);
            }
        }

        return excluded;
    }

    /**
     * When true, an override whose target class has not loaded yet is deferred until that class's
     * file has been recorded; when false, overrides are walked in normal order.
     */
    public boolean deferredOverrides = false;
}
