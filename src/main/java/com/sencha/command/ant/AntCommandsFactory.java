package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.AbstractCommand;
import com.sencha.cli.CommandFactory;
import com.sencha.cli.Commands;

/**
 * Offers a group of an extension's Ant targets as a command group: targets "sencha-app-foo-x" give the group
 * "sencha.app.foo", whose commands the extension adds when the group is set up.
 */
public class AntCommandsFactory extends CommandFactory
{
    /**
     * A group with no commands of its own; extensions fill it.
     */
    public static class AntTargetCommands extends Commands
    {
    }

    public AntCommandsFactory(AntScript script, String fullName)
    {
        super(fullName.substring(fullName.lastIndexOf('.') + 1));
    }

    @Override
    public AbstractCommand create(Commands parent)
    {
        return new AntTargetCommands().attach(parent, getName());
    }

    @Override
    public Class getType()
    {
        return AntTargetCommands.class;
    }
}
