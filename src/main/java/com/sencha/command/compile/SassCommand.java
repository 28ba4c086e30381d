/*
 * Builds one Sass output file for the current app or package build and, optionally, Ruby require
 * lines for a Ruby config. On first use, loadConfiguration collects etc, var and rule path entries
 * and Ruby paths from the build environment's packages. Later calls to setSassPath, setVarPath and
 * setEtcPath append their entries after those. execute maps the compiler context's enabled classes
 * onto matching .scss files under each entry and writes variable declarations, then @import lines
 * (or inlined file text), then require lines. With Ruby config generation on, an identical output
 * that is no older than its Ruby files is left untouched; otherwise the text is written or
 * appended.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.AppOrPackageEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.PackageEnvironment;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.sources.MetaClassDefinition;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.pkg.Model;
import com.sencha.util.CollectionUtil;
import com.sencha.util.CollectionUtil.Action;
import com.sencha.util.CollectionUtil.Filter;
import com.sencha.util.CollectionUtil.Func;
import com.sencha.util.CollectionUtil.MonadicList;
import com.sencha.util.CollectionUtil.Transformer;
import com.sencha.util.FileUtil;
import com.sencha.util.ObjectUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import static com.sencha.util.CollectionUtil.wrap;

public class SassCommand extends BaseCompileCommand {
	/**
	 * Marks which list an entry came from; in execute only RULE entries emit a resource-path
	 * declaration.
	 */
	public enum PathEntryType
	{
		ETC,
		VAR,
		RULE
	}
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * One configured location: path is a file or directory, resourcePrefix and namespace come from
     * the second and third comma-separated fields of the spec, and pkgName is set only for entries
     * loaded from a package.
     */
    public class SassPathEntry
    {
        public String path;
        public String resourcePrefix;
        public String subPath;
        public String namespace;
        public String pkgName;
        public PathEntryType type;
    }

    /**
     * Rule, var and etc entries are kept apart so execute can emit them in a fixed kind order
     * whatever order they were added in.
     */
    private List<SassPathEntry> _sassPaths = new ArrayList<SassPathEntry>();
    private List<SassPathEntry> _varPaths = new ArrayList<SassPathEntry>();
    private List<SassPathEntry> _etcPaths = new ArrayList<SassPathEntry>();
    private List<String> _rubyPaths = new ArrayList<String>();
    /**
     * Declarations written at the top of the output, from setVariable and, when enabled, from
     * generated class-name flags.
     */
    private List<SassVariable> _variables = new ArrayList<SassVariable>();

    public class SassVariable
    {
        public String name;
        public String value;
    }


    private String _outputFile;
    /**
     * Keeps loadConfiguration to a single run per instance, since both addSassEntry and execute
     * call it.
     */
    private boolean _configLoaded = false;

    public SassCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }
    private boolean _concatenateSources;
    private boolean _includeRules = false;
    private boolean _includeVars = false;
    private boolean _includeEtc = false;
    private boolean _includeClassNameVars = false;
    private boolean _generateRubyConfig = false;
    /**
     * {0}, {1} and {2} in these templates are filled by StringUtil.formatTemplate in execute.
     */
    private String _importTpl = "@import ''{0}'';";
    private String _rubyTpl = "require ''{0}''";
    /**
     * {0} is the package name or "default", {1} the resource prefix and {2} a newline, giving a
     * resource-path variable plus $relative-image-path-for-uis pointing at it.
     */
    private String _resourcePathTpl = "${0}-resource-path: ''{1}'' !default;{2}$relative-image-path-for-uis: ${0}-resource-path;";
    private boolean _appendOutputFile;

    public void setRules(boolean include) {
        _includeRules = include;
    }
    public boolean getRules() {
        return _includeRules;
    }
    public void setRuby(boolean include) {
        _generateRubyConfig = include;
    }
    public boolean getRuby() {
        return _generateRubyConfig;
    }
    public void setVars(boolean include) {
        _includeVars = include;
    }
    public boolean getVars() {
        return _includeVars;
    }
    public void setEtc(boolean include) {
        _includeEtc = include;
    }
    public boolean getEtc() {
        return _includeEtc;
    }
    public void setClassNameVars(boolean include) {
        _includeClassNameVars = include;
    }
    public boolean getClassNameVars() {
        return _includeClassNameVars;
    }

    /**
     * Spec is path[,resourcePrefix[,namespace]]; returns the new entry, or null for an empty spec.
     */
    @Doc("adds sass path entries to rule files (comma separated file or dir paths)")
    public SassPathEntry setSassPath(String path)  {
        return addSassEntry(_sassPaths, path, "sass/src", PathEntryType.RULE);
    }
    @Doc("adds sass path entries to variable files (comma separated file or dir paths)")
    public SassPathEntry setVarPath(String path) {
        return addSassEntry(_varPaths, path, "sass/var", PathEntryType.VAR);
    }
    @Doc("adds sass path entries to etc. files (comma separated file or dir paths)")
    public SassPathEntry setEtcPath(String path) {
        return addSassEntry(_etcPaths, path, "sass/etc", PathEntryType.ETC);
    }
    /**
     * Splits on commas and drops empty pieces; unlike the entry setters it does not trigger
     * configuration loading, so it can run before package Ruby paths are added.
     */
    @Doc("add paths to ruby files to include in generated config.rb")
    public void setRubyPath(String path) {
        for (String p: path.split(",")) {
            if (!StringUtil.isNullOrEmpty(p)) {
                _rubyPaths.add(p);
            }
        }
    }
    public void setConcatenateSources(boolean enable) {
        this._concatenateSources = enable;
    }
    /**
     * Splits at the first colon only, so "$c:rgb(0,0,0)" gives name "$c" and value "rgb(0,0,0)";
     * input without a colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
     */
    public void setVariable(String variables) {
        int sep = variables.indexOf(":");
        String name = variables.substring(0, sep);
        String value = variables.substring(sep + 1, variables.length());
        SassVariable var = new SassVariable();
        var.name = name;
        var.value = value;
        _variables.add(var);
    }
    public boolean getConcatenateSource() {
        return _concatenateSources;
    }
    public void setAppend(boolean enable) {
        this._appendOutputFile = enable;
    }
    public boolean getAppend() {
        return _appendOutputFile;
    }
    public void setOutputFile(String out) {
        _outputFile = out;
    }
    public String getOutputFile() {
        return _outputFile;
    }

    /**
     * Loads configuration first, so package-derived entries always sit ahead of explicit ones.
     * "dir,pfx,My.ns" gives path dir, prefix pfx and namespace My.ns. "dir,,Ns" leaves the prefix
     * null but sets the namespace. Fields past the third are ignored.
     */
    private SassPathEntry addSassEntry(Collection<SassPathEntry> entries, String pathSpec, String subPath, PathEntryType type)
    {
        if (StringUtil.isNullOrEmpty(pathSpec)) return null;
        loadConfiguration();
        _logger.debug("loading path entry {}", pathSpec);
        String[] parts = pathSpec.split(",");
        SassPathEntry entry = new SassPathEntry();
        entry.path = parts[0];
        if (parts.length > 1) {
            String pfx = parts[1];
            if (!StringUtil.isNullOrEmpty(pfx)) {
                entry.resourcePrefix = parts[1];
            }
        }
        if (parts.length > 2) {
            String ns = parts[2];
            if (!StringUtil.isNullOrEmpty(ns)) {
                entry.namespace = parts[2];
            }
        }

        entry.subPath = subPath;
        entry.type = type;
        entries.add(entry);
        return entry;
    }

    /**
     * Output order is: variables, then etc files, var files (list reversed) and rule files, each
     * grouped under its entry's header, then Ruby require lines.
     */
    public void execute() {
        loadConfiguration();

        // write a sass configuration file.

        final CompilerContext ctx = getCompileCommands().getContext();

        // compute suite of enabled classes
        List<SourceFile> enabled = ctx.topoSort().getEnabled();

        // transform list to list of class names fully prefixed
        Transformer<SourceFile, String> cnamexform = new Transformer<SourceFile, String>() {
            @Override
            public void transform(SourceFile item, final List<String> output) {
                // A source file can define several classes; virtual ones are dropped, and the
                // names follow the order of the list from topoSort.
                for (final MetaClassDefinition def : item.getSymbols().getClasses()) {
                    if (!def.isVirtual()) output.add(def.className);
                }
            }
        };
        // classNames is shared by the loader below, so every directory entry is matched against
        // the same enabled classes.
        final MonadicList<String> classNames = CollectionUtil.transform(CollectionUtil.wrap(enabled), cnamexform);

        // switch transform enabled class names into a list of sass files w/ actual paths
        Transformer<SassPathEntry, SassFile> classNameLoader = new Transformer<SassPathEntry, SassFile>() {
            @Override
            public void transform(final SassPathEntry entry, final List<SassFile> output) {

                // A missing path contributes nothing and a plain file is used as-is; a directory
                // yields one SassFile per enabled class whose .scss file exists under it.
                File file = new File(entry.path);
                _logger.debug("checking for directory {}", file.getAbsolutePath());
                if (!file.exists()) return;
                if (new File(entry.path).isFile()) {
                    output.add(new SassFile(entry.path, entry));
                    return;
                }
                output.addAll(CollectionUtil.<String>filter(classNames, new Filter<String>() {
                    @Override
                    public boolean test(String input) {
                        String ns = entry.namespace;
                        // With namespace "MyApp", class "MyApp.view.Main" becomes ".view.Main",
                        // then "view/Main.scss" checked under entry.path. "MyAppX.Foo" fails the
                        // prefix test because of the appended dot. With no namespace,
                        // "Ext.button.Button" maps to "Ext/button/Button.scss".
                        if (!StringUtil.isNullOrEmpty(ns) && !input.startsWith(ns + ".")) return false;
                        if (!StringUtil.isNullOrEmpty(ns)) {
                            input = input.substring(ns.length());
                        }
                        if (input.startsWith(".")) {
                            input = input.substring(1);
                        }
                        input = input.replace(".", "/") + ".scss";
                        File f = new File(entry.path, input);
                        return f.exists();
                    }
                }).transform(
                        new Func<String, SassFile>(){
                            @Override
                            public SassFile map(String path) {
                                // Repeats the filter's mapping so the path built is the one whose
                                // existence was just confirmed, then resolves it against
                                // entry.path.
                                String ns = entry.namespace;
                                if (!StringUtil.isNullOrEmpty(ns)) {
                                    path = path.substring(ns.length());
                                }
                                if (path.startsWith(".")) {
                                    path = path.substring(1);
                                }
                                path = path.replace(".", "/") + ".scss";
                                path = PathUtil.getAbsolutePath(entry.path, path);
                                _logger.debug("adding scss path {}", path);
                                return new SassFile(path, entry);
                            }
                        }
                    )
                );

            }
        };

        final StringBuilder buff = new StringBuilder();
        // _currEntry holds the entry of the previous file; since files arrive entry by entry, each
        // entry's header is written once, before its first file.
        Action<SassFile> proc = new Action<SassFile>() {
            private SassPathEntry _currEntry;
            @Override
            public void process(SassFile input) {
                String inputPath = PathUtil.getCanonicalPath(input.path);
                String outputPath = PathUtil.getCanonicalPath(_outputFile);
                // The import path is made relative to the output file's directory and uses '/'
                // separators, so it resolves from where the output is written.
                String relativePath = PathUtil.convertPathCharsToUnix(PathUtil.getRelativePath(
                        PathUtil.getParentPath(outputPath), inputPath));
                String prefix = input.pathEntry.resourcePrefix;
                // After this default the prefix is never empty, so every RULE entry emits a
                // resource-path declaration.
                if (StringUtil.isNullOrEmpty(prefix))
                    prefix = "images";

                if (relativePath.endsWith("/"))
                    relativePath = relativePath.substring(0, relativePath.length() - 1);
                // Dropping ".scss" turns ".../view/Main.scss" into ".../view/Main" for the @import
                // line.
                if (relativePath.endsWith(".scss"))
                    relativePath = relativePath.substring(0, relativePath.length() - 5);

                _logger.debug("processing sass entry {}", relativePath);
                // Concatenation inlines the file's text read from its canonical path; otherwise a
                // single @import line is written.
                String data = _concatenateSources ? FileUtil.readUnicodeFile(inputPath) : StringUtil.formatTemplate(_importTpl, relativePath);
                // Compares entry identity, so two entries with equal fields still each get their
                // own header.
                if (input.pathEntry != _currEntry) {
                    if (!StringUtil.isNullOrEmpty(input.pathEntry.pkgName))
                        buff.append(StringUtil.formatString("/* including package %s */", input.pathEntry.pkgName)).append(StringUtil.NewLine);
                    // "default" is passed as the fallback name for entries loaded without a
                    // package.
                    if (input.pathEntry.type == PathEntryType.RULE && !StringUtil.isNullOrEmpty(prefix))
                        buff
                                .append(StringUtil.formatTemplate(_resourcePathTpl, ObjectUtil.toString(input.pathEntry.pkgName, "default", "default"), prefix, StringUtil.NewLine))
                                .append(StringUtil.NewLine);
                    _currEntry = input.pathEntry;
                }
                buff.append(data).append(StringUtil.NewLine);
            }
        };



        // Covers every non-virtual class in the current scope, not only enabled ones. For example,
        // "Ext.button.Button" becomes "$include-ext-button-button" with its source file's enabled
        // flag as the value.
        if (_includeClassNameVars) {
            // generate class name vars
            // for each class that is not virtual, create a bool var.
            // $include-classname: true
            // value is whether the class's source file is enabled
            Map<String, MetaClassDefinition> classes = CollectionUtil.wrap(ctx.getCurrentScope().getScopeSymbols().getAllClasses().values())
                .filter(new CollectionUtil.Filter<MetaClassDefinition>(){
                @Override
                public boolean test(MetaClassDefinition input) {
                    return !input.isVirtual();
                }
            }).map(new CollectionUtil.Func<MetaClassDefinition, String>(){
                @Override
                public String map(MetaClassDefinition i) {
                    return i.className;
                }
            });
            // Plain String order, so uppercase names sort before lowercase ones.
            Comparator<String> comp = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            };
            // Sorting makes the generated block stable between runs, which the unchanged-output
            // check below relies on.
            List<String> allNames = CollectionUtil.wrap(classes.keySet()).sort_2(comp);
            for (String className : allNames) {
                String formattedName = className.toLowerCase().replace(".", "-");
                SassVariable var = new SassVariable();
                var.name = StringUtil.formatString("$include-%s", formattedName);
                var.value = StringUtil.formatString("%s", classes.get(className).getSourceFile().getEnabled());
                _variables.add(var);
            }
        }
        // Explicit setVariable values come before generated class-name flags because both share
        // this list.
        for (SassVariable var : _variables) {
            buff.append(var.name).append(": ").append(var.value).append(";").append(StringUtil.NewLine);
        }


        // After loading an app, vars are stored as reversed non-theme packages, then theme, then
        // app. Reversing here emits app vars first, then theme vars, then the non-theme packages
        // in their original order.
        MonadicList<SassFile> files = new MonadicList<SassFile>(new ArrayList<SassFile>());
        if (_includeEtc)
            files.append(CollectionUtil.transform(_etcPaths, classNameLoader));
        if (_includeVars)
            files.append(CollectionUtil.wrap(_varPaths).reverse().transform(classNameLoader));
        if (_includeRules)
            files.append(CollectionUtil.transform(_sassPaths, classNameLoader));

        final CompileCommands commands = this.getCompileCommands();

        // always register paths with compile commands
        CollectionUtil.copy(_etcPaths).append(_varPaths).append(_sassPaths).apply(new Action<SassPathEntry>() {
            @Override
            public void process(SassPathEntry input) {
                commands.registerSassPath(input.path);
            }
        });
        
        // Runs after the variable lines, so imports and inlined sources follow all declarations in
        // buff.
        files.apply(proc);

        boolean skipOutput = false;
        // skipOutput is only computed here, so without Ruby config generation the output is always
        // written.
        if (_generateRubyConfig) {
            wrap(_rubyPaths).apply(new Action<String>() {
                @Override
                public void process(String input) {
                    commands.registerRubyPath(input);
                }
            });
            // get the latest modified timestamp of the ruby files
            // if the output is unchanged and not older than them, don't bother writing it (optimization)
            long lastUpdate = 0l;
            for (String path : _rubyPaths) {
                if (StringUtil.isNullOrEmpty(path)) continue;
                File rbFile = PathUtil.getCanonicalFile(path);
                if (rbFile.exists() && rbFile.isFile()) {
                    if (rbFile.lastModified() > lastUpdate)
                        lastUpdate = rbFile.lastModified();
                    // Each require path is relative to the output file's directory; only existing
                    // regular files are required.
                    File target = PathUtil.getCanonicalFile(this.getOutputFile()).getParentFile();
                    String relPath = PathUtil.getRelativePath(target.getAbsolutePath(), rbFile.getAbsolutePath());
                    buff.append(StringUtil.formatTemplate(_rubyTpl, relPath)).append(StringUtil.NewLine);
                }
            }
            File configFile = new File(this.getOutputFile());
            if (configFile.exists()) {
                String data = FileUtil.readFile(configFile);
                String newData = buff.toString();
                // Both conditions are needed: identical text alone would miss a Ruby file edited
                // after the output was last written.
                if (data.equals(newData) && lastUpdate <= configFile.lastModified()) {
                    skipOutput = true;
                }
            }
        }

        if (!skipOutput) {
            String outfile = this.getOutputFile();
            // Append mode adds the whole buffer to the file's end, so repeated runs accumulate
            // content.
            if (_appendOutputFile) {
                _logger.info("appending sass content to {}", outfile);
                FileUtil.appendFile(outfile, buff.toString());
            } else {
                _logger.info("writing sass content to {}", outfile);
                FileUtil.writeFile(outfile, buff.toString());
            }
        }
    }

    /**
     * Pairs a resolved path with its entry so proc can read the entry's prefix, type and package
     * name.
     */
    public class SassFile
    {
        public String path;
        public SassPathEntry pathEntry;
        public SassFile(String path, SassPathEntry entry) {
            this.path = path;
            this.pathEntry = entry;
        }
    }

    /**
     * Appends the prefix and namespace to each configured path. With prefix "pkg/images" and
     * namespace "Pkg", "sass/etc" becomes "sass/etc,pkg/images,Pkg". With no prefix and namespace
     * "Ns" it becomes "sass/etc,,Ns", giving an empty resource prefix. Each resulting entry is
     * stamped with the package name for headers.
     */
    private void loadPackagePaths(AppOrPackageEnvironment pkg, String prefix, String namespace, boolean etc, boolean vars, boolean rules, boolean ruby) {
        String pkgName = pkg.getModelName();
        _logger.debug("loading paths for package {}", pkgName);
        // Normalised to "" so the namespace can be appended and the emptiness test below sees one
        // form.
        if (StringUtil.isNullOrEmpty(prefix)) prefix = "";
        if (!StringUtil.isNullOrEmpty(namespace)) {
            prefix += "," + namespace;
        }
        if (etc) {
            for (String p: pkg.getSassEtcPath().split(",")) {
                String path = StringUtil.isNullOrEmpty(prefix) ? p : p + "," + prefix;
                SassPathEntry spe = setEtcPath(path);
                if (spe != null) spe.pkgName = pkgName;
            }
        }
        if (rules) {
            for (String p: pkg.getSassSrcPath().split(",")) {
                String path = StringUtil.isNullOrEmpty(prefix) ? p : p + "," + prefix;
                SassPathEntry spe = setSassPath(path);
                if (spe != null) spe.pkgName = pkgName;
            }
        }
        if (vars) {
            for (String p: pkg.getSassVarPath().split(",")) {
                String path = StringUtil.isNullOrEmpty(prefix) ? p : p + "," + prefix;
                SassPathEntry spe = setVarPath(path);
                if (spe != null) spe.pkgName = pkgName;
            }
        }
        if (ruby) {
            for (String p: pkg.getSassRubyPath().split(",")) {
                setRubyPath(p);
            }
        }
    }
    /**
     * Leaves the resource prefix empty, so proc later falls back to "images" for these entries.
     */
    private void loadPackagePathsNoPrefix(Collection<? extends AppOrPackageEnvironment> packages) {
        loadPackagePathsNoPrefix(packages, true, true, true, true);
    }
    private void loadPackagePathsNoPrefix(Collection<? extends AppOrPackageEnvironment> packages, boolean etc, boolean vars, boolean rules, boolean ruby) {
        for (AppOrPackageEnvironment p : packages) {
            String namespace = null;
            // An optional sass.namespace config property limits directory matching to classes
            // under that namespace.
            if (p.hasPrefixedConfigProperty("sass.namespace")) {
                namespace = p.getPrefixedConfigProperty("sass.namespace").toString();
            }
            loadPackagePaths(p, null, namespace, etc, vars, rules, ruby);
        }
    }
    private void loadPackagePaths(Collection<? extends AppOrPackageEnvironment> packages) {
        loadPackagePaths(packages, true, true, true, true);
    }
    /**
     * Gives each package the resource prefix "<modelName>/images", so its assets resolve under its
     * own name.
     */
    private void loadPackagePaths(Collection<? extends AppOrPackageEnvironment> packages, boolean etc, boolean vars, boolean rules, boolean ruby) {
        for (AppOrPackageEnvironment p : packages) {
            _logger.debug("loading sass for package {}", p.getModelName());
            String namespace = null;
            if (p.hasPrefixedConfigProperty("sass.namespace")) {
                namespace = p.getPrefixedConfigProperty("sass.namespace").toString();
            }
            String name = p.getModelName();
            loadPackagePaths(p, name + "/images", namespace, etc, vars, rules, ruby);
        }
    }

    /**
     * The theme and the framework package are removed by name from the plain requirements, and the
     * framework package from the theme list too. Theme entries carry no prefix, while other
     * packages get their name-based prefix. The app's own entries are loaded last in every list.
     */
    private void loadApplicationConfiguration(AppEnvironment app) {
        _logger.debug("loading application config data");
        final PackageEnvironment theme = app.getThemePackageEnvironment();
        // An app without a theme keeps all its required packages.
        Collection<PackageEnvironment> reqs = wrap(app.getRequiredPackagesNoThemes()).<PackageEnvironment>filter(new Filter<PackageEnvironment>() {
            @Override
            public boolean test(PackageEnvironment input) {
                // an app without a theme keeps all its required packages
                return theme == null || !input.getModel().getName().equals(theme.getModel().getName());
            }
        });
        Collection<PackageEnvironment> themeReqs = app.getThemePackageEnvironments();

        FrameworkEnvironment fe = app.getFrameworkEnvironment();
        if (fe != null && fe.getPackageEnvironment() != null) {
            final PackageEnvironment pe = fe.getPackageEnvironment();
            themeReqs = wrap(themeReqs).<PackageEnvironment>filter(new Filter<PackageEnvironment>() {
                @Override
                public boolean test(PackageEnvironment input) {
                    return !input.getModelName().equals(pe.getModelName());
                }
            });
            reqs = wrap(reqs).<PackageEnvironment>filter(new Filter<PackageEnvironment>() {
                @Override
                public boolean test(PackageEnvironment input) {
                    return !input.getModelName().equals(pe.getModelName());
                }
            });
        }

        loadPackagePathsNoPrefix(themeReqs, true, false, true, true); // theme etc, rules and rb
        loadPackagePaths(reqs, true, false, true, true); // non-theme etc, rules and rb
        // The reversal here is undone by the reversal in execute, restoring the original package
        // order in the output.
        loadPackagePaths(wrap(reqs).copy().reverse(), false, true, false, false); // non-theme vars in reverse order
        loadPackagePathsNoPrefix(themeReqs, false, true, false, false); // then theme vars
        // load app config last
        loadPackagePathsNoPrefix(CollectionUtil.wrap(app));
    }

    /**
     * Non-base requirements are loaded first with name-based prefixes, then the base themes
     * without prefixes. Removing and re-adding pkg makes the theme itself appear once, as the last
     * base.
     */
    private void loadThemePackageConfiguration(PackageEnvironment pkg) {
        _logger.debug("loading package config data");
        Collection<PackageEnvironment> reqsNoBases = pkg.getRequiredPackagesNoBases();
        Collection<PackageEnvironment> bases = pkg.getBasePackageEnvironments();
        bases.remove(pkg);
        bases.add(pkg);
        reqsNoBases.remove(pkg);

        // Drops the framework package from both lists by model name so its sass paths are not
        // loaded.
        FrameworkEnvironment fe = pkg.getFrameworkEnvironment();
        if (fe != null && fe.getPackageEnvironment() != null) {
            final PackageEnvironment pe = fe.getPackageEnvironment();
            reqsNoBases = wrap(reqsNoBases).<PackageEnvironment>filter(new Filter<PackageEnvironment>() {
                @Override
                public boolean test(PackageEnvironment input) {
                    return !input.getModelName().equals(pe.getModelName());
                }
            });
            bases = wrap(bases).<PackageEnvironment>filter(new Filter<PackageEnvironment>() {
                @Override
                public boolean test(PackageEnvironment input) {
                    return !input.getModelName().equals(pe.getModelName());
                }
            });
        }
        loadPackagePaths(reqsNoBases);
        loadPackagePathsNoPrefix(bases);
    }

    /**
     * A non-theme package contributes only its own paths, with no resource prefix.
     */
    private void loadStandardPackageConfiguration(PackageEnvironment pkg) {
        _logger.debug("loading package config data");
        loadPackagePathsNoPrefix(CollectionUtil.wrap(pkg));
    }
    
    /**
     * The flag is set before loading because loading calls setters that call back into this
     * method; setting it afterwards would recurse.
     */
    private void loadConfiguration() {
        if (_configLoaded) return;
        _configLoaded = true;

        _logger.debug("loading configuration data");

        BuildEnvironment be = getBuildEnvironment();
        if (be instanceof AppOrPackageEnvironment) {

            if (be instanceof AppEnvironment) {
                loadApplicationConfiguration((AppEnvironment)be);

            } else if (be instanceof PackageEnvironment) {
                PackageEnvironment pe = (PackageEnvironment)be;
                // Theme packages pull in their requirements and base themes; other package types
                // load only themselves.
                if (pe.getType() == Model.Package.Type.THEME)
                    loadThemePackageConfiguration(pe);
                else
                    loadStandardPackageConfiguration(pe);
            }

            // The build directory's own sass/config.rb, when present, is required after all
            // package Ruby paths.
            File rubyConfig = new File(be.getDirectory(), "sass/config.rb");
            if (rubyConfig.exists()) {
                setRubyPath(rubyConfig.getAbsolutePath());
            }

        } else {
            // Nothing is loaded in this case, so only explicitly added entries reach the output.
            _logger.warn("BuildEnvironment of type {} was not an app or package", be.getClass().getName());
        }
    }

}
