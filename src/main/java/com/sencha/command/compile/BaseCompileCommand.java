package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.command.environment.BuildEnvironment;

/**
 * Base of the compile subcommands: each works on the context of the CompileCommands that
 * created it.
 */
public class BaseCompileCommand extends Command
{
    public BaseCompileCommand(CompileCommands compileCommands)
    {
        _compileCommands = compileCommands;
    }

    public CompileCommands getCompileCommands()
    {
        return _compileCommands;
    }

    public BuildEnvironment getBuildEnvironment()
    {
        return _compileCommands.getBuildEnvironment();
    }

    private final CompileCommands _compileCommands;
}
