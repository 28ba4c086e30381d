/*
 * Runs a configured script under PhantomJS, with the command's arguments appended, from the
 * canonical current directory. It raises an error if the launch fails or the process reports a
 * positive exit code. setScript must be called before execute, because execute reads the script
 * path directly.
 */
package com.sencha.command.jasmine;

import com.sencha.cli.Command;
import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExProcess;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.external.PhantomJsRunner;
import com.sencha.util.ExternalProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class PhantomCommand extends Command
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _script;

    public void setScript(String scriptFile)
    {
        _script = scriptFile;
    }

    public void execute(String...  args)
    {

        PhantomJsRunner runner = new PhantomJsRunner();
        ExternalProcess proc = null;
        try {
            String currDir = new File(".").getCanonicalPath();
            List<String> command = new ArrayList<String>();
            // Backslashes become forward slashes, so a script path C:\tests\run.js is passed as
            // C:/tests/run.js. The script stays first, and each argument follows in its given
            // order.
            command.add(_script.replace("\\","/"));
            for (String arg : args) {
                command.add(arg);
            }
            String[] cmd = command.toArray(new String[command.size()]);
            proc = runner.run(cmd, currDir);
        } catch (Exception e) {
            throw new BasicException(e).raise();
        }

        // Only an exit code above zero counts as failure, so zero or a negative code returns
        // quietly.
        if (proc != null && proc.getExitCode() > 0) {
            throw new ExProcess(
                "Failed executing jasmine tests : {0}\n{1}",
                proc.getExitCode(), proc.getOutput()
            ).raise();
        }
    }
}
