/*
 * Three diagnostic subcommands. jar prints where a resource and the base directory resolve,
 * command writes its two option values to a file, and version reports the result of
 * SenchaVersionManager.checkVersion for the current configuration. Each is created fresh by its
 * factory method.
 */
package com.sencha.command;

import com.sencha.cli.Command;
import com.sencha.cli.Commands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.ConsoleUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.Locator;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

public class TestCommand extends Commands
{
    public class JarCommand extends Command
    {

        @Override
        public void execute()
        {
            // Shows how Locator resolves a resource named foo.bar relative to the Sencha class,
            // next to the base directory that version scanning starts from.
            ConsoleUtil.echo("foo.bar: " + Locator.getResourceUrl(Sencha.class, "foo.bar"));
            ConsoleUtil.echo("baseDir: " + Locator.getBaseDir());
        }
    }

    public class CommandTestCommand extends Command
    {

        private final Logger _logger = SenchaLogManager.getLogger();

        private String _option1;
        private String _option2;
        private String _filename;

        public void setOption1(String val)
        {
            _option1 = val;
        }

        public void setOption2(String val)
        {
            _option2 = val;
        }

        public void setFilename(String val)
        {
            _filename = val;
        }

        @Override
        public void execute()
        {
            _logger.info("Writing file {}", _filename);
            // Writes one line built from both options: option1 a and option2 b give "option1 : a,
            // option2 : b".
            FileUtil.writeFile(_filename, StringUtil.formatString("option1 : %s, option2 : %s", _option1, _option2));
        }
    }

    public class VersionTestCommand extends Command
    {

        private final Logger _logger = SenchaLogManager.getLogger();
        private boolean _assert;

        public void setAssert(boolean enable)
        {
            _assert = enable;
        }

        @Override
        public void execute()
        {
            SenchaVersionManager.VersionMatch match = new SenchaVersionManager().checkVersion(getConfiguration());
            // VersionMatch does not override equals, so this is the same identity test that
            // assertCompatibleVersion uses.
            if (match.equals(SenchaVersionManager.VersionMatch.Current)) {
                _logger.info("Version is compatible");
            } else {
                _logger.error("version is incompatible");
                if (match.path != null) {
                    _logger.error("best match available at {}", match.path);
                } else {
                    // With no sibling match, names the directory that was scanned, which is the
                    // parent of the base directory.
                    _logger.error("no suitable match found at {}", new File(Locator.getBaseDir()).getParentFile().getAbsolutePath());
                }
            }
            // Runs after the report, reloading configuration through SenchaConfigManager instead
            // of using getConfiguration, and raises IncompatibleException on a mismatch.
            if (_assert) {
                SenchaVersionManager.assertCompatibleVersion();
            }
        }
    }

    public Command createJar()
    {
        return new JarCommand();
    }

    public Command createCommand()
    {
        return new CommandTestCommand();
    }

    public Command createVersion()
    {
        return new VersionTestCommand();
    }
}
