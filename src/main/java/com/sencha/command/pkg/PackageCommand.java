/*
 * Keeps the package command name only so that it fails: every execute call raises an error
 * pointing the user to 'sencha app package'.
 */
package com.sencha.command.pkg;

import com.sencha.cli.Command;
import com.sencha.exceptions.BasicException;
import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

public class PackageCommand extends Command
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    public void execute(String... params)
    {
        throw new BasicException("The package command has moved to 'sencha app package'.").raise();
    }
}
