package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;

@Doc("Alias for 'exclude -all and include ...'")
public class UnionCommand extends IncludeCommand
{
    public UnionCommand(CompileCommands compileCommands)
    {
        super(compileCommands);
    }

    /**
     * A union starts from an empty set, so only the selected files end up enabled.
     */
    @Override
    public void execute()
    {
        getCompileCommands().getContext().excludeAll();
        super.execute();
    }
}
