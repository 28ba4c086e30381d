package com.sencha.tools.compiler;

import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.SourceFile;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named snapshot of the enabled source files of a scope, restored by CompilerContext.restore.
 */
public class SaveSet
{
    /**
     * Takes the files enabled in the scope right now; later changes to the scope do not alter it.
     */
    public SaveSet(String name, ClassPathScope scope)
    {
        this(name, scope, new LinkedHashSet<SourceFile>(scope.getEnabledSourceFiles()));
    }

    public SaveSet(String name, ClassPathScope scope, Set<SourceFile> files)
    {
        _name = name;
        _scope = scope;
        _sourceFiles = files;
    }

    public String getName()
    {
        return _name;
    }

    public ClassPathScope getScope()
    {
        return _scope;
    }

    public Set<SourceFile> getSourceFiles()
    {
        return _sourceFiles;
    }

    private final String _name;

    private final ClassPathScope _scope;

    private final Set<SourceFile> _sourceFiles;
}
