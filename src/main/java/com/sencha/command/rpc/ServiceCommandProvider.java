/*
 * Adds a "service" subcommand, backed by ServiceCommands, only when the parent command group is
 * the top-level "sencha" command; other groups are logged and left unchanged.
 */
package com.sencha.command.rpc;

import com.sencha.cli.CommandProvider;
import com.sencha.cli.Commands;
import com.sencha.logging.SenchaLogManager;

import org.slf4j.Logger;

public class ServiceCommandProvider implements CommandProvider {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public void extendCommands(Commands parent) {
        // The name is asked for with true, and only a result of exactly "sencha" leads to the
        // subcommand being added.
        String name = parent.getCommandName(true);

        _logger.debug("adding service server extension commands for {}",name);

        if ("sencha".equals(name)) {
            _logger.debug("extending '{}' with command '{}'",name,ServiceCommands.class.getName());
            parent.addCommand("service",ServiceCommands.class);
        }
    }

    public String getAntlibResource() {
        // Null means this provider adds no Ant library resource.
        return null;
    }
}
