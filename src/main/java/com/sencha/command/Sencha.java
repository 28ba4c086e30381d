/*
 * Root command of the CLI and its entry point. main sets up console logging, consumes at most one
 * leading global option, prints the version banner, loads the build environment, configures from
 * the arguments and dispatches. An IncompatibleException ends in a redirect file and exit code 42;
 * other failures are logged and end with code 321. Each instance holds the active build
 * environment and a custom configuration that is merged into every configuration it is given, and
 * it reloads the environment whenever the working directory changes. Static setup wraps System.err
 * and creates the extension loader that supplies command providers.
 */
package com.sencha.command;

import com.sencha.cli.Arguments;
import com.sencha.cli.CommandProvider;
import com.sencha.cli.Commands;
import com.sencha.cli.HelpCommand;
import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.command.ant.AntCommand;
import com.sencha.command.app.AppCommands;
import com.sencha.command.build.JsbCommand;
import com.sencha.command.cert.CertCommands;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.FrameworkEnvironment;
import com.sencha.command.environment.IncompatibleException;
import com.sencha.command.extensions.Extension;
import com.sencha.command.extensions.ExtensionLoader;
import com.sencha.command.fashion.FashionCommand;
import com.sencha.command.filesystem.FileSystemCommands;
import com.sencha.command.filesystem.WebCommands;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.command.jasmine.PhantomCommand;
import com.sencha.command.js.JSCommand;
import com.sencha.command.manifest.ManifestCommands;
import com.sencha.command.pkg.PackageCommands;
import com.sencha.command.pkg.RepositoryCommands;
import com.sencha.command.schema.SchemaCommands;
import com.sencha.command.theme.ThemeCommands;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.logging.SenchaLogManager;
import com.sencha.logging.TemplateFormatter;
import com.sencha.tools.pkg.LocalRepository;
import com.sencha.util.Ansi;
import com.sencha.util.Configuration;
import com.sencha.util.ConsoleUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Scanner;
import java.util.ServiceLoader;

import org.slf4j.Logger;

public class Sencha extends Commands {
    /**
     * Convenience constructor
     */
    public Sencha() {
        this(true);
    }

    /**
     * Create an instance
     * @param doLoadConfigs if {@code true} configuration files are loaded
     * automatically, otherwise callers are responsible for doing this manually.
     */
    public Sencha(boolean doLoadConfigs) {
        // With doLoadConfigs false, _environment stays null until loadBuildEnvironment is called;
        // main relies on this to apply log options before loading.
        setCommandName("sencha");

        if (doLoadConfigs) {
            loadBuildEnvironment();
            getBuildEnvironment().syncSystemProperties();
        }
    }

    @Override
    public void dispatch(Arguments arguments) {
        // The elapsed time is printed as h:mm:ss. For example, 3725000 ms gives 3725 s and prints
        // 1:02:05; hours are not wrapped.
        long start = System.currentTimeMillis();
        super.dispatch(arguments);

        if (this.getTime()) {
            long millis = System.currentTimeMillis() - start;
            long seconds = millis / 1000;
            _logger.info("");
            _logger.info(StringUtil.formatString("*** Time %d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60));
        }
    }

    public static void main(String[] args) {
        boolean doShowTrace = true;
        File redirectFile = null;

        // With no arguments at all, the help command runs.
        Arguments arguments = (args.length > 0) ? new Arguments(args) : new Arguments("help");
        Sencha sencha = null;

        try {
            SenchaLogManager.HandlerClass = SenchaConsoleHandler.class;
            SenchaLogManager.setFormatter(SenchaConsoleFormatter.class);

            // A leftover redirect file is deleted first, so the file exists after this run only if
            // this run writes a new redirect.
            redirectFile = new File("sencha.redirect");
            if (redirectFile.exists()) {
                redirectFile.delete();
            }

            sencha = new Sencha(false);

            // parse global options
            String firstArg = arguments.peek(0);
            // Only the first argument is examined, and at most one of these options is consumed
            // here; any other options are left for configure.
            if (firstArg.equals("-debug") || firstArg.equals("-d")) {
                sencha.setDebug(true);
                arguments.pull();
            } else if (firstArg.equals("-trace") || firstArg.equals("-t")) {
                sencha.setTrace(true);
                arguments.pull();
            } else if (firstArg.equals("-nologo")) {
                sencha.setNologo(true);
                arguments.pull();
            }

            // The banner reads cmd.version from sencha.cfg in Cmd's base folder, because the build
            // environment is not loaded yet at this point.
            if (!sencha._noLogo) {
                Configuration cfg = new Configuration();
                cfg.load(new File[]{new File(Locator.getBaseFile(), "sencha.cfg")});
                Ansi.echo(Ansi.B("Sencha Cmd v" + cfg.get("cmd.version")));
            }

            // Load the build environment and configure the instance from the
            // command line arguments
            sencha.loadBuildEnvironment();
            sencha.configure(arguments);

            // The update warning is shown only when the banner is shown.
            if (!sencha._noLogo && sencha.getBuildEnvironment().getCmdEnvironment().isUpdateAvailable()) {
                _logger.warn("Sencha Cmd update is available (updating is recommended)");
            }

            doShowTrace = false; // from here on, errors show only their message unless debugging

            sencha.dispatch(arguments);

            ConsoleUtil.echo("");
        } catch (IncompatibleException ex) {
            // The exception carries the path of a compatible Cmd. Its absolute path is written as
            // "redirect=<path>" to sencha.redirect and printed on the original error stream, and
            // exit code 42 separates this outcome from the 321 used for other failures.
            File matchPath = ex.getMatchPath();

            if (matchPath == null) {
                _logger.error("no compatible version detected");
                // Without a compatible version, the failure is raised again as a BasicException
                // instead of exiting.
                throw new BasicException(ex, "no redirect path found").raise();
            } else {
                String matchAbsPath = matchPath.getAbsolutePath();

                _logger.debug("match found, redirecting to {} ...", matchAbsPath);

                if (redirectFile != null) {
                    FileUtil.writeFile(redirectFile, "redirect=" + matchAbsPath);
                }

                _errStream.println(matchAbsPath);

                System.exit(42);
            }
        } catch (Exception ex) {
            // Only the message is logged when the failure happened after setup finished, logging
            // is below debug and trace, and the exception is either checked or a BasicException.
            // Everything else gets the full stringified trace; for example, a NullPointerException
            // during dispatch still prints its trace, and any error raised during configure does
            // too.
            String text = (!doShowTrace && !_logger.isDebugEnabled() &&
                !_logger.isTraceEnabled() && (!(ex instanceof RuntimeException) ||
                    (ex instanceof BasicException))) ? ex.getMessage() :
                BasicException.stringify(ex);

            _logger.error(text);

            //
            // If there was a problem in the build environment, skip the version compatibility check. Otherwise, run the
            // check, which will likely blow up.
            //
            if (sencha != null) {
                BuildEnvironment be = sencha.getBuildEnvironment();
                if (be != null) {
                    be.verifyCmdVersionCompatibility();
                }
            }

            // Exit code 321 marks every failure other than the redirect case.
            System.exit(321);
        }
    }

    /**
     * Each factory returns a new command group on every call.
     */
    public AntCommand createAnt() {
        return new AntCommand();
    }

    public JsbCommand createBuild() {
        return new JsbCommand();
    }

    public CompileCommands createCompile() {
        return new CompileCommands();
    }

    public ConfigCommand createConfig() {
        return new ConfigCommand();
    }

    public GeneratorCommands createGenerate() {
        return new GeneratorCommands();
    }

    public HelpCommand createHelp() {
        return new HelpCommand();
    }

    public RepositoryCommands createRepository() {
        return new RepositoryCommands();
    }

    public ThemeCommands createTheme() {
        return new ThemeCommands();
    }

    public DiagCommand createDiag() {
        return new DiagCommand();
    }

    public AppCommands createApp() {
        return new AppCommands();
    }

    public FileSystemCommands createFs() {
        return new FileSystemCommands();
    }

    public JSCommand createJs() {
        return new JSCommand();
    }

    public FashionCommand createFashion() {
        return new FashionCommand();
    }

    public ManifestCommands createManifest() {
        return new ManifestCommands();
    }

    public PhantomCommand createPhantom() {
        return new PhantomCommand();
    }

    public SchemaCommands createSchema() {
        return new SchemaCommands();
    }

    public WebCommands createWeb() {
        return new WebCommands();
    }

    public WhichCommand createWhich() {
        return new WhichCommand();
    }

    public CertCommands createCert() {
        return new CertCommands();
    }

    public PackageCommands createPackage() {
        return new PackageCommands();
    }

    public UpgradeCommand createUpgrade() {
        return new UpgradeCommand();
    }

    /**
     * The version is parsed from cmd.version in the active configuration.
     */
    public Version getVersion() {
        return new Version(this.getConfiguration().get("cmd.version").toString());
    }

    /**
     * Package-private; returns null until a build environment has been loaded.
     */
    BuildEnvironment getBuildEnvironment() {
        return _environment;
    }

    @Doc("Runs the web server in a background thread")
    public void setBackground(boolean enable) {
        // Stored only as the configuration property app.web.background.
        this.getConfiguration().set("app.web.background", enable);
    }

    @Doc("Sets log level to higher verbosity")
    public void setDebug(boolean debug) {
        // Passing false leaves the current level unchanged; the level is only ever raised here.
        if (debug) {
            SenchaLogManager.setLogLevelDebug();
        }
    }

    public boolean getDebug() {
        return SenchaLogManager.isLogLevelDebug();
    }

    @Doc("Suppress the initial Sencha Cmd version display")
    public void setNologo(boolean b) {
        _noLogo = b;
    }

    /**
     * With enable true, the call blocks reading tokens from standard input until one parses as
     * true (any case). Each other answer waits one second before the next read.
     */
    public void setPause(boolean enable) {
        _paused = enable;

        if (!_paused) {
            return;
        }

        System.out.print("Sencha Cmd has been paused, would you like to resume? [true/false]: ");

        Scanner sc = new Scanner(System.in);

        while(_paused) {
            try {
                String next = sc.next().trim();
                _paused = !Boolean.parseBoolean(next);
                Thread.sleep(1000);
            } catch(InterruptedException ex) {}
        }
    }

    @Doc("enables plain logging output (no highlighting)")
    public void setPlain(boolean enable) {
        // Disabling plain output turns highlights back on but does not change the formatter back.
        SenchaConsoleFormatter.EnableHighlights = !enable;

        if (enable) {
            SenchaLogManager.setFormatter(TemplateFormatter.class);
        }
    }

    public boolean getPlain() {
        return !SenchaConsoleFormatter.EnableHighlights;
    }

    @Doc("Sets log level to warnings and errors only")
    public void setQuiet(boolean quiet) {
        // Passing false leaves the log level unchanged.
        if (quiet) {
            SenchaLogManager.setLogLevelWarn();
        }
    }

    public boolean getQuiet() {
        return SenchaLogManager.isLogLevelQuiet();
    }

    @Private
    @Doc("Sets log level to the highest verbosity")
    public void setTrace(boolean enable) {
        if (enable) {
            SenchaLogManager.setLogLevelTrace();
        }
    }

    public boolean getTrace() {
        return SenchaLogManager.isLogLevelTrace();
    }

    @Doc("The location of the SDK to use for non-app commands")
    public void setSdkPath(String path) {
        // Has exactly the same effect as setCwd.
        setCwd(path);
    }

    @Doc("Sets the directory from which commands should execute")
    public void setCwd(String path) {
        // Always reloads, so every working-directory option rebuilds the build environment.
        applyCurrentWorkingDirectory(path,true);
    }

    public boolean getTime() {
        return _time;
    }
    @Doc("Display the execution time after executing all commands")
    public void setTime(boolean b) {
        _time = b;
    }

    /**
     * Loads the build environment associated with the current working
     * directory. This method will be invoked if the path of the desired build
     * environment has changed.
     */
    public final void loadBuildEnvironment() {
        // The directory is chosen in this order: the working directory set through setCwd, then
        // buildenvironment.load.dir from the custom configuration, then from the current
        // configuration, and otherwise "."; the choice is then made canonical.
        String cwd = _currentWorkingDirectory;

        Configuration curr   = getConfiguration();
        Configuration custom = getCustomConfiguration();

        if (StringUtil.isNullOrEmpty(cwd)) {
            if ((custom != null) && custom.has(ENV_LOAD_DIR)) {
                cwd = custom.get(ENV_LOAD_DIR).toString();
            } else if ((curr != null) && curr.has(ENV_LOAD_DIR)) {
                cwd = curr.get(ENV_LOAD_DIR).toString();
            } else {
                cwd = ".";
            }
        }

        File path = PathUtil.getCanonicalFile(cwd);

        _logger.debug("Loading configuration from {}", path);

        // The custom configuration is passed along so that the loaded environment can use it.
        applyBuildEnvironment(BuildEnvironment.load(custom, path));
    }

    /**
     * Sets {@code path} as this command's working directory. Empty or null
     * paths are ignored. If {@code reload}, the build environment is loaded
     * again from this working directory.
     *
     * @param path the working directory.
     * @param reload {@code true} to load the build environment again, or
     * {@code false} to only record the working directory.
     */
    public void applyCurrentWorkingDirectory(String path, boolean reload) {
        // Null or empty paths are ignored and leave the working directory and environment as they
        // were.
        if (!StringUtil.isNullOrEmpty(path)) {
            _currentWorkingDirectory = path;
            if (reload) {
                loadBuildEnvironment();
            }
        }
    }

    private void applyBuildEnvironment(BuildEnvironment be) {
        // When a framework environment has a package environment, the package environment becomes
        // the active one.
        if (be instanceof FrameworkEnvironment && be.getPackageEnvironment() != null) {
            _environment = be.getPackageEnvironment();
        } else {
            _environment = be;
        }
        Configuration newConfig = _environment.getConfig();

        Configuration curConfig = this.getConfiguration();
        if (curConfig != null) {
            // The previous configuration is passed to setNewProperties on the new one before the
            // new one is installed.
            newConfig.setNewProperties(curConfig);
        }

        // super.setConfiguration is called rather than this class's override, so a
        // buildenvironment.load.dir in the new configuration does not call setSdkPath and start
        // another loadBuildEnvironment from inside this one.
        super.setConfiguration(newConfig);
    }

    @Override
    protected void extendCommands(Commands commands) {
        // Commands come first from the ServiceLoader providers and then from the loaded
        // extensions, which also receive the custom configuration.
        for(ServiceLoader<CommandProvider> loader : this.getCommandProviders()) {
            for(CommandProvider provider : loader) {
                provider.extendCommands(commands);
            }
        }

        for(Extension ext : this.getExtensionLoader().getExtensions()) {
            ext.extendCommands(commands, getCustomConfiguration());
        }
    }

    @Override
    public void setConfiguration(Configuration config) {
        // When the given configuration holds buildenvironment.load.dir, setSdkPath reloads the
        // environment from that folder, and applyBuildEnvironment then replaces the configuration
        // set just above.
        config.setNewProperties(_customConfigs);

        super.setConfiguration(config);

        if (config.has(ENV_LOAD_DIR)) {
            this.setSdkPath(config.get(ENV_LOAD_DIR).toString());
        }
    }

    public Configuration getCustomConfiguration() {
        return _customConfigs;
    }

    @Private
    @Required
    @ConfigKey("repo.local.dir")
    @Doc("Sets the folder of the local package repository")
    public void setRepositoryDir(File repoDir) {
        // The canonical folder is recorded in both the active and the custom configuration. _repo
        // is cleared so the next getRepo creates a repository for the new folder.
        _repoDir = PathUtil.getCanonicalFile(repoDir);
        this.getConfiguration().set("repo.local.dir", _repoDir);
        this.getCustomConfiguration().set("repo.local.dir", _repoDir);
        _repo = null;
    }

    /**
     * The repository is created on first use with the current configuration, and init runs only
     * when mustBeInitialized is true and the repository is not initialized yet.
     */
    public LocalRepository getRepo(boolean mustBeInitialized) {
        if (_repo == null) {
            _repo = new LocalRepository(_repoDir, this.getConfiguration());
            _logger.debug("Using local repository {}", _repo.getBaseDir());
        }
        if (mustBeInitialized && !_repo.isInitialized()) {
            _repo.init();
        }
        return _repo;
    }

    public LocalRepository getRepo() {
        return getRepo(true);
    }

    private static class PrintStreamWrapper extends PrintStream {
        public PrintStreamWrapper(OutputStream out) {
            super(out);
        }

        public void close() {
        }
    }

    private static final PrintStream _errStream;
    private static final ExtensionLoader _loader;
    private static Collection<ServiceLoader<CommandProvider>> _providers;
    private static final Logger _logger;

    /**
     * Computed from the extension loader on the first call and cached after that.
     */
    public static Collection<ServiceLoader<CommandProvider>> getCommandProviders() {
        if (_providers == null) {
            _providers = getExtensionLoader().getCommandProviders();
        }

        return _providers;
    }

    public static ExtensionLoader getExtensionLoader() {
        return _loader;
    }

    static {
        // Wrap System.err in a stream whose close() does nothing, so that
        // closing it elsewhere does not shut off the error output.

        _errStream = System.err;
        System.setErr(new PrintStreamWrapper(_errStream));

        // use the "extensions" folder at the "base" folder of Sencha Cmd
        _loader = new ExtensionLoader(Locator.getExtensionsDir());
        // Created here so that the static methods and main can log before any instance exists.
        _logger = SenchaLogManager.getLogger();
    }

    private boolean _noLogo = false;
    /**
     * The active environment; for a framework with a package environment, it is the package
     * environment.
     */
    private BuildEnvironment _environment;
    private boolean _paused;
    /**
     * Properties set through ConfigCommand and setRepositoryDir. They are merged into every
     * configuration passed to setConfiguration and handed to BuildEnvironment.load.
     */
    private final Configuration _customConfigs = new Configuration();
    /**
     * Null until setCwd or setSdkPath sets it; loadBuildEnvironment then falls back to configured
     * values or ".".
     */
    private String _currentWorkingDirectory;
    /**
     * Cached repository, cleared by setRepositoryDir.
     */
    private LocalRepository _repo;
    private File _repoDir;
    private boolean _time;

    // -------------------------------------------------------------------------
    // Constants

    // Configuration
    private static final String ENV_LOAD_DIR = "buildenvironment.load.dir";
}
