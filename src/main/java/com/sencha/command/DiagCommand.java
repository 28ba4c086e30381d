/*
 * Diagnostic subcommands, each built by one of the create factories. One echoes resource and
 * base-folder locations, one writes its two options to a file, one checks the running Cmd version
 * against the range the framework requires, and one lists configuration properties sorted by name.
 * The inner classes are non-static, so they log through the enclosing DiagCommand's logger.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Private;
import com.sencha.command.environment.BuildEnvironment;
import com.sencha.command.environment.IncompatibleException;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.Configuration;
import com.sencha.util.ConsoleUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionMatch;
import com.sencha.util.VersionRange;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;

@Private
@Doc("Perform diagnostic operations on Sencha Cmd")
public class DiagCommand extends Commands {

    public class JarCommand extends Command {
        public void execute() {
            ConsoleUtil.echo("foo.bar: " + Locator.getResourceUrl(Sencha.class, "foo.bar"));
            ConsoleUtil.echo("baseDir: " + Locator.getBaseDir());
        }
    }

    public class CommandTestCommand extends Command {
        private String _option1;
        private String _option2;
        private String _filename;

        public void setOption1(String val) {
            _option1 = val;
        }

        public void setOption2(String val) {
            _option2 = val;
        }

        public void setFilename(String val) {
            _filename = val;
        }

        /**
         * Both options are written even when unset, so a missing option appears as formatted null
         * in the output file.
         */
        public void execute() {
            DiagCommand.this._logger.info("Writing file {}", _filename);

            FileUtil.writeFile(
                _filename,
                StringUtil.formatString("option1 : %s, option2 : %s", _option1, _option2)
            );
        }
    }

    public class VersionTestCommand extends BaseSenchaCommand {
        private boolean _assert;

        public void setAssert(boolean enable) {
            _assert = enable;
        }

        /**
         * The Cmd's own version range is compared with the range built from framework.cmd.minver
         * and framework.cmd.version. best stays null when the ranges intersect, so a non-null best
         * also serves as the incompatibility flag checked below.
         */
        public void execute() {
            BuildEnvironment be = this.getBuildEnvironment();
            VersionRange current = be.getCmdEnvironment().getVersionRange();
            VersionRange required = be.getRangeFromProperties("framework.cmd.minver", "framework.cmd.version");
            VersionMatch best = null;

            if (current.intersects(required)) {
                DiagCommand.this._logger.info("Version is compatible");
            } else {
                DiagCommand.this._logger.error("version is incompatible");
                // findBestMatch looks for an installed Cmd that fits the required range; its path
                // is null when none fits.
                best = be.getCmdEnvironment().findBestMatch(required, current);

                if (best.getPath() != null) {
                    DiagCommand.this._logger.error("best match available at {}", best.getPath());
                } else {
                    // With no match, the message names the parent folder of Cmd's base directory.
                    DiagCommand.this._logger.error("no suitable match found at {}", new File(Locator.getBaseDir()).getParentFile().getAbsolutePath());
                }
            }

            // With -assert set, the exception is raised when the versions are incompatible.
            if (_assert && best != null) {
                // Sencha.main catches IncompatibleException and either redirects to the matched
                // Cmd path or reports that no compatible version was found.
                throw new IncompatibleException(best).raise();
            }
        }
    }

    public class ShowPropsCommand extends BaseSenchaCommand {
        private boolean _customOnly;

        public void setCustom(boolean customOnly) {
            _customOnly = customOnly;
        }

        public void execute() {
            Configuration config = getBuildEnvironment().getConfig();
            // With the custom option set, only the custom configuration held by Sencha is listed
            // instead of the full build configuration.
            if (_customOnly) {
                config = getSenchaCommand().getCustomConfiguration();
            }

            // String.compareTo sorts by character code, so for example "Zeta" is listed before
            // "alpha".
            List<String> keys = CollectionUtil.wrap(config.getData().keySet())
                .sort_2(new Comparator<String>() {
                    public int compare (String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });

            for (String prop : keys) {
                // %40s right-aligns each name in 40 columns and %-50s left-aligns the value in 50;
                // longer text is not cut off.
                DiagCommand.this._logger.info(StringUtil.formatString("%40s : %-50s", prop, config.get(prop)));
            }
        }
    }

    /**
     * Each factory returns a new subcommand instance on every call.
     */
    public Command createJar() {
        return new JarCommand();
    }

    public Command createCommand() {
        return new CommandTestCommand();
    }

    public Command createVersion() {
        return new VersionTestCommand();
    }

    public Command createShowProps() {
        return new ShowPropsCommand();
    }

    private final Logger _logger = SenchaLogManager.getLogger();
}
