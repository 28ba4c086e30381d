package com.sencha.ant;

import org.apache.tools.ant.types.FileSet;

/**
 * Base of the tasks that work on the files of nested &lt;fileset&gt; elements.
 */
public abstract class BaseFileSetTask extends BaseAntTask
{
    public void add(FileSet fileSet) {
        getFileSet().add(fileSet);
    }

    protected FileSetHelper getFileSet() {
        if (_fileSet == null) {
            _fileSet = new FileSetHelper(getProject());
        }
        return _fileSet;
    }

    private FileSetHelper _fileSet;
}
