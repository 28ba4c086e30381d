package com.sencha.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Walks the included files of a list of Ant file sets.
 */
public class FileSetHelper
{
    /**
     * Called for each included file; returning false stops the walk.
     */
    public interface Each
    {
        boolean each(FileSet fileSet, File file);
    }

    public FileSetHelper(Project project) {
        _project = project;
    }

    public void add(FileSet fileSet) {
        _fileSets.add(fileSet);
    }

    /**
     * File sets are walked in the order they were added, files in the order the scanner gives.
     */
    public void each(Each visitor) {
        for (FileSet fileSet : _fileSets) {
            DirectoryScanner scanner = fileSet.getDirectoryScanner(_project);
            File dir = fileSet.getDir(_project);
            for (String name : scanner.getIncludedFiles()) {
                if (!visitor.each(fileSet, new File(dir, name))) {
                    return;
                }
            }
        }
    }

    private final Project _project;
    private final List<FileSet> _fileSets = new ArrayList<FileSet>();
}
