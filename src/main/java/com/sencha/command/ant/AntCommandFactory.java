package com.sencha.command.ant;

import com.sencha.ant.AntScript;
import com.sencha.cli.AbstractCommand;
import com.sencha.cli.Command;
import com.sencha.cli.CommandFactory;
import com.sencha.cli.Commands;

import org.apache.tools.ant.Target;

/**
 * Offers one target of an extension's Ant script as a command: the target "sencha-app-foo" added to the group
 * "sencha.app" becomes the command "app foo".
 */
public class AntCommandFactory extends CommandFactory
{
    /**
     * Runs the target, with the configuration of the command it runs under.
     */
    public class AntTargetCommand extends Command
    {
        public void execute()
        {
            _script.apply(getConfiguration()).execute(_targetName);
        }
    }

    public AntCommandFactory(AntScript script, String targetName)
    {
        super(targetName.substring(targetName.lastIndexOf('-') + 1));
        _script = script;
        _targetName = targetName;

        Target target = script.getTarget(targetName);
        if (target != null && target.getDescription() != null)
        {
            setDocs(target.getDescription());
        }
    }

    @Override
    public AbstractCommand create(Commands parent)
    {
        return new AntTargetCommand().attach(parent, getName());
    }

    @Override
    public Class getType()
    {
        return AntTargetCommand.class;
    }

    private final AntScript _script;
    private final String _targetName;
}
