/*
 * Wraps the external stbuild packager. The generate, build and run subcommands differ only in the
 * verb each one passes, which the shared base command sends along with the absolute path of a
 * configuration file. A positive exit code logs the tool's output and raises ExProcess.
 */
package com.sencha.command.app;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.StBuildRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

@Doc("Packages a Sencha Touch application for native app stores")
public class AppPackageCommands extends Commands
{

    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Subclasses supply only getStBuildArg; execute builds the command line as the verb followed
     * by the absolute config path.
     */
    public abstract class BasePackageCommand extends Command
    {

        private String _path;

        @Required
        @Doc("the path to the configuration file")
        public void setPath(String path)
        {
            _path = path;
        }

        public String getPath()
        {
            return _path;
        }

        @Override
        public void execute(@Configures("path") String configPath)
        {
            // A non-empty argument overrides the path given to setPath.
            if (!StringUtil.isNullOrEmpty(configPath))
            {
                setPath(configPath);
            }
            StBuildRunner runner = new StBuildRunner();
            String arg = getStBuildArg();
            // Resolved against the working directory, so a relative path such as "packager.json"
            // works from wherever the command is run.
            String path = new File(getPath()).getAbsolutePath();

            ExternalProcess proc = runner.run(new String[]{arg, path});

            // Only codes above zero count as failure; the output is logged on its own line before
            // the exception is raised.
            if (proc.getExitCode() > 0)
            {
                _logger.error(StringUtil.formatString("\n%s", proc.getOutput()));
                throw new ExProcess("stbuild exited with non-zero code : {0}", proc.getExitCode());                
            }
        }

        protected abstract String getStBuildArg();
    }

    @Doc("Generates a Packager configuration JSON file")
    public class GenerateCommand extends BasePackageCommand
    {

        public GenerateCommand()
        {
        }

        @Override
        protected String getStBuildArg()
        {
            return "generate";
        }
    }

    @Doc("Packages an app with the given configuration file")
    public class BuildCommand extends BasePackageCommand
    {

        public BuildCommand()
        {
        }

        @Override
        protected String getStBuildArg()
        {
            // The packager verb is "package", although this subcommand is named build.
            return "package";
        }
    }

    @Doc("Packages and tries to run the application for the given configuration JSON file")
    public class RunCommand extends BasePackageCommand
    {

        public RunCommand()
        {
        }

        @Override
        protected String getStBuildArg()
        {
            return "run";
        }
    }

    /**
     * Each factory returns a new instance, so a path set for one invocation is not reused.
     */
    public GenerateCommand createGenerate()
    {
        return new GenerateCommand();
    }

    public BuildCommand createBuild()
    {
        return new BuildCommand();
    }

    public RunCommand createRun()
    {
        return new RunCommand();
    }
}
