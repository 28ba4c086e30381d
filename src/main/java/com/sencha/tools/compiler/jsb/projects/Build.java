package com.sencha.tools.compiler.jsb.projects;

import com.sencha.logging.SenchaLogManager;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * A build of a .jsb3 project: the content of the packages it names (by id, in order), followed by
 * its own files, as one target.
 */
public class Build extends Target
{
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Ids of the packages this build is made of
     */
    public List<String> packages = new ArrayList<String>();

    /**
     * Packages are created before builds (Project.build), so their content is ready here. An id
     * with no matching package is skipped with a warning.
     */
    @Override
    public void onCreate(Writer writer)
    {
        _logger.info("Building {}...", name);

        for (String pkgId : packages)
        {
            Package pkg = project.getPackageById(pkgId);
            if (pkg == null)
            {
                _logger.warn("Build '{}' refers to unknown package '{}'", name, pkgId);
                continue;
            }
            append(writer, pkg.getTargetContent());
            append(writer, "\n");
        }
    }
}
