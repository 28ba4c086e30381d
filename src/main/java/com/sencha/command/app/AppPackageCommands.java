/*
 * Groups three private commands that pass a configuration file to the external stbuild tool;
 * generate, package and run differ only in the first argument each supplies. The shared base takes
 * the path from the option or the execute argument and makes it absolute. It then runs stbuild
 * with the subcommand and that path, and raises ExProcess on a non-zero exit.
 */
package com.sencha.command.app;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.StBuildRunner;
import com.sencha.util.ExternalProcess;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

@Private
@Doc("Packages a Sencha Touch application for native app stores")
public class AppPackageCommands extends Commands {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Subclasses supply only the stbuild subcommand through getStBuildArg; running the tool,
     * logging and failure handling are shared.
     */
    public abstract class BasePackageCommand extends Command {

        private String _path;

        @Required @Doc("the path to the configuration file")
        public void setPath(String path) {  _path = path; }
        public String getPath() { return _path; }


        /**
         * A non-empty argument replaces the path option. A relative path such as packager.json is
         * resolved against the working directory before it is passed as the second argument.
         */
        public void execute(@Configures("path") String configPath) {
            if (!StringUtil.isNullOrEmpty(configPath)) {
                setPath(configPath);
            }
            StBuildRunner runner = new StBuildRunner();
            String arg = getStBuildArg();
            String path = new File(getPath()).getAbsolutePath();

            ExternalProcess proc = runner.run(new String[]{arg, path});
            // Any non-zero exit code raises. Before that, the tool's output is logged so the
            // reason for the failure is visible.
            if (proc.getExitCode() != 0) {
                _logger.error(StringUtil.formatString("\n%s", proc.getOutput()));
                throw new ExProcess("stbuild exited with non-zero code : {0}", proc.getExitCode());
            }
        }

        /**
         * @return the stbuild command
         */
        protected abstract String getStBuildArg();
        
    }

    @Doc("Generates a Packager configuration JSON file")
    public class GenerateCommand extends BasePackageCommand {
        public GenerateCommand(){
            super();
        }

        protected String getStBuildArg() {
            return "generate";
        }
    }

    @Doc("Packages an app with the given configuration file")
    public class BuildCommand extends BasePackageCommand {
        public BuildCommand() {
            super();
        }
        protected String getStBuildArg() { return "package";}
    }

    @Doc("Packages and tries to run the application for the given configuration JSON file")
    public class RunCommand extends BasePackageCommand {
        public RunCommand() {
            super();
        }

        protected String getStBuildArg() {
            return "run";
        }
    }


    /**
     * Factory methods for the three packaging subcommands.
     */
    public GenerateCommand createGenerate() {
        return new GenerateCommand();
    }

    public BuildCommand createBuild() {
        return new BuildCommand();
    }

    public RunCommand createRun() {
        return new RunCommand();
    }

}
