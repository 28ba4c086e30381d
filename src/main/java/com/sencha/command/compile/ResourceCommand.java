package com.sencha.command.compile;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * Copies resource files or folders into an output folder and registers each source path with
 * the compile watcher, so a change to it triggers a rebuild.
 */
@Doc("Copies resource files or folders to the output folder")
public class ResourceCommand extends BaseCompileCommand
{
    public ResourceCommand(CompileCommands compileCommands)
    {
        super(compileCommands);
    }

    @Required
    @Doc("The resource files or folders to copy (comma separated)")
    public void setPath(String path)
    {
        Collections.addAll(_paths, StringUtil.split(path, ","));
    }

    @Required
    @Doc("The folder to copy the resources into")
    public void setOutputPath(String path)
    {
        _outputPath = path;
    }

    /**
     * A folder's contents are copied under a folder of the same name in the output folder.
     */
    @Override
    public void execute()
    {
        File outDir = new File(PathUtil.getCanonicalPath(_outputPath));
        PathUtil.ensurePathExists(outDir, true);

        for (String path : _paths)
        {
            File src = new File(PathUtil.getCanonicalPath(path));
            _logger.info("Copying resource {} to {}", src.getPath(), outDir.getPath());
            FileUtil.copy(src, src.isDirectory() ? new File(outDir, src.getName()) : outDir);
            getCompileCommands().registerResourcePath(src.getPath());
        }
    }

    private static final Logger _logger = SenchaLogManager.getLogger();

    private final List<String> _paths = new ArrayList<String>();

    private String _outputPath;
}
