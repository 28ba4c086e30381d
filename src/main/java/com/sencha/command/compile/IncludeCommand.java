/*
 * Differs from ExcludeCommand only by setting the inherited _enable flag to true.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;

@Doc("Include files into the compilation set")
public class IncludeCommand extends BaseFilterCommand
{
    public IncludeCommand(CompileCommands compileCommands)
    {
        super(compileCommands);
        _enable = true;
    }
}
