/*
 * Groups the application subcommands build, upgrade, resolve and refresh, plus a nested package
 * command group, each created by a factory method. The four app commands extend BaseLocalCommand,
 * which defaults the path to the current directory and requires app.dir in the configuration.
 * Upgrade relaxes that check inside a framework directory. Apart from upgrade with noframework,
 * which delegates to the generator, each command folds its setter values and execute arguments
 * into a map of args.* parameters. It then hands that map to run with a target name such as
 * app-build. Build also rejects an app whose recorded Cmd version differs from the running one.
 */
package com.sencha.command.app;

import com.sencha.cli.annotations.ConfigKey;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.BasePluginCommands;
import com.sencha.command.SenchaConfigManager;
import com.sencha.command.generator.GeneratorCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.exceptions.ExState;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.Configuration;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.Version;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

@Doc("Perform various application build processes")
public class AppCommands extends BasePluginCommands
{

    private static final Logger _logger = SenchaLogManager.getLogger();

    private class BaseAppCommand extends BaseNamePathCommand
    {
    }

    protected class BaseLocalCommand extends BaseNamePathCommand
    {
        protected BaseLocalCommand()
        {
            // Defaults the path to the current directory, since these commands work on the app
            // they are run from.
            setPath(".");
        }

        @Override
        public void validateCurrentConfig()
        {
            // this should only ever be called from within an app directory
            Configuration config = getConfiguration();
            // Runs before the base class validation, so a missing app.dir is reported with its own
            // message and ExState.
            if (!config.has("app.dir")) {
                _logger.error("Please ensure this command was executed from a valid application directory");
                throw new ExState("Unable to locate 'app.dir' config property from sencha.cfg");
            }
            super.validateCurrentConfig();
        }

    }

    @Doc("Executes the build process for an application")
    public class BuildCommand extends BaseLocalCommand
    {

        public BuildCommand()
        {
        }
        /**
         * Used when setEnvironment is never called.
         */
        private String _environment = "production";
        private String _destination;
        private String _archive;
        private boolean _autoRun = false;

        @Doc("The build environment, either 'testing', 'production', 'package' (Touch Specific), or 'native' (Touch Specific).")
        public void setEnvironment(String env)
        {
            _environment = env;
        }

        @ConfigKey("workspace.build.dir")
        @Doc("The directory path to build this application to. Default: build")
        public void setDestination(String dest)
        {
            _destination = dest;
        }

        @Doc("The directory path where all previous builds were stored.")
        public void setArchive(String archive)
        {
            _archive = archive;
        }

        @Doc("Enables automatically running builds with the native packager")
        public void setRun(boolean enable)
        {
            _autoRun = enable;
        }

        public boolean getRun()
        {
            return _autoRun;
        }

        @Override
        public void execute(
                @Configures("environment") String environment,
                @Configures("destination") String destination,
                @Configures("archive") String archive)
        {
            Set<String> validEnvs = new HashSet<String>();
            Collections.addAll(validEnvs, new String[]{
                    "testing",
                    "package",
                    "production",
                    "native"
                });

            // Checked against the four names listed above; any other value, null included, is
            // logged with the allowed set and raised as ExState.
            if (!validEnvs.contains(_environment)) {
                _logger.error("'{}' not in valid range: {}", _environment, validEnvs);
                throw new ExState("Illegal value : " + _environment).raise();
            }

            if ((!StringUtil.isNullOrEmpty(_destination)))
            {
                // pass the destination to ant as an absolute path
                _destination = new File(_destination).getAbsolutePath();
            }
                
            // Null entries are kept, so archive and destination reach the build as null when
            // unset; autorun goes in as a Boolean.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("args.archive", _archive);
            params.put("args.destination", _destination);
            params.put("args.environment", _environment);
            params.put("args.autorun", _autoRun);

            run("app-build", params);
        }

        @Override
        public void validateCurrentConfig()
        {
            // Base checks run first, so app.dir is known to exist before the version comparison.
            super.validateCurrentConfig();

            // if we have a mismatch between Cmd on the system and the Cmd that last loaded up the app,
            // then just kick out errors and tell people to upgrade or downgrade, as the case may be
            Configuration config = getConfiguration();

            String cmdVer = config.get("cmd.version").toString();
            String appVer = config.has("app.cmd.version") ? config.get("app.cmd.version").toString() : "0.0.0.0";
            Version cmdVersion = new Version(cmdVer);
            Version appVersion = new Version(appVer);

            boolean exit = false;
            // Any difference fails: a running Cmd newer than the app's, such as 3.1 against 3.0,
            // asks for an upgrade, and an older one asks for a newer install. Both cases log first
            // and then raise ExBuild.
            if (cmdVersion.compareTo(appVersion) > 0)
            {
                _logger.error(
                    "The application was last modified by an older version of Sencha CMD ({}).  Please run 'sencha app upgrade -noframework' to update.",
                    appVer);
                exit = true;
            } else if ( cmdVersion.compareTo(appVersion) < 0 )
            {
                _logger.error(
                    "The application was last modified by a newer version of Sencha CMD ({}).  Please install a newer Sencha CMD version comptible with {}.",
                    appVer,
                    appVer);
                exit = true;
            }

            if ( exit ) {
                throw new ExBuild("Application cmd version incompatible with this one.").raise();
            }
        }
    }

    @Doc("Upgrade the given application to the SDK at the current working directory")
    public class UpgradeCommand extends BaseLocalCommand
    {

        private boolean _noFramework;

        /**
         * Replaces the "." set by the BaseLocalCommand constructor with an empty path, leaving the
         * required framework path to be supplied.
         */
        protected UpgradeCommand()
        {
            super.setPath("");
        }

        @Override
        @Required
        @Doc("The directory path to the framework to upgrade to")
        public void setPath(String path)
        {
            super.setPath(path);
        }

        public void setNoframework(boolean enable)
        {
            // Enabling points the path at the current directory; disabling clears it to null, so a
            // path given before turning the flag off is lost.
            _noFramework = enable;
            if (enable)
            {
                setPath(".");
            }
            else
            {
                setPath(null);
            }
        }

        public boolean getNoframework()
        {
            return _noFramework;
        }

        @Override
        public void execute(@Configures("path") String path)
        {
            // With noframework, the upgrade is delegated to the generator's "app -upgrade"
            // command, using app.name and app.dir from this configuration after args.noframework
            // is set on it. The generator is destroyed even if dispatch throws, and the upgrade
            // run below is skipped.
            if (_noFramework) {
                GeneratorCommands gen = new GeneratorCommands();
                try {
                    Configuration config = getConfiguration();
                    config.set("args.noframework", true);
                    gen.setConfiguration(config);
                    gen.dispatch(new String[]{
                        "app", "-upgrade", "-name=" + config.get("app.name").toString(),
                         "-path=" + config.get("app.dir")
                    });
                } finally {
                    gen.destroy();
                }
                return;
            }

            // A non-empty path argument overrides the one set through setPath.
            if (!StringUtil.isNullOrEmpty(path))
            {
                setPath(path);
            }

            String fwPath = PathUtil.getAbsolutePath(getPath());

            _logger.debug("Loading configuration for target framework directory {}", fwPath);

            Configuration config = getConfiguration();
            Configuration fwConfig = new SenchaConfigManager(fwPath).getConfig();
            // When the owning command group has no application config path, the framework's own
            // configuration replaces this command's configuration and is what run receives.
            if ( AppCommands.this.getApplicationConfigPath() == null ) {
                setConfiguration( fwConfig );
                config = fwConfig;
            }

            // Copies framework.dir and framework.config.dir into both the owning group and the
            // configuration passed to run.
            if (fwConfig.has("framework.dir")) {
                AppCommands.this.setFrameworkPath(fwConfig.get("framework.dir").toString());
                config.set("framework.dir", fwConfig.get("framework.dir"));
                AppCommands.this.setFrameworkConfigPath(fwConfig.get("framework.config.dir").toString());
                config.set("framework.config.dir", fwConfig.get("framework.config.dir"));
            } 

            Map<String, Object> params = new HashMap<String, Object>();
            // Passes the path as it was set, not the absolute fwPath computed above.
            params.put("args.path", super.getPath());

            run("app-upgrade", params, config);
        }


    @Override
    public void validateCurrentConfig() {
        // Checked relative to the working directory; existence alone is enough, whether the entry
        // is a file or a directory.
        File craftDir = new File(".senchasdk");

        // if we're in a framework directory...
        // then we can skip the app.dir portion of the validation
        // otherwise, if we're not in a framework directory, then go through
        // the normal validation
        if ( craftDir.exists() ) {
            return;
        } else {
            super.validateCurrentConfig();
        }
    }
    }

    @Doc("Generate a list of dependencies in the exact loading order for the given application.")
    public class ResolveCommand extends BaseLocalCommand
    {

        public ResolveCommand()
        {
        }

        private String _uri;

        @Required
        @Doc("The URI to the application\\'s HTML document")
        public void setUri(String uri)
        {
            _uri = uri;
        }
        private String _outputFile;

        @Required
        @Doc("The file path to write the results to in JSON format.")
        public void setOutputFile(String file)
        {
            _outputFile = file;
        }

        @Override
        public void execute(@Configures("uri") String uri, @Configures("output-file") String output)
        {
            // Non-empty arguments override the values given to setUri and setOutputFile.
            if (!StringUtil.isNullOrEmpty(uri))
            {
                setUri(uri);
            }

            if (!StringUtil.isNullOrEmpty(output))
            {
                setOutputFile(output);
            }

            if (!_uri.startsWith("file:/")) {
                _uri = String.format("file:///%s", PathUtil.getAbsolutePath(_uri));
            }

            // The output path is made absolute as well before both go to app-resolve.
            _outputFile = PathUtil.getAbsolutePath(_outputFile);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("args.uri", _uri);
            params.put("args.output", _outputFile);

            run("app-resolve", params);
        }
    }

    @Doc("Updates the application metadata (aka \"bootstrap\") file")
    public class RefreshCommand extends BaseLocalCommand
    {

        public RefreshCommand()
        {
        }
        private String _metadataFile;
        private String _basePath;
        private String _appDir;

        @Doc("the output filename for the js file containing the manifest metadata")
        public void setMetadataFile(String filename)
        {
            _metadataFile = filename;
        }

        @Doc("the base path to use to calculate relative path information. Defaults to index.html directory")
        public void setBasePath(String basepath)
        {
            _basePath = basepath;
        }

        @ConfigKey("app.dir")
        public void setAppDir(String dir)
        {
            _appDir = dir;
        }

        @Override
        public void execute(@Configures("metadata-file") String metaFile, @Configures("base-path") String basePath)
        {
        // Validation is invoked directly here, so a missing app.dir raises ExState before _appDir
        // feeds the defaults below.
        validateCurrentConfig();

            if (!StringUtil.isNullOrEmpty(metaFile))
            {
                setMetadataFile(metaFile);
            }

            if (!StringUtil.isNullOrEmpty(basePath))
            {
                setBasePath(basePath);
            }

        // By default the metadata file is bootstrap.js joined onto app.dir, and the base path is
        // app.dir itself; both are made absolute before being passed on.
        String metadataFile = (StringUtil.isNullOrEmpty(_metadataFile)) ? PathUtil.join(_appDir, "bootstrap.js") : _metadataFile;
        String base = (StringUtil.isNullOrEmpty(_basePath)) ? _appDir : _basePath;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("args.metadatafile", PathUtil.getAbsolutePath(metadataFile));
        params.put("args.basepath", PathUtil.getAbsolutePath(base));

        run("app-refresh", params);
        }
    }

    /**
     * Each create method returns a new instance, so settings from one invocation do not carry over
     * to the next.
     */
    public BuildCommand createBuild()
    {
        return new BuildCommand();
    }

    public UpgradeCommand createUpgrade()
    {
        return new UpgradeCommand();
    }

    public ResolveCommand createResolve()
    {
        return new ResolveCommand();
    }

    public RefreshCommand createRefresh()
    {
        return new RefreshCommand();
    }

    public AppPackageCommands createPackage()
    {
        return new AppPackageCommands();
    }
}
