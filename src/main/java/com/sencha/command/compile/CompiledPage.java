package com.sencha.command.compile;

import com.sencha.tools.compiler.MarkupProcessor;
import com.sencha.tools.compiler.sources.ClassPathScope;

/**
 * A page compiled under a name; CompileCommands turns it into a save set of that name.
 */
public class CompiledPage
{
    public CompiledPage(String name, ClassPathScope scope, MarkupProcessor.CompiledPage page)
    {
        _name = name;
        _scope = scope;
        _page = page;
    }

    public String getName()
    {
        return _name;
    }

    public ClassPathScope getScope()
    {
        return _scope;
    }

    public MarkupProcessor.CompiledPage getPage()
    {
        return _page;
    }

    private final String _name;

    private final ClassPathScope _scope;

    private final MarkupProcessor.CompiledPage _page;
}
