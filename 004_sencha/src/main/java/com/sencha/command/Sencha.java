/*
 * Runs the sencha command line: main builds a Sencha root command, installs console logging, turns
 * an empty argument list into "help", calls configure and then dispatch on the same Arguments, and
 * prints a version banner between the two unless _noLogo is set. The constructor loads
 * configuration resolved from the current directory, and setSdkPath can replace it with one
 * resolved from another path. A version mismatch with a known compatible install writes that
 * install's absolute path alone to stderr and exits with status 42; any other exception is logged
 * and exits with 321. The global setters change static logging state in SenchaLogManager and
 * SenchaConsoleFormatter, so their effect reaches every logger in the process.
 */
package com.sencha.command;

import com.sencha.cli.Arguments;
import com.sencha.cli.Commands;
import com.sencha.cli.HelpCommand;
import com.sencha.cli.annotations.Doc;
import com.sencha.command.ant.AntCommand;
import com.sencha.command.app.AppCommands;
import com.sencha.command.build.JsbCommand;
import com.sencha.command.compile.CompileCommands;
import com.sencha.command.filesystem.FileSystemCommands;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.command.jasmine.PhantomCommand;
import com.sencha.command.js.JSCommand;
import com.sencha.command.manifest.ManifestCommands;
import com.sencha.command.pkg.PackageCommand;
import com.sencha.command.theme.ThemeCommands;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaConsoleFormatter;
import com.sencha.logging.SenchaConsoleHandler;
import com.sencha.logging.SenchaLogManager;
import com.sencha.logging.TemplateFormatter;
import com.sencha.util.Ansi;
import com.sencha.util.ConsoleUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.slf4j.Logger;

public class Sencha extends Commands {

    /**
     * Wraps the real stderr so that close() does nothing; if any code closes System.err, the
     * stream is still open later when main prints the redirect path on it.
     */
    private static class PrintStreamWrapper extends PrintStream{
        public PrintStreamWrapper(OutputStream out) {
            super(out);
        }
        @Override
        public void close() {
            //ignore close requests so stderr stays open
        }
    }
    /**
     * Captured before the static block below replaces System.err, so the wrapper writes to the
     * real process stderr and not to another wrapper.
     */
    private static final PrintStream _errStream = System.err;
    static {
        // Static initializer, so it runs when the class loads, before main, and every later
        // System.err user in the process gets the non-closing wrapper.
        System.setErr(new PrintStreamWrapper(_errStream));
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    /**
     * Read only in main, after configure has run, to decide whether the banner is printed.
     */
    private boolean _noLogo = false;

    public Sencha() {

        this.setCommandName("sencha");
        // The no-argument SenchaConfigManager resolves from ".", so workspace, app and framework
        // are searched from the working directory upward.
        this.setConfiguration(new SenchaConfigManager().getConfig());

    }

    public Version getVersion() {
        // Reads cmd.version from whichever configuration is current, so after setSdkPath it
        // reflects the config found at that path.
        return new Version(getConfiguration().get("cmd.version").toString());
    }

    public void setNologo(boolean b){
        _noLogo = b;
    }

    public static void main(String[] args) {

        Sencha sencha = new Sencha();
        // Handler and formatter are set before configure and dispatch so all output of the run
        // uses console formatting; setPlain may later swap the formatter.
        SenchaLogManager.HandlerClass = SenchaConsoleHandler.class;
        SenchaLogManager.setFormatter(SenchaConsoleFormatter.class);

        if (args.length == 0) {
            args = new String[] {"help"};
        }

        Arguments arguments = new Arguments(args);

        try {

            // Configure runs before the banner check, so a _noLogo value set during configure
            // already suppresses the banner.
            sencha.configure(arguments);

            if(!sencha._noLogo) {
                Ansi.echo(Ansi.B("Sencha Cmd v" + sencha.getVersion()));
            }
            sencha.dispatch(arguments);
            ConsoleUtil.echo("");

        } catch (SenchaVersionManager.IncompatibleException ex) {

            File matchPath = ex.getMatchPath();

            // With no compatible install the failure is wrapped and raised out of main instead of
            // ending with an exit code.
            if (matchPath == null) {
                _logger.error("no compatible version detected");

                throw new BasicException(ex, "no redirect path found").raise();
            }

            _logger.debug("match found, redirecting to {} ...", matchPath.getAbsolutePath());

            // Since we are going to a new install, we need to echo the absolute path
            // to the redirect install to stderr.
            System.err.println(matchPath.getAbsolutePath());
            // let the parent handle the re-run
            System.exit(42);

        } catch(Exception ex) {

            // The full stack text is logged only at debug or trace level; otherwise just the
            // message, which may be null for some exceptions.
            String text = (_logger.isDebugEnabled() || _logger.isTraceEnabled()) ? BasicException.stringify(ex) : ex.getMessage();
            _logger.error(text);
            Ansi.ResetConsole();
            // Status 321 marks an ordinary failure, distinct from the 42 redirect signal above.
            System.exit(321);

        }
    }

    /**
     * Each create* method returns a new sub-command object on every call; none is cached on this
     * instance.
     */
    public AntCommand createAnt() {
        return new AntCommand();
    }

    public JsbCommand createBuild(){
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

    public ThemeCommands createTheme() {
        return new ThemeCommands();
    }

    public TestCommand createTest() {
        return new TestCommand();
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

    public PackageCommand createPackage() {
        return new PackageCommand();
    }

    public ManifestCommands createManifest() {
        return new ManifestCommands();
    }

    public PhantomCommand createPhantom() {
        return new PhantomCommand();
    }

    public WhichCommand createWhich() {
        return new WhichCommand();
    }

    //<editor-fold defaultstate="collapsed" desc="GLOBALS">
    @Doc("Sets log level to higher verbosity")
    public void setDebug(boolean debug) {
        // Only true changes anything; false leaves whatever level is already set.
        if (debug) {
            SenchaLogManager.setLogLevel(Level.FINE);
        }
    }

    public boolean getDebug() {
        // True only for exactly FINE, so after setTrace (FINEST) this returns false.
        return SenchaLogManager.getLogLevel().equals(Level.FINE);
    }

    @Doc("enables plain logging output (no highlighting)")
    public void setPlain(boolean enable) {
        // EnableHighlights is static, so this affects every formatter instance; the plain
        // TemplateFormatter is installed only when enabling, and disabling does not put the
        // console formatter back.
        SenchaConsoleFormatter.EnableHighlights = !enable;
        if (enable) {
            SenchaLogManager.setFormatter(TemplateFormatter.class);
        }
    }

    public boolean getPlain() {
        return !SenchaConsoleFormatter.EnableHighlights;
    }

    @Doc("Sets log level to warnings and errors only")
    public void setQuiet(boolean debug) {
        // True sets WARNING; false is a no-op, like setDebug.
        if (debug) {
            SenchaLogManager.setLogLevel(Level.WARNING);
        }
    }

    public boolean getQuiet() {
        Level lvl = SenchaLogManager.getLogLevel();
        // True for any level other than FINE, FINER or FINEST, so a default INFO level also reads
        // as quiet, e.g. INFO gives true, FINE gives false.
        return (!lvl.equals(Level.FINE) && !lvl.equals(Level.FINER) && !lvl.equals(Level.FINEST));
    }

    public void setTrace(boolean enable) {
        if (enable) {
            // FINEST is the most verbose level; getTrace counts both FINER and FINEST as trace.
            SenchaLogManager.setLogLevel(Level.FINEST);
        }
    }

    public boolean getTrace() {
        return (SenchaLogManager.getLogLevel().equals(Level.FINEST) || SenchaLogManager.getLogLevel().equals(Level.FINER));
    }

    @Doc("sets the path to the target framework")
    public void setSdkPath(String path) {
        // A null or empty path keeps the current configuration; otherwise the path is made
        // absolute and a fresh manager resolves and loads everything from there, replacing the
        // constructor's configuration.
        if (!StringUtil.isNullOrEmpty(path)) {
            setConfiguration(new SenchaConfigManager(PathUtil.getAbsolutePath(path)).getConfig());
        }
    }

    //</editor-fold>
}
