/*
 * Keeps one compiler context whose source cache marks each loaded source file as enabled or
 * disabled, and exposes nested sub-commands that change that selection or write output from it.
 * getCache is the shared entry point: the first call loads preprocessor options and class paths,
 * and a full call then builds the dependency graph and snapshots the file set of each named page.
 * Selection commands (include, exclude, union, intersect, save, restore) work on whatever
 * selection earlier sub-commands left behind. They share named snapshots through _savedFileSets.
 * Output commands (concatenate, metadata, page) read the current selection and write files.
 * Changing parser options or compiling a page resets the loaded state, so the next getCache
 * reloads and recomputes everything.
 */
package com.sencha.command.compile;

import com.sencha.ant.StripJS;
import com.sencha.cli.Command;
import com.sencha.cli.annotations.Alias;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.DocGroup;
import com.sencha.cli.annotations.DocGroupDescription;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BaseConfigCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.MarkupCompiler;
import com.sencha.tools.compiler.MarkupCompiler.CompiledPage;
import com.sencha.tools.compiler.MetaClassDefinition;
import com.sencha.tools.compiler.builder.AliasesMetaDataGenerator;
import com.sencha.tools.compiler.builder.AlternateNamesMetaDataGenerator;
import com.sencha.tools.compiler.builder.DefinitionsMetaDataGenerator;
import com.sencha.tools.compiler.builder.FileNamesMetaDataGenerator;
import com.sencha.tools.compiler.builder.LoaderPathsMetaDataGenerator;
import com.sencha.tools.compiler.builder.ManifestMetadataGenerator;
import com.sencha.tools.compiler.builder.MetaDataGenerator;
import com.sencha.tools.compiler.builder.NamespaceBuilder;
import com.sencha.tools.compiler.builder.Optimizer;
import com.sencha.tools.compiler.builder.SimpleConcatenator;
import com.sencha.tools.compiler.jsb.statements.Statement;
import com.sencha.tools.compiler.sources.MarkupCompileDirectiveProcessor;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.SourceFileCache;
import com.sencha.tools.compiler.sources.filters.DefineFilter;
import com.sencha.tools.compiler.sources.filters.NameFilter;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.tools.compressors.Compressor;
import com.sencha.tools.compressors.closure.ClosureCompressor;
import com.sencha.tools.compressors.uglify.UglifyCompressor;
import com.sencha.tools.compressors.yui.YuiJavascriptCompressor;
import com.sencha.tools.generator.XTemplateTransformer;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringBuilderWriter;
import com.sencha.util.StringUtil;
import com.sencha.util.filters.FilterChain;
import com.sencha.util.filters.SubstringFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Sub-commands are created through the create* factories and run in the order given, each seeing
 * the enabled-file state left by the previous one.
 */
@Doc("Compile sources to produce concatenated output and metadata")
public class CompileCommands extends BaseConfigCommands {

    //region Static Vars

    private static final Logger _logger = SenchaLogManager.getLogger();

    //endregion

    //region Non-Static Vars

    private CompilerContext _context;
    /**
     * True once the dependency graph and named page sets have been computed; while true, getCache
     * does no loading or calculation.
     */
    private boolean _sorted = false;
    /**
     * True once options and class paths have been loaded into the context; cleared together with
     * _sorted by resetContextState.
     */
    private boolean _loaded = false;
    /**
     * Named snapshots of enabled files, written by save, intersect and the per-page calculation in
     * getCache, and read by restore, intersect and the -set filter; a reused name replaces the
     * earlier set.
     */
    private Map<String,Set<SourceFile>> _savedFileSets = new HashMap<String, Set<SourceFile>>();
    /**
     * Scratch folder in the working directory; page compilations write generated files into
     * subfolders of it, and it is on the class path.
     */
    private File _tempDir;
    /**
     * Pages compiled with a name; each one's tag set is turned into a saved file set the next time
     * getCache does a full calculation.
     */
    private Map<String, CompiledPage> _namedPages = new HashMap<String, CompiledPage>();
    /**
     * Options given on the command line; merged last in getCache, so they win over every
     * config-level option with the same key.
     */
    private Map<String,Object> _preprocessorOpts = new HashMap<String, Object>();
    private boolean _initialized = false;

    /**
     * Comma-separated class paths from configuration; relative entries are resolved against the
     * framework, workspace or application path respectively.
     */
    private String _frameworkClasspath, _workspaceClasspath, _applicationClasspath;
    /**
     * Comma-separated name:value option strings from configuration, layered framework, then
     * workspace, then app.
     */
    private String _frameworkPreprocessorOpts, _workspacePreprocessorOpts, _appPreprocessorOpts;

    //endregion

    //region Property Definitions

    private File getTempDir(){
        return _tempDir;
    }

    //endregion

    //region Framework

    public CompileCommands(){
        // Field initializers, including _classPaths declared further down, run before the rest of
        // this body, so the list exists when the temp dir is added.
        super();
        _context = new CompilerContext();
        try {
            // A relative path, so the folder lands in the current working directory; the mkdir
            // result is not checked, so an existing folder of that name is reused.
            _tempDir = new File("sencha-compile-temp-dir");
            _logger.debug("Creating temporary directory {}", _tempDir.getAbsolutePath());
            _tempDir.mkdir();
            // The temp dir becomes the first class path entry, which lets files generated there by
            // page compilation be loaded once the context is reset.
            _classPaths.add(_tempDir.getAbsolutePath());
        } catch(Exception ex){
            // Any failure while creating the folder is rethrown as an ExBuild.
            throw new ExBuild(ex).raise();
        }
    }

    /**
     * Set by any of the three classpath config setters; getCache only resolves config classpaths
     * (and looks up their base paths) when this is true.
     */
    private boolean _hasConfigClasspaths = false;

    @ConfigKey("framework.classpath")
    public void setFrameworkClassPath(String path){
        _hasConfigClasspaths = true;
        _frameworkClasspath = path;
    }

    @ConfigKey("workspace.classpath")
    public void setWorkspaceClasspath(String path){
        _hasConfigClasspaths = true;
        _workspaceClasspath = path;
    }

    @ConfigKey("app.classpath")
    public void setApplicationClasspath(String path){
        _hasConfigClasspaths = true;
        _applicationClasspath = path;
    }

    @ConfigKey("framework.preprocessor.opts")
    public void setFrameworkPreprocessorOpts(String opts){
        _frameworkPreprocessorOpts = opts;
    }

    @ConfigKey("workspace.preprocessor.opts")
    public void setWorkspacePreprocessorOpts(String opts){
        _workspacePreprocessorOpts = opts;
    }

    @ConfigKey("app.preprocessor.opts")
    public void setApplicationPreprocessorOpts(String opts){
        _appPreprocessorOpts = opts;
    }

    //region Class Paths

    private List<String> _classPaths  = new ArrayList<String>();
    /**
     * Normalized substrings; getCache turns them into a single exclusive SubstringFilter applied
     * while loading class paths.
     */
    private List<String> _classPathExcludes = new ArrayList<String>();

    @Doc("excludes files with names containing the given substrings from the class path (comma separated)")
    public void setIgnore(String path){
        // Entries are split on commas and empty ones skipped, so "test,,docs" adds two filters,
        // "test" and "docs".
        for(String p : path.split(",")){
            if(!StringUtil.isNullOrEmpty(p)){
                _logger.debug("Adding filter {} to ignores", p);
                _classPathExcludes.add(PathUtil.normalizePathCharacters(p));
            }
        }
    }

    @Doc("adds folder(s) to the class path")
    public void setClasspath(String path){
        // Entries are normalized before the duplicate check, so two spellings that normalize alike
        // are added once; insertion order is kept and decides load order.
        for(String cp : path.split(",")){
            String ncp = PathUtil.normalizePathCharacters(cp);
            if(!_classPaths.contains(ncp)) { _classPaths.add(ncp); }
        }
    }

    /**
     * Only has an effect before the class path is loaded, since getCache reads _classPaths just
     * once per load.
     */
    private void setConfigClasspaths(String paths, String basepath){
        for(String cp : paths.split(",")){
            // Relative entries are resolved against the given base, e.g. "lib" with base "/ws"
            // becomes "/ws/lib" before normalizing.
            if(!PathUtil.isAbsolute(cp)){
                cp = new File(basepath, cp).getAbsolutePath();
            }
            String ncp = PathUtil.normalizePathCharacters(cp);
            if(!_classPaths.contains(ncp)) { _classPaths.add(ncp); }
        }
    }

    //endregion

    //region Tracing Options

    public SourceFileCache getCache(){
        return getCache(false);
    }

    /**
     * Works in two stages guarded by _loaded and _sorted. Passing true loads the class path but
     * skips the dependency calculation and leaves _sorted false, so a later call without the flag
     * still calculates. After a full calculation every file is enabled again, which is why
     * commands that must keep the current selection pass true.
     */
    public SourceFileCache getCache(boolean skipCalculations){
        if(!_sorted){
            if(!_loaded){
                // Later putAll calls override earlier keys, e.g. framework "debug:false" and app
                // "debug:true" yield debug "true"; command-line options override both.
                Map<String,Object> opts = getOptionsFromString(_frameworkPreprocessorOpts);
                opts.putAll(getOptionsFromString(_workspacePreprocessorOpts));
                opts.putAll(getOptionsFromString(_appPreprocessorOpts));
                opts.putAll(_preprocessorOpts);
                // Options must reach the cache before loadClassPath so files are parsed with them.
                _context.getCache().setParseOptions(opts);

                // Config classpaths are appended after the temp dir and any command-line entries,
                // in framework, workspace, application order.
                if(_hasConfigClasspaths) {
                    if (!StringUtil.isNullOrEmpty(_frameworkClasspath)) {
                        setConfigClasspaths(_frameworkClasspath, mustGetFrameworkPath());
                    }

                    if (!StringUtil.isNullOrEmpty(_workspaceClasspath)) {
                        setConfigClasspaths(_workspaceClasspath, mustGetWorkspacePath());
                    }

                    if (!StringUtil.isNullOrEmpty(_applicationClasspath)) {
                        setConfigClasspaths(_applicationClasspath, mustGetApplicationPath());
                    }
                }

                // setInclusive(false) makes the filter reject files whose names contain any of the
                // substrings; it must be set before loading to take effect.
                if(_classPathExcludes.size() > 0){
                    _logger.debug("Adding class path ingores set : {} elements", _classPathExcludes.size());
                    _context.setClassPathFilter(new SubstringFilter(_classPathExcludes.toArray(new String[_classPathExcludes.size()])).setInclusive(false));
                }

                _logger.debug("loading class paths...");
                _context.loadClassPath(_classPaths.toArray( new String[_classPaths.size()]));

                _loaded = true;
            }

            // Skipped for callers that only need the loaded files, keeping their current selection
            // intact.
            if(!skipCalculations){
                String frameworkConfigPath = getFrameworkConfigPath();
                if(!StringUtil.isNullOrEmpty(frameworkConfigPath)) {
                    // A static field, so the framework config path is shared by every
                    // MetaClassDefinition in the process, not just this context.
                    MetaClassDefinition.FrameworkConfigPath = frameworkConfigPath;
                }
                _logger.debug("calculating dependency graph...");

                // Resolve potentially ambiguous class tagging statements before sorting.
                // For example, if we find a file tagged with @class Ext.Callbacks and we find
                // a file defining Ext.Callbacks, we will resolve this to a concrete tag:
                // @define Ext.Callbacks (1)
                _context.getCache().resolveImplicitDependencies();

                // The context's cache is replaced with what processDependencies returns, so the
                // cache is fetched again on the next line rather than reused.
                _context.setCache(_context.processDependencies());
                _logger.debug("dependency graph calculated");
                SourceFileCache c = _context.getCache();
                for(String name : _namedPages.keySet()) {
                    // NOTE: we need to include every page tag based on its compiled output file since the the page
                    // compilation process can exclude classes with explicit tagging that had been embedded into the
                    // generated classes file.
                    // We include every page tag (even ones from pages that were not compiled) since a tag from an
                    // uncompiled page can still appear in the currently compiled.
                    CompiledPage page = _namedPages.get(name);
                    if(_logger.isTraceEnabled()) {
                        _logger.trace("calculating set for page {}", page.tagName);
                    }
                    // For each page: disable everything, then enable the files carrying the page's
                    // tag plus all their dependencies, and snapshot the result under the page
                    // name.
                    _savedFileSets.put(name, c.excludeAll().enableTransitiveDependencies(new TagFilter(page.tagName)).getEnabledFiles());
                }
                // Every file is enabled again after the page loop, so the first full calculation
                // discards whatever selection existed before it.
                c.includeAll();
                _sorted = true;
            }
        }

        SourceFileCache cache = _context.getCache();
        if(_logger.isTraceEnabled()) {
            _logger.trace("Cache contains {} files", cache.getRawCache().size());
        }
        return cache;
    }

    /**
     * Parses "name:value,name:value" into a new mutable map with string values, e.g.
     * "debug:true,product:touch" gives two entries; a null or empty string gives an empty map,
     * which getCache relies on for putAll.
     */
    private Map<String,Object> getOptionsFromString(String opts){

        Map<String,Object> options = new HashMap<String, Object>();
        if(StringUtil.isNullOrEmpty(opts)){
            return options;
        }

        for(String kvp : opts.split(",")){
            String parts[] = kvp.split(":");
            options.put(parts[0], parts[1]);
        }

        return options;
    }

    @Doc("sets options for the js directive parser (name:value,...)")
    public void setOptions(String opts){
        _preprocessorOpts.putAll(getOptionsFromString(opts));
        resetContextState();
    }

    private final static String PREPROCESS_DEBUG_TEMPLATE = "debug:%s";
    @Doc("enables the debug option for the js directive parser")
    public void setDebug(boolean debug){
        setOptions(StringUtil.formatString(PREPROCESS_DEBUG_TEMPLATE, debug));
    }

    @Doc("enable / disable deferred override processing (use with optimize)")
    public void setDeferredOverrides(boolean enable){
        _context.deferredOverrides = enable;
        resetContextState();
    }

    public void setIncludePreprocessorTags(boolean enable){
        // Writes a static flag shared by all Statement code; unlike the other option setters it
        // does not reset the context state.
        Statement.IncludeDirectiveTags = enable;
    }

    //endregion

    //region Input States

    private void resetContextState(){
        // Does nothing if neither stage has run; otherwise clears the context and both flags so
        // the next getCache reloads and recalculates. _savedFileSets and _namedPages are kept.
        if(_sorted || _loaded){
            _context.resetAll();
            _sorted = false;
            _loaded = false;
        }
    }

    //endregion

    //region Nested Types

    public class SaveSetCommand extends Command {

        /**
         * Uses getCache(true) so that saving never triggers a first-time calculation, whose
         * includeAll would replace the selection being saved.
         */
        public void execute(String setName){

            _savedFileSets.put(
                setName,
                getCache(true).getEnabledFiles()
            );
        }
    }


    public class RestoreSetCommand extends Command{

        public void execute(String setName){
            // Disables every file, then enables only the members of the named set, so the result
            // equals that snapshot.
            getCache().excludeAll().include(
                _savedFileSets.get(setName)
            );
        }
    }

    /**
     * Common base for the compile sub-commands; adds no members.
     */
    public class BaseCompileCommand extends Command{}

    /**
     * Holds the selection options; subclasses only fix _enable, which decides whether matching
     * files are included or excluded.
     */
    public class BaseFilterCommand extends BaseCompileCommand {

        //region Static Vars

        private final Logger _logger = SenchaLogManager.getLogger();

        //endregion

        //region Non-Static Vars

        protected boolean _enable = false;
        /**
         * Only consulted when including; exclusion never follows dependencies.
         */
        private boolean _recursive = false;
        private boolean _all = false;
        private List<String> _tags = new ArrayList<String>();
        private List<String> _defines = new ArrayList<String>();
        private List<String> _files = new ArrayList<String>();
        private List<String> _setNames = new ArrayList<String>();
        /**
         * Inverts the whole filter chain, not just one option.
         */
        private boolean _not = false;

        //endregion

        //region Framework

        protected BaseFilterCommand(){
            super();
            // Runs a full getCache as soon as the command is created, so the graph is built and,
            // on the first run, all files are enabled before any option of this command is
            // applied.
            CompileCommands.this.getCache();
        }

        //endregion

        //region Command Procedural

        public void execute(){

            // Precedence: -all first, then -set names; only if neither is given are tag, class,
            // namespace and file options used.
            if(_all) {
                if(_enable){
                    // The constructor already ran the calculation, so passing true here just
                    // returns the cache without redoing it.
                    CompileCommands.this.getCache(true).includeAll();
                } else {
                    CompileCommands.this.getCache(true).excludeAll();
                }
            } else if(_setNames.size() > 0){
                doSetOperation();
            }
            else {
                doFilter();
            }
        }

        protected void doSetOperation(){
            _logger.debug("performing set name filter");
            SourceFileCache cache = getCache();
            // Sets are applied in the order named, each one added to or removed from the current
            // selection.
            for(String s : _setNames){

                Set<SourceFile> set = _savedFileSets.get(s);

                if(_enable) {
                    cache.include(set);
                } else {
                    cache.exclude(set);
                }
            }
        }

        protected void doFilter(){
            _logger.debug("loading cache filters");
            // Collects up to three filters, one each for tags, class-name patterns and file names,
            // built only for the options that were given.
            FilterChain<SourceFile> filters = new FilterChain<SourceFile>();

            if(_tags.size() > 0){
                filters.add(new TagFilter(
                    _tags.toArray(
                        new String[_tags.size()]
                    )
                ));
            }

            if(_defines.size() > 0) {
                filters.add(
                    new DefineFilter(
                        _defines.toArray(
                            new String[_defines.size()]
                        )
                    )
                );
            }

            if(_files.size() > 0){
                filters.add(new NameFilter(
                    _files.toArray(
                        new String[_files.size()]
                    )
                ));
            }

            // Inclusive mode is turned off for -not, the same way the ignore filter rejects its
            // matches.
            filters.setInclusive(!_not);
            SourceFileCache cache = getCache();
            _logger.debug("filtering cache");

            if(_enable) {
                if(_recursive){
                    // Enables matching files together with all of their transitive dependencies.
                    cache.enableTransitiveDependencies(filters);
                } else {
                    cache.include(filters);
                }
            } else{
                cache.exclude(filters);
            }
        }

        //endregion

        //region Properties

        @Doc("Enable traversal of dependency relationships when selecting files")
        public void setRecursive(boolean enable) { _recursive = enable; }

        @Doc("Selects all files with the specified '//@tag' values")
        public void setTag(String tag){
            // Each call appends, so repeated -tag options accumulate.
            Collections.addAll(_tags, tag.split(","));
        }

        @Doc("Selects the specified file names (supports glob patterns)")
        public void setFile(String filename){ Collections.addAll(_files, filename.split(",")); }

        @Doc("Selects all files with class definitions in the given namespace(s)")
        public void setNamespace(String namespace){
            for(String ns : namespace.split(",")) {
                // Builds a pattern matching the namespace itself or anything under it, e.g.
                // "Ext.grid" gives "^Ext.grid($|\.)", matching Ext.grid and Ext.grid.Panel but not
                // Ext.gridx.
                _defines.add(StringUtil.formatString("^%s($|\\.)", ns));
            }
        }

        @Doc("Selects files according to the specified class names")
        public void setClass(String classes){
            for(String cls: classes.split(",")) {
                // Anchored at both ends, e.g. "Ext.Panel" gives "^Ext.Panel$", which matches only
                // that exact name.
                _defines.add(StringUtil.formatString("^%s$", cls));
            }
        }

        @Doc("Selects files based on a previously named set created via a 'save' command (ignores other options)")
        public void setSet(String setnames){
            //noinspection ResultOfMethodCallIgnored
            Collections.addAll(_setNames, setnames.split(","));
        }

        @Doc("select all files in global cache (ignores other options)")
        public void setAll(boolean enable) { _all = enable; }

        @Doc("inverts the matching criteria")
        public void setNot(boolean enable){ _not = enable;}

        //endregion
    }

    public class ExcludeCommand extends BaseFilterCommand{
        /**
         * _enable is assigned after the base constructor has already run getCache, which does not
         * read it.
         */
        protected ExcludeCommand(){
            super();
            _enable = false;
        }
    }

    public class IncludeCommand extends BaseFilterCommand{
        protected IncludeCommand(){
            super();
            _enable = true;
        }
    }

    /**
     * Behaves like include, except that the selection is cleared first, so the result holds only
     * what this command selects.
     */
    public class UnionCommand extends IncludeCommand {

        public UnionCommand(){ super(); }

        public void execute(){
            //Since union implies that the set must be empty prior to including files.
            getCache().excludeAll();
            super.execute();
        }
    }

    /**
     * Shared output handling: an output file and the choice between overwriting it and appending
     * to it.
     */
    public class BaseOutputCommand extends BaseCompileCommand {

        //region Non-Static Vars

        private String _outputFile;
        private boolean _append = false;

        //endregion

        //region Property Interfaces

        @Doc("Appends output to output file instead of overwriting output file")
        public void setAppend(boolean enable) { _append = enable; }
        public boolean getAppend(){ return _append; }

        public String getOutputFile() { return _outputFile; }

        @Required
        @Doc("the output file name")
        public void setOutputFile(String file){
            _outputFile = file;
            PathUtil.ensurePathExists(
                    new File(file)
                        .getAbsoluteFile()
                        .getParentFile()
            );
        }

        //endregion

        //region Framework

        protected BaseOutputCommand(){ };

        //endregion

        protected void writeData(String data){

            // Appends only when -append is on and the file already exists; in every other case the
            // file is written fresh.
            String file = getOutputFile();
            if(getAppend() && (new File(getOutputFile())).exists()) {
                _logger.info("Appending concatenated output to file {}", file);
                FileUtil.appendFile(file, data);
            }

            else
            {
                _logger.info("Concatenating output to file {}", file);
                FileUtil.writeFile(file, data);
            }
        }
    }

    /**
     * Optimizer flags are collected on one Optimizer instance and applied to the full, calculated
     * cache in execute.
     */
    public class OptimizeCommand extends BaseCompileCommand {

        //region Non-Static Vars

        private Optimizer _optimizer = new Optimizer();

        //endregion

        //region Properties

        @Doc("enables / disables class definition optimizations (default: false)")
        public void setDefineRewrite(boolean enable){
            _optimizer.enableDefineRewrites = enable;
        }

        public void setDefinePreprocessor(boolean enable){
            _optimizer.enableDefinePreprocessor = enable;
        }

        @Doc("enables / disables class system metadata inclusion in optimized output")
        public void setIncludeMetadata(boolean include) {
            _optimizer.includeMetadata = include;
        }

        //endregion

        //region Framework

        protected OptimizeCommand(){
            super();
        }

        public void execute(){
            _optimizer.build(CompileCommands.this.getCache());
        }

        //endregion
    }

    /**
     * Builds the output in memory in a fixed order: namespace declarations, optional metadata,
     * then the enabled sources, followed by optional stripping or compression, and optional
     * sandbox wrapping.
     */
    public class ConcatenateCommand extends BaseOutputCommand {

        //region Non-Static Vars

        private boolean _stripComments = false;
        private boolean _compress = false;
        private boolean _includeNamespaceStatements = false;
        private boolean _includeNamespaceBlock = false;
        private boolean _includeMetadataBlock = false;
        /**
         * Set by whichever compression option ran last; disabling any of them clears both the flag
         * and the compressor, e.g. -closure then -yui=false leaves no compression.
         */
        private Compressor _compressor;
        private boolean _sandbox;
        private String _sandboxJsPrefix;
        private String _sandboxCssPrefix;

        //endregion

        //region Properties

        @Doc("Compress generated file using default compressor (YUI)")
        public void setCompress(boolean enable) {
            _compress = enable;
            if(enable){
                _compressor = new YuiJavascriptCompressor();
            } else {
                _compressor = null;
            }
        }
        public boolean getCompress() { return _compress; }

        @Doc("Compress generated file using YUI Compressor")
        public void setYui(boolean enable) {
            _compress = enable;
            if(enable){
                _compressor = new YuiJavascriptCompressor();
            } else {
                _compressor = null;
            }
        }
        public boolean getYui(){
            // True only while compression is on and the active compressor is exactly the YUI
            // class.
            return _compress && _compressor != null && _compressor.getClass().equals(YuiJavascriptCompressor.class);
        }

        @Doc("Compress generate file using Closure Compiler")
        public void setClosure(boolean enable) {
            _compress = enable;
            if(enable){
                _compressor = new ClosureCompressor();
            } else {
                _compressor = null;
            }
        }
        public boolean getClosure(){
            return _compress && _compressor != null && _compressor.getClass().equals(ClosureCompressor.class);
        }

        @Doc("Compress generate file using uglify-js")
        public void setUglify(boolean enable) {
            _compress = enable;
            if(enable){
                _compressor = new UglifyCompressor();
            } else {
                _compressor = null;
            }
        }
        public boolean getUglify() {
            return _compress && _compressor != null && _compressor.getClass().equals(UglifyCompressor.class);
        }

        @Doc("Strip comments from the generated file")
        public void setStripComments(boolean enable){
            _stripComments = enable;
        }

        /**
         * Expects "jsPrefix:cssPrefix"; the first part is the JS prefix and the second the CSS
         * prefix passed to the sandbox template.
         */
        public void setSandbox(String prefixes){
            _sandbox = true;
            String parts[] = prefixes.split(":");
            _sandboxJsPrefix = parts[0];
            _sandboxCssPrefix = parts[1];
        }

        public void setBlockNamespaceStyle(boolean enable){ _includeNamespaceBlock = enable; }

        public void setStatementsNamespaceStyle(boolean enable){
            _includeNamespaceStatements = enable;
        }
        public void setMetadataBlock(boolean enable){
            _includeMetadataBlock = enable;
        }

        //endregion

        //region Framework

        protected ConcatenateCommand(){
            super();
        }

        //endregion

        //region Command Procedural

        public void execute(@Configures("output-file") String outPath) {
            // A non-empty positional argument overrides the -output-file option, which also
            // creates its folder.
            if(!StringUtil.isNullOrEmpty(outPath)) {
                setOutputFile(outPath);
            }
            SourceFileCache cache = CompileCommands.this.getCache();
            StringBuilderWriter writer = new StringBuilderWriter();

            NamespaceBuilder nsBuilder = new NamespaceBuilder();
            SimpleConcatenator concat = new SimpleConcatenator();
            // If both namespace styles are enabled, the block style wins and the statement style
            // is not emitted.
            if(_includeNamespaceBlock) {
                nsBuilder.assignmentStyle = false;
                nsBuilder.doConcat(cache, writer);
            } else if(_includeNamespaceStatements) {
                nsBuilder.assignmentStyle = true;
                nsBuilder.doConcat(cache, writer);
            }

            if(_includeMetadataBlock){
                MetaDataGenerator metaGen = new AliasesMetaDataGenerator();
                // store the format string as a local because it must be in the generated output intact
                String formatTokensDelim = "{0}";
                metaGen.setTpl("Ext._aliasMetadata = " + formatTokensDelim + ";\n");
                metaGen.doConcat(cache, writer);

                metaGen = new AlternateNamesMetaDataGenerator();
                // store the format string as a local because it must be in the generated output intact
                formatTokensDelim = "{0}";
                metaGen.setTpl("Ext._alternatesMetadata = " + formatTokensDelim + ";");
                metaGen.doConcat(cache, writer);
            }

            // Only enabled files are written; the SimpleConcatenator that writes them was created
            // above but is used only here.
            concat.doConcat(CompileCommands.this.getCache(), writer);
            String data = writer.getBuilder().toString();
            // The text is already copied out, so the buffer can be cleared before the possibly
            // slow compression step.
            writer.resetBuilder();

            // When both are requested, compression runs and comment stripping is skipped.
            if(_stripComments && !_compress){
                _logger.info("Removing comments from output data");
                data = StripJS.strip(data, true, true, true, false);
            } else if(_compress && _compressor != null) {
                _logger.info("Compressing data with {}", _compressor.getClass().getSimpleName());
                data = _compressor.compress(data);
            }

            // Wrapping happens after compression, so the sandbox template text itself is never
            // compressed.
            if(_sandbox){
                data = evaluateSandbox(data);
            }

            super.writeData(data);
        }

        private String evaluateSandbox(String data){

            // The template gets three values: cssPrefix, jsPrefix and the finished data, which it
            // embeds via the XTemplate transformer.
            String tpl = FileUtil.readFile(getSandboxTemplate());
            Map<String,Object> context = new HashMap<String, Object>();
            context.put("cssPrefix", _sandboxCssPrefix);
            context.put("jsPrefix", _sandboxJsPrefix);
            context.put("data", data);
            XTemplateTransformer tx = new XTemplateTransformer();
            return tx.transform(tpl, context);
        }

        private String getSandboxTemplate(){

            String filename = "sandbox-template.js.tpl";

            _logger.trace("resolving {}", filename);
            // Only the framework config folder is searched; if the template is not there the build
            // fails with an ExBuild.
            File file = new File(getFrameworkConfigPath(), filename);
            if(file.exists()){
                return PathUtil.getAbsolutePath(file);
            }

            throw new ExBuild("Failed to locate sandbox template file {0}", filename);
        }

        //endregion
    }

    /**
     * One data-type option picks the generator and captures the cache; the format options set the
     * line template. If several data types are given, the last one wins.
     */
    public class MetadataCommand extends BaseOutputCommand {

        //region Non-Static Vars

        private MetaDataGenerator _concatenator = null;
        private SourceFileCache _cache = null;
        private String _template = null;
        private String _separator = null;
        /**
         * Passed to generators that implement TextFormatting; the JSON and JSONP options turn it
         * off.
         */
        private boolean _isText = true;
        private String _basePath = null;

        //endregion

        //region Property Interfaces

        @Doc("Generate dynamic loader path information")
        @DocGroup("Data Type")
        @DocGroupDescription("Choose one of the following options")
        public void setLoaderPaths(boolean enable) {
            _concatenator = new LoaderPathsMetaDataGenerator();
            // getCache(true) keeps the current selection without triggering a dependency
            // calculation.
            _cache = getCache(true);
        }

        @Doc("Generate class name to alias information")
        @DocGroup("Data Type")
        public void setAlias(boolean enable) {
            _concatenator = new AliasesMetaDataGenerator();
            _cache = getCache(true);
        }

        @Doc("Generate class alternate name information")
        @DocGroup("Data Type")
        public void setAlternates(boolean enable) {
            _concatenator = new AlternateNamesMetaDataGenerator();
            _cache = getCache(true);
        }

        @Doc("Generate source file name information")
        @DocGroup("Data Type")
        public void setFilenames(boolean enable) {
            _concatenator = new FileNamesMetaDataGenerator();
            // Unlike the other data types, this one calls the full getCache, so the dependency
            // graph is calculated before the file names are written.
            _cache = getCache();
        }

        @Doc("Generate symbol information")
        @DocGroup("Data Type")
        public void setDefinitions(boolean enable) {
            _concatenator = new DefinitionsMetaDataGenerator();
            _cache = getCache(true);
        }

        @Doc("Generate a class definition manifest file")
        @DocGroup("Data Type")
        public void setManifest(boolean enable) {
            _concatenator = new ManifestMetadataGenerator();
            _cache = getCache(true);
            // Manifest output is forced to JSON; a later -jsonp or -tpl option can still replace
            // the template.
            setJson(true);
        }

        @Doc("Set the base path for relative path references")
        public void setBasePath(String path) {
            _basePath = path;
        }

        @Doc("Generate data in JSON format")
        @DocGroup("Format")
        @DocGroupDescription("Choose one of the following options")
        public void setJson(boolean v) {
            _isText = false;
            _template = "{0}";
        }

        @Doc("Generate data in JSONP format using the given function")
        @DocGroup("Format")
        public void setJsonp(String wrapper) {
            _isText = false;
            // Wraps the data in a call, e.g. "onData" gives the template "onData({0});".
            _template = wrapper + "({0});";
        }

        @Doc("The line template for generating filenames as text (e.g. <script src=\"{0}\"></script>)")
        @DocGroup("Format")
        public void setTpl(String tpl){
            _template = tpl;
        }

        @Doc("The delimiter character used to separate multiple templates")
        public void setSeparator(String sep){
            _separator = sep;
        }

        //endregion

        //region Framework

        protected MetadataCommand(){ }

        //endregion

        public void execute() {

            StringBuilderWriter writer = new StringBuilderWriter();

            if(_basePath == null)
            {
                // Without -base-path, relative paths are computed from the output file's folder,
                // so an output file must be set first.
                _basePath = new File(getOutputFile()).getAbsoluteFile().getParent().toString();
            }

            // Without a template the generator keeps its own default format.
            if(_template != null)
            {
                _concatenator.setTpl(_template);
            }

            // Only generators implementing TextFormatting receive the text/JSON choice; others
            // ignore it.
            if (_concatenator instanceof TextFormatting) {
                ((TextFormatting) _concatenator).setText(_isText);
            }

            if (_separator != null) {
                _concatenator.setSeparator(_separator);
            }

            _concatenator.setBasePath(_basePath);
            _concatenator.doConcat(_cache, writer);
            super.writeData(writer.getBuilder().toString());
        }
    }

    /**
     * Compiles an HTML page, registers the page's scripts in the context with a load order, and
     * either remembers the page by name or writes its classes file right away.
     */
    public class PageCommand extends ConcatenateCommand {

        //region Non-Static Vars

        private String _inputFile;
        private String _allClassesFile;
        private String _name;
        private List<String> _scriptsToAdd = new ArrayList<String>();
        private String _outputPage;

        //endregion

        //region Properties

        public PageCommand(){ super(); }

        @Doc("sets a reference name for the page")
        public void setName(String name){
            _name = name;
        }

        @Doc("the html page to process")
        public void setInputFile(String filename){
            _inputFile = filename;
        }

        @Required
        @Doc("the output html page")
        public void setOutputPage(String filename){
            _outputPage = filename;
        }

        public String getOutputPage(){ return _outputPage; }

        @Doc("the name of the js file containing the concatenated output")
        public void setClassesFile(String filename){
            _allClassesFile = filename;
        }

        /**
         * Exposes the inherited output-file option under the name all-classes-file.
         */
        @Alias("all-classes-file")
        public void setOutputFile(String file){ super.setOutputFile(file); }

        @Doc("inject the given script path into the generated markup ahead of the all classes file")
        public void setScripts(String scriptName){
            // Each call adds one script path; the value is not split on commas.
            _scriptsToAdd.add(scriptName);
        }

        //endregion

        //region Command Procedural

        @SuppressWarnings("ResultOfMethodCallIgnored")
        public void execute(@Configures("output-page") String name) {
            try {
                if(!StringUtil.isNullOrEmpty(name)) {
                    // A non-empty positional argument overrides the -output-page option.
                    setOutputPage(name);
                }

                // A fresh random subfolder per compilation keeps generated files of different
                // pages apart; it lies under the temp dir, which is on the class path.
                File temp = new File(getTempDir(), UUID.randomUUID().toString());
                temp.mkdir();

                MarkupCompiler compiler = new MarkupCompiler();
                if (!StringUtil.isNullOrEmpty(_allClassesFile)) {
                    compiler.setAllClassesFile(_allClassesFile);
                }

                for (String script : _scriptsToAdd) {
                    compiler.addScript(script);
                }

                _logger.info("Compiling page {}", _name);
                compiler.compile(_inputFile, getOutputPage(), temp.getAbsolutePath(), _name);

                // Chains the page's script resources in order: each one requires the file before
                // it, and when the page needs bootstrap the first requires "@core". The chain runs
                // across all compiled pages, so a later page's first resource requires the
                // previous page's last one.
                SourceFile fileWas = null;
                List<CompiledPage> pages = compiler.getPages();
                for (CompiledPage page : pages) {
                    for (MarkupCompileDirectiveProcessor.JsResource res : page.resources) {
                        if(_logger.isTraceEnabled()) {
                            _logger.trace("loading file {}", res.absolutePath);
                        }
                        SourceFile sf = CompileCommands.this._context.getSourceFile(new File(res.absolutePath));

                        if (sf == null) {
                            _logger.error("source file for {} was null", res.absolutePath);
                            // A resource the context does not know aborts the page with an
                            // ExBuild.
                            throw new ExBuild("source file was null").raise();
                        }

                        if (fileWas != null) {
                            sf.getRequiredFileNames().add(fileWas.getFile().getAbsolutePath());
                        } else if (page.requiresBootstrap) {
                            sf.getRequiredDefines().add("@core");
                        }

                        fileWas = sf;
                    }
                }

                // Forces the next getCache to reload the class path, including this compilation's
                // temp folder, and to rebuild the dependency graph.
                CompileCommands.this.resetContextState();
                // Only the first compiled page is registered or concatenated.
                CompiledPage page = compiler.getPages().get(0);
                if (!StringUtil.isNullOrEmpty(_name)) {
                    // A named page is only recorded here; its file set is computed on the next
                    // full getCache and can then be used with -set=name.
                    CompileCommands.this._namedPages.put(_name, page);
                } else {
                    _logger.debug("no name specified, compiling page immediately");
                    // The classes file is written next to the output page, using the file name the
                    // compiler chose for the page.
                    File classesFile = new File(new File(getOutputPage()).getParentFile(), page.classesFileName);
                    SourceFileCache cache = CompileCommands.this.getCache();
                    cache.excludeAll();
                    _logger.debug("enabling all dependencies for tag '{}'", page.tagName);
                    // Selects the page's tagged files and their dependencies, replacing any
                    // earlier selection.
                    cache.enableTransitiveDependencies(new TagFilter(page.tagName));
                    // The path passed here overrides any all-classes-file option for this run.
                    super.execute(classesFile.getAbsolutePath());
                }
            } catch(Exception ex){
                _logger.error("Error executing page compilation {}", ex.getMessage());
                // Any failure, including the ExBuild raised above, is logged and rethrown wrapped
                // in a new ExBuild.
                throw new ExBuild(ex).raise();
            }
        }

        //endregion
    }

    /**
     * Combines saved sets and/or the current selection by counting, for each file, how many of the
     * sets contain it.
     */
    public class IntersectCommand extends BaseCompileCommand{

        //region Non-Static Vars

        private List<String> _setNames = new ArrayList<String>();
        /**
         * -1 means a file must appear in every listed set.
         */
        private int _minMatch = -1;
        private String _outputSetName;

        //endregion

        //region Properties

        public IntersectCommand(){ super(); }

        @Doc("the name of the resultant intersected set")
        public void setName(String name){ _outputSetName = name; }

        @Doc("intersects the specified sets")
        public void setSets(String names){
            for(String name : names.split(",")) {
                _setNames.add(name);
            }
        }

        @Doc("sets the minimum number of sets containing a file to cause a match (-1 = all)")
        public void setMinMatch(int min){
            _minMatch = min;
        }

        //endregion

        public void execute(){
            // Calls the full getCache so the graph exists before "." captures the current
            // selection.
            SourceFileCache cache = CompileCommands.this.getCache();

            List<Set<SourceFile>> sets = new ArrayList<Set<SourceFile>>();
            for(String name : _setNames){
                // "." refers to the currently enabled files
                if(".".equals(name)){
                    sets.add(cache.getEnabledFiles());
                } else {
                    sets.add(_savedFileSets.get(name));
                }
            }

            Set<SourceFile> union = new HashSet<SourceFile>();
            Set<SourceFile> intersect = new HashSet<SourceFile>();

            for(Set<SourceFile> s : sets){
                union.addAll(s);
            }

            // The threshold is capped at the number of sets, e.g. with three sets: -1 gives 3, 2
            // gives 2, and 5 gives 3; with 0 every file in the union matches.
            int min = (_minMatch == -1 ? sets.size() : Math.min(_minMatch, sets.size()));
            int count;
            for(SourceFile sf : union){
                count = 0;
                for(Set<SourceFile> set : sets){
                    if(set.contains(sf)){
                        count++;
                    }
                }
                if(count >= min){
                    if(_logger.isDebugEnabled()) {
                        _logger.debug("Adding '{}' to intersect", sf.getFile().getAbsolutePath());
                    }
                    intersect.add(sf);
                }
            }

            // The result is saved only when a name is given, but it always becomes the new enabled
            // selection.
            if(!StringUtil.isNullOrEmpty(_outputSetName)){
                _savedFileSets.put(_outputSetName, intersect);
            }

            cache.excludeAll().include(intersect);
        }
    }

    public class ShowIgnoredCommand extends BaseCompileCommand {

        public ShowIgnoredCommand(){ super(); }

        public void execute(){
            // Only loading is needed, so the ignore filter and class paths are in place without a
            // dependency calculation.
            getCache(true);
            Set<File> excludes = _context.listIgnoredFiles(_classPaths.toArray(new String[_classPaths.size()]));
            for(File f : excludes){
                _logger.info("IGNORED : {}", f.getAbsolutePath());
            }
        }
    }

    //endregion

    //region Implicit Properties

    @Doc("exclude files from the compilation set")
    public ExcludeCommand createExclude(){
        // Each factory returns a new command bound to this instance; include and exclude run a
        // full getCache while being constructed.
        return new ExcludeCommand();
    }

    @Doc("include files into the compilation set")
    public IncludeCommand createInclude(){
        return new IncludeCommand();
    }

    public OptimizeCommand createOptimize() { return new OptimizeCommand(); }

    @Doc("produce a concatenated build")
    public ConcatenateCommand createConcatenate(){
        return new ConcatenateCommand();
    }

    @Doc("produce class metadata")
    public MetadataCommand createMetadata() { return new MetadataCommand(); }

    @Doc("remembers the currently enabled file state by a name")
    public SaveSetCommand createSave(){
        return new SaveSetCommand();
    }

    @Doc("alias for 'exclude +all and include -set=<set-name>'")
    public RestoreSetCommand createRestore(){
        return new RestoreSetCommand();
    }

    @Doc("alias for 'exclude +all and include ...'")
    public UnionCommand createUnion() {
        return new UnionCommand();
    }

    @Doc("compiles a page")
    public PageCommand createPage(){
        return new PageCommand();
    }

    @Doc("create a new save set by intersecting existing sets")
    public IntersectCommand createIntersect(){ return new IntersectCommand(); }


    @Doc("displays ignored files from the current classpath")
    public ShowIgnoredCommand createShowIgnored(){ return new ShowIgnoredCommand(); }

    //endregion

    @Override public void doDestroy() {
        super.doDestroy();
        // Removes the scratch folder created by the constructor, which holds the page compilation
        // outputs.
        if(_tempDir != null){

            _logger.debug("removing tempdir {}", _tempDir.getAbsolutePath());
            FileUtil.delete(_tempDir);
        }
    }

    //endregion

    //region Property Interfaces

    public interface TextFormatting {
        /**
         * Implemented by metadata generators that can emit either plain text or JSON;
         * MetadataCommand sets the choice before generating.
         */
        boolean isText();
        void setText(boolean text);
    }

    public interface MultiTpl {
        String getSeperator();
        void setSeperator(String seperator);
    }

    //endregion

}
