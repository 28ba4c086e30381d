/*
 * Logs the absolute path of each file that the current compile scope ignores, at info level. The
 * scope is read from the shared compile context each time execute runs.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.logging.SenchaLogManager;

import java.io.File;

import org.slf4j.Logger;

@Doc("Displays ignored files from the current classpath")
public class ShowIgnoredCommand extends BaseCompileCommand
{
    public ShowIgnoredCommand(CompileCommands compileCommands)
    {
        super(compileCommands);
    }

    @Override
    public void execute()
    {
        // When the scope ignores no files, nothing is logged.
        for (File f : getCompileCommands().getContext().getCurrentScope().listIgnoredFiles())
        {
            _logger.info("IGNORED : {}", f.getAbsolutePath());
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
}
