/*
 * Saves the compiler context's current set of enabled files on its stack. A later pop on the same
 * context restores that set.
 */
package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.tools.compiler.CompilerContext;

@Doc("Pushes the current set of enabled files onto a stack, to be restored by pop")
public class PushCommand extends Command
{
    public PushCommand(CompilerContext context)
    {
        _context = context;
    }

    @Override
    public void execute()
    {
        _context.pushSaveSet();
    }

    private final CompilerContext _context;
}
