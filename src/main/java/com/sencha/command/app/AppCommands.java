/*
 * Defines the application command group: a build command and a watch variant that differs only in
 * its target name, an upgrade command, a private dependency resolver and a refresh command for the
 * bootstrap metadata. It also has factory methods that return each of these and the nested
 * packaging group. The local commands run from an application directory and require app.dir in the
 * configuration. Each one hands a map of args.* properties to a named target, through doExecute or
 * an environment's execute. Every getParameters override here clears the inherited map before
 * filling it, so only the keys set in this class reach the target.
 */
package com.sencha.command.app;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.BaseSenchaCommand;
import com.sencha.command.Sencha;
import com.sencha.command.environment.AppEnvironment;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.WorkspaceEnvironment;
import com.sencha.command.environment.WorkspaceRepository;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.resolver.DynamicDependency;
import com.sencha.tools.compiler.resolver.DynamicDependencyFormatter;
import com.sencha.tools.compiler.resolver.DynamicDependencyResolver;
import com.sencha.tools.compiler.resolver.ExternalReferenceFormatter;
import com.sencha.tools.compiler.resolver.FileNameFormatter;
import com.sencha.tools.compiler.resolver.JsonFormatter;
import com.sencha.tools.compiler.resolver.XTemplateFormatter;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

@Doc("Perform various application build processes")
public class AppCommands extends BasePluginCommands {

    private static final Logger _logger = SenchaLogManager.getLogger();


    /**
     * Base for commands that act on the application in the current directory: the path starts as
     * "." and the configuration must contain app.dir.
     */
    protected class BaseLocalCommand extends BasePluginCommands.BaseNamePathCommand {
        protected BaseLocalCommand() {
            setPath(".");
        }

        @Override
        public void validateCurrentConfig() {
            Configuration config = getConfiguration();
            // A missing app.dir logs an error and raises ExState; the parent's validation runs
            // only after this check passes.
            if (!config.has("app.dir")) {
                _logger.error("Please ensure this command was executed from a valid application directory");
                throw new ExState("Unable to locate 'app.dir' config property from sencha.cfg"); 
            }
            super.validateCurrentConfig();
        }

        /**
         * These commands take no name: the app's own name (app.name) stands for it.
         */
        @Override
        protected String getDefaultName() {
            return StringUtil.defaultString(getConfiguration().get("app.name", String.class));
        }
    }

    /**
     * Runs the app-build target with the environment, destination, archive, run and clean options.
     * The environment defaults to production and the destination to an empty string.
     */
    @Doc("Executes the build process for an application")
    public class BuildCommand extends BaseLocalCommand {
        public BuildCommand() {
            super();
        }

        private String _environment = "production";
        private String _destination = "";
        private String _archive = "";
        private boolean _autoRun = false;
        /**
         * Stays false unless the clean option is given, so args.clean is sent only on request.
         */
        private boolean _clean;


        public boolean getClean() { return _clean; }

        @Doc("Remove previous build output prior to executing build")
        public void setClean(boolean clean) { _clean = clean; }

        public String getEnvironment() {
            return _environment;
        }
        @Doc("The build environment, either 'testing', 'production', 'package' (Touch Specific), or 'native' (Touch Specific).")
        public void setEnvironment(String env) {
            _environment = env;
        }

        public String getDestination() {
            return _destination;
        }

        /**
         * The destination is bound to the app.build.dir config key.
         */
        @ConfigKey("app.build.dir")
        @Doc("The directory to which the build output is written")
        public void setDestination(String dest) {
            _destination = dest;
        }

        public String getArchive() {
            return _archive;
        }

        @Doc("The directory path where all previous builds were stored.")
        public void setArchive(String archive) { _archive = archive; }

        @Doc("Enables automatically running builds with the native packager")
        public void setRun(boolean enable) { _autoRun = enable; }
        public boolean getRun() { return _autoRun; }

        public void execute(
                @Configures("environment") String environment,
                @Configures("destination") String destination,
                @Configures("archive") String archive) {
            // The returned environment is not used here.
            mustGetAppEnvironment();

            // the environment must be one of the defined types.
            Set<String> validEnvs = new HashSet<String>();
            // The check is case-sensitive: "Production" is rejected because HashSet.contains
            // compares with String.equals.
            Collections.addAll(validEnvs, new String[] {
                "testing",
                "package",
                "production",
                "native"
            });
            if (!validEnvs.contains(_environment)) {
                _logger.error("'{}' not in valid range: {}", _environment, validEnvs);
                // The allowed set is logged before ExState is raised, so the user sees the valid
                // choices.
                throw new ExState("Illegal value : " + _environment).raise();
            }

            // A relative destination such as build/out is resolved against the process working
            // directory. An empty destination stays empty and is passed on as is.
            if (!StringUtil.isNullOrEmpty(_destination)) {
                _destination = new File(_destination).getAbsolutePath();
            }

            // Subclasses change only the target name by overriding getTargetName; the validation
            // and parameters stay the same.
            doExecute(getTargetName());
        }

        protected String getTargetName() {
            return "app-build";
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();
            mustGetAppEnvironment();

            // Clearing drops the parent's entries. Destination and both environment keys are
            // always sent. Archive is sent only when non-empty, autorun only when true, and clean
            // only when set, as the string "1".
            params.clear();
            if (!StringUtil.isNullOrEmpty(_archive)) {
                params.put("args.archive", _archive);
            }
            params.put("args.destination", _destination);
            params.put("args.environment", _environment);
            params.put("build.environment", _environment);

            if (_autoRun) {
                params.put("args.autorun", _autoRun);
            }

            if (_clean) {
                params.put("args.clean", "1");
            }

            return params;
        }

    }

    /**
     * Reuses every BuildCommand option and check but runs app-watch instead of app-build.
     */
    public class WatchCommand extends BuildCommand {
        public WatchCommand() {
            super();
        }

        protected String getTargetName() {
            return "app-watch";
        }
    }
    
    /**
     * Upgrades the app to the framework at the given path, or only its Cmd scaffolding when there
     * is no path, by running app-upgrade with args.* flags. When a framework path is used, it
     * first loads that framework's environment and generates the workspace from it.
     */
    @Doc("Upgrade the current application to the specified SDK")
    public final class UpgradeCommand extends BaseLocalCommand {
        
        /**
         * A Boolean, so an unset value can be told apart from false. args.noappjs is sent only
         * once it has a value: from the option, from an old app.cmd.version, or from a major.minor
         * version change.
         */
        private Boolean _noAppJs;
        private boolean _noBackup;
        private boolean _noFramework;

        /**
         * Starts with an empty path instead of the inherited ".", so a missing path argument later
         * switches on the no-framework mode.
         */
        protected UpgradeCommand() {
            super();

            // allow the path to be optional
            setPath("");
        }

        @Override
        @Doc("The path to the framework to which to upgrade")
        public void setPath(String path) {
            super.setPath(path);
        }

        /**
         * Turning the flag on points the path at the current directory; turning it off sets the
         * path to null.
         */
        @Doc("Upgrade only the Sencha Cmd scaffolding and not the SDK")
        public void setNoframework(boolean enable) {
            _noFramework = enable;
            setPath(enable ? "." : null);
        }

        @Doc("Disable backup of application before upgrade")
        public void setNobackup(boolean nobackup) {
            _noBackup = nobackup;
        }

        @Doc("Disable upgrade of app.js")
        public void setNoappjs(boolean noappjs) {
            _noAppJs = noappjs;
        }

        public boolean getNoframework() {
            return _noFramework;
        }

        public void execute(@Configures("path") String path) {
            // A non-empty argument replaces any path set through the option.
            if (!StringUtil.isNullOrEmpty(path)) {
                setPath(path);
            }
            // if a path isn't provided, then don't update the framework.
            if (StringUtil.isNullOrEmpty(getPath())) {
                setNoframework(true);
            }

            BuildEnvironment targetEnv = mustGetAppEnvironment();
            Configuration config = getConfiguration();
            String legacyFrameworkVer = "";
            String fromFrameworkVerStr = config.get("framework.version", String.class);
            String fromCmdVerStr = StringUtil.defaultString(config.get("app.cmd.version", String.class), "3.0.0.250");
            Version fromFrameworkVer = new Version(fromFrameworkVerStr);
            Version touchLegacyVer = new Version("2.1");
            Version extLegacyVer = new Version("4.1");
            Version fromCmdVer = new Version(fromCmdVerStr);

            // Only the first two version parts are compared. An app on 4.1.3 matches 4.1 and gets
            // its two-part version as legacy.framework.version, while one on 4.2.0 gets "current".
            if (fromFrameworkVer.hasSamePartialVersion(extLegacyVer, 2) || fromFrameworkVer.hasSamePartialVersion(touchLegacyVer, 2)) {
                legacyFrameworkVer = fromFrameworkVer.getPartialVersionStr(2);
            } else {
                legacyFrameworkVer = "current";
            }
            // apps generated by a Cmd older than 3.1.1.275 skip the app.js upgrade
            if ((new Version("3.1.1.275").compareTo(fromCmdVer) > 0)) {
                config.setNewProperty("args.noappjs", _noAppJs=true);
            }
            // These properties are written to the app configuration before the framework branch,
            // which merges this configuration into the framework config and the reloaded app
            // config.
            config.set("legacy.framework.version", legacyFrameworkVer);
            config.set("base.framework.version", fromFrameworkVer);
            config.setNewProperty("app.framework.version", fromFrameworkVerStr);

            // Runs only when a framework path is in play. It loads the target framework's build
            // environment from its canonical directory, merges in the app's properties, reads the
            // target version, then generates the workspace.
            if (!_noFramework) {
                String fwPath = PathUtil.getCanonicalPath(getPath());

                _logger.info("Loading configuration for framework directory: {}", fwPath);

                WorkspaceEnvironment workspaceEnv = mustGetWorkspaceEnvironment();
                Configuration customConfig = getCustomConfiguration();
                BuildEnvironment env = BuildEnvironment.load(customConfig, fwPath);
                FrameworkEnvironment frameworkEnv = env.mustGetFrameworkEnvironment();
                Configuration frameworkConfig = frameworkEnv.getConfig();
                frameworkConfig.setNewProperties(config);
                Version toFrameworkVer = new Version(frameworkConfig.get("framework.version", String.class));

                if (_logger.isDebugEnabled()) {
                    _logger.debug("to FW Version   {}", toFrameworkVer.toString());
                    _logger.debug("from FW Version {}", fromFrameworkVer.toString());
                }

                //
                // if the upgrade crosses a major.minor version boundary, the app.js upgrade is skipped.
                //
                if (!toFrameworkVer.hasSamePartialVersion(fromFrameworkVer, 2)) {
                    // For example, going from 4.1.3 to 4.2.0 fails the two-part match and sets
                    // this to true; going from 4.1.1 to 4.1.3 leaves it as it was.
                    _noAppJs = true;
                }

                // A separate Sencha instance, given the same custom configuration and the
                // framework directory as its working directory, runs "generate workspace" on the
                // app's workspace directory.
                Sencha sencha = new Sencha(false);
                sencha.getCustomConfiguration().setNewProperties(customConfig);
                sencha.setCwd(fwPath);
                sencha.loadBuildEnvironment();

                sencha.dispatch("generate", "workspace", workspaceEnv.getDirectory());

                // reload the environment once the workspace has been generated
                targetEnv = BuildEnvironment.load(customConfig, targetEnv.getDirectory());
                // The freshly loaded environment does not hold the properties set above, so they
                // are merged in again before the upgrade target runs.
                targetEnv.getConfig().setNewProperties(config);
            }

            // Runs on targetEnv, which is the reloaded environment when the framework branch ran
            // and the original one otherwise.
            targetEnv.execute("app-upgrade", getParameters());
        }

        @Override
        protected Map<String, Object> getParameters() {
            // args.path is always sent, even when empty or null. nobackup is sent as the string
            // "true", noframework as a boolean, and noappjs only once _noAppJs has been assigned.
            Map<String, Object> params = super.getParameters();
            params.clear();
            params.put("args.path", getPath());
            if (_noAppJs != null) {
                params.put("args.noappjs", _noAppJs);
            }
            if (_noBackup) {
                params.put("args.nobackup", "true");
            }
            if (_noFramework) {
                params.put("args.noframework", true);
            }
            return params;
        }

        @Override
        public void validateCurrentConfig() {
            // skip the base validation when a legacy .senchasdk file is present
            if(!new File(".senchasdk").exists()) {
                super.validateCurrentConfig();
            }
        }
    }
    
    /**
     * Loads the app's HTML page with DynamicDependencyResolver, formats the detected dependencies
     * in the chosen mode, and writes the text to the output file.
     */
    @Private
    @Doc("Generate dependencies in the loading order for the given app.")
    public class ResolveCommand extends BaseSenchaCommand {

        private String _uri;
        private String _outputFile;

        @Doc("The file path to write the results to.")
        public void setOutputFile(String file) { _outputFile = file; }

        @Doc("The line template for generating filenames as text (e.g. <script src=\"{0}\"></script>)")
        public void setTpl(String tpl) {_tpl = tpl;}

        @Doc("The URI to the application\\'s HTML document")
        public void setUri(String uri) {_uri = uri;}


        @Doc("the page to load")
        public String getUri() { return _uri; }

        @Doc("the output file for the dynamic dependency info")
        public String getOutputFile() { return _outputFile; }

        @Required @Doc("The formatting mode for the output content")
        public void setMode(DependencyFormatMode mode) {_mode=mode;}


        @Doc("causes json output to be formatted human-readable (default is true)")
        public void setReadable(boolean enable) { _readable = enable; }
        public boolean getReadable() { return _readable; }


        public void execute(@Configures("uri") String uri,
                            @Configures("output-file") String output) {
            mustGetAppEnvironment();
            if (!StringUtil.isNullOrEmpty(uri)) {
                setUri(uri);
            }
            if (!StringUtil.isNullOrEmpty(output)) {
                setOutputFile(output);
            }

            if (!StringUtil.isNullOrEmpty(uri) && !uri.startsWith("http:/") && !uri.startsWith("file:/")) {
                _uri = String.format("file:///%s", PathUtil.getAbsolutePath(uri));
            }

            if (!StringUtil.isNullOrEmpty(_outputFile)){
                PathUtil.getAbsolutePath(_outputFile);
            }

            DynamicDependencyResolver resolver = new DynamicDependencyResolver();
            resolver.setUri(_uri);
            List<DynamicDependency> deps = resolver.getDependencies();

            // The readable flag and the line template apply to whichever formatter the mode
            // selects; the template defaults to {0}.
            DynamicDependencyFormatter formatter = getFormatter();
            formatter.setReadable(getReadable());
            formatter.setTpl(_tpl);
            String formatted = formatter.formatDependencies(deps);

            // The text is written to the canonical form of the output path.
            String outFile = PathUtil.getCanonicalPath(_outputFile);

            if (_append) {
                  _logger.info("Appending formatted dependency info to {}", outFile);
                 FileUtil.appendFile(outFile, formatted);
            } else {
                  _logger.info("Writing formatted dependency info to {}", outFile);
                 FileUtil.writeFile(outFile, formatted);
            }

        }

        /**
         * Maps each mode to one formatter class; a mode without a case falls to the default branch
         * and raises ExBuild.
         */
        private DynamicDependencyFormatter getFormatter() {
            switch (_mode) {
                case Filenames:
                    return new FileNameFormatter();
                case Json:
                    return new JsonFormatter();
                case XTemplate:
                    return new XTemplateFormatter();
                case References:
                    return new ExternalReferenceFormatter();
                default:
                    throw new ExBuild("The 'mode' argument was either unspecified or unsupported.").raise();
            }
        }

        private String _tpl = "{0}";
        private DependencyFormatMode _mode;
        private boolean _append;
        private boolean _readable = true;

    }

    /**
     * Output formats for ResolveCommand, chosen with the required mode option.
     */
    public enum DependencyFormatMode {
        @Doc("Produces path information from detected dynamic dependencies")
        Filenames,

        @Doc("Produces a json encoded data structure from the detected dependencies")
        Json,

        @Doc("Applies an XTemplate string to each detected dependency, with {path} and {class} as available variables")
        XTemplate,

        @Doc("produces a json data structure compatible with the 'sencha compile load-refs' command")
        References
    }

    /**
     * Regenerates the app's bootstrap metadata by running app-refresh with the metadata file, the
     * base path, and the app's bootstrap JS and CSS files relative to that base.
     */
    @Doc("Updates the application metadata (aka \"bootstrap\") file")
    public class RefreshCommand extends BaseLocalCommand {

        public RefreshCommand() {
            super();
        }

        public String getMetadataFile() {
            return _metadataFile;
        }

        @Doc("The output filename for the js file containing the manifest metadata")
        public void setMetadataFile(String filename) {
            _metadataFile = filename;
        }

        public String getBasePath() {
            return _basePath;
        }

        @Doc("The base path to use to calculate relative path information. Defaults to index.html directory")
        public void setBasePath(String basepath) {
            _basePath = basepath;
        }

        public String getAppDir() {
            return _appDir;
        }

        @ConfigKey("app.dir")
        public void setAppDir(String dir) {
            _appDir = dir;
        }

        /**
         * Derives the base path from the page file: for app/index.html it becomes the canonical
         * parent directory, and a directory is used as is.
         */
        @ConfigKey("app.page.file")
        public void setAppPageFile(String pageFile) {
            File file = PathUtil.getCanonicalFile(pageFile);
            if (!file.isDirectory()) {
                file = file.getParentFile();
            }
            _basePath = file.toString();
        }

        @Doc("Update required packages from remote repositories")
        public void setPackages(boolean enable) { _upgradePackages = enable; }
        public boolean getPackages() { return _upgradePackages; }

        private String _metadataFile;
        private String _basePath;
        private String _appDir;
        private boolean _upgradePackages;


        /**
         * Non-empty arguments override the option values. The workspace repository gets the
         * force-extract setting before the required package environments are requested, so that
         * request runs with the setting in place.
         */
        public void execute(@Configures("metadata-file") String metaFile, @Configures("base-path") String basePath) {
            if (!StringUtil.isNullOrEmpty(metaFile)) {
                setMetadataFile(metaFile);
            }
            if (!StringUtil.isNullOrEmpty(basePath)) {
                setBasePath(basePath);
            }
            AppEnvironment appEnv = mustGetAppEnvironment();
            WorkspaceRepository repo = appEnv.getWorkspaceRepository();
            repo.setForcePackageExtract(_upgradePackages);
            // The result is not kept.
            appEnv.getRequiredPackageEnvironments();
            doExecute("app-refresh");
        }

        @Override
        protected Map<String, Object> getParameters() {
            Map<String, Object> params = super.getParameters();

            // With no explicit values, the metadata file is bootstrap.js inside app.dir and the
            // base path is app.dir. For example, app.dir /work/myapp gives
            // /work/myapp/bootstrap.js.
            String metadataFile = StringUtil.isNullOrEmpty(_metadataFile) ? PathUtil.join(_appDir, "bootstrap.js") : _metadataFile;
            // Declared final so the anonymous mapper below can capture it.
            final String base = StringUtil.isNullOrEmpty(_basePath) ? _appDir : _basePath;

            params.clear();
            params.put("args.metadatafile", PathUtil.getAbsolutePath(metadataFile));
            params.put("args.basepath", PathUtil.getAbsolutePath(base));

            AppEnvironment app = mustGetAppEnvironment();

            // add in literal css and javascript files
            CollectionUtil.Func<String, String> func = new CollectionUtil.Func<String, String> () {
                @Override
                public String map(String input) {
                    return PathUtil.getRelativePath(base, input);
                }
            };
            params.put("args.js.resources", CollectionUtil.wrap(app.getBootstrapJsFiles()).transform(func).join(","));
            params.put("args.css.resources", CollectionUtil.wrap(app.getBootstrapCssFiles()).transform(func).join(","));

            return params;
        }

    }


    /**
     * Factory methods expose each subcommand; createPackage nests the native packaging commands as
     * a subgroup.
     */
    public BuildCommand createBuild() {
        return new BuildCommand();
    }
    public WatchCommand createWatch() { return new WatchCommand(); }
    public UpgradeCommand createUpgrade() {
        return new UpgradeCommand();

    }
    public ResolveCommand createResolve() {
        return new ResolveCommand();
    }
    public RefreshCommand createRefresh() { return new RefreshCommand(); }
    public AppPackageCommands createPackage() { return new AppPackageCommands(); }
}
