/*
 * Hands the pop to the compiler context it was built with. Each pop undoes the most recent push
 * still on the stack, last in, first out.
 */
package com.sencha.command.compile;

import com.sencha.cli.Command;
import com.sencha.cli.annotations.Doc;
import com.sencha.tools.compiler.CompilerContext;

@Doc("Restores the set of enabled files most recently pushed")
public class PopCommand extends Command
{
    public PopCommand(CompilerContext context)
    {
        _context = context;
    }

    /**
     * Popping with nothing pushed is an error.
     */
    @Override
    public void execute()
    {
        _context.popSaveSet();
    }

    private final CompilerContext _context;
}
