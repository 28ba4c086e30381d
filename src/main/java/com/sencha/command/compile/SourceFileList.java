package com.sencha.command.compile;

import com.sencha.tools.compiler.sources.SourceFile;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of source files, as produced by scopes and the dependency sort.
 */
public class SourceFileList extends ArrayList<SourceFile>
{
    public SourceFileList()
    {
        super();
    }

    public SourceFileList(Collection<SourceFile> files)
    {
        super(files);
    }

    /**
     * The files whose enabled flag is set, in the order of this list.
     */
    public SourceFileList getEnabled()
    {
        SourceFileList enabled = new SourceFileList();
        for (SourceFile sf : this)
        {
            if (sf.getEnabled())
            {
                enabled.add(sf);
            }
        }
        return enabled;
    }
}
