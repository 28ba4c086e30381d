/*
 * Groups three subcommands that each pass a configuration file to an external stbuild runner and
 * differ only in the verb they send. The factory methods create each subcommand. The shared base
 * stores the path, resolves it to an absolute path, runs the tool, logs the tool's output and
 * throws when the exit code is positive.
 */
package com.sencha.command.pkg;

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
public class PackageCommands extends Commands {
    private final static Logger _logger = SenchaLogManager.getLogger();
    
    public abstract class BasePackageCommand extends Command {
        private String _path;

        @Required
        @Doc("the path to the configuration file")
        public void setPath(String path) {
            this._path = path;
        }
        
        public String getPath() {
            return this._path;
        }
        
        /**
         * A non-empty path argument replaces any path already stored through setPath. A null or
         * empty argument keeps the stored value.
         */
        public void execute(@Configures("path") String path) {
            if (!StringUtil.isNullOrEmpty(path)) {
                setPath(path);
            }
            
            StBuildRunner runner = new StBuildRunner();
            
            String stbuildArgument = getStBuildArg();
            // Relative paths resolve against the JVM working directory, so "app.json" becomes
            // "<cwd>/app.json". If no path was ever set, new File(null) throws
            // NullPointerException.
            String absolutePath = new File(getPath()).getAbsolutePath();
            
            ExternalProcess p = runner.run(stbuildArgument, absolutePath);
            
            // Only positive exit codes count as failure, so zero and negative codes return
            // normally. The captured output is logged before the exception is thrown.
            if (p.getExitCode() > 0) {
                _logger.error(StringUtil.formatString("\n%s",  p.getOutput()));
                
                throw new ExProcess("stbuild exited with non-zero code : {0}", p.getExitCode());
            }
        }
        
        /**
         * Each subclass returns the fixed verb it runs: "generate", "package" or "run".
         */
        protected abstract String getStBuildArg();
    }
    
    @Doc("Generates a Packager configuration JSON file")
    public class GenerateCommand extends BasePackageCommand {
        @Override
        protected String getStBuildArg() {
            return "generate";
        }
    }
    
    @Doc("Packages an app with the given configuration file")
    public class BuildCommand extends BasePackageCommand {
        @Override
        protected String getStBuildArg() {
            return "package";
        }
        
    }
    
    @Doc("Packages and tries to run the application for the given configuration JSON file")
    public class RunCommand extends BasePackageCommand {
        @Override
        protected String getStBuildArg() {
            return "run";
        }
        
    }
    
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
