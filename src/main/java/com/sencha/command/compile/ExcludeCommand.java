/*
 * Differs from IncludeCommand only by setting the inherited _enable flag to false.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;

@Doc("Exclude files from the compilation set")
public class ExcludeCommand extends BaseFilterCommand
{
    public ExcludeCommand(CompileCommands compileCommands)
    {
        super(compileCommands);
        _enable = false;
    }
}
