/*
 * Computes file deltas for the resources in a given directory against an archive directory and
 * writes them to an output directory. The archive and delta paths are stored on the shared
 * AppBuilder as soon as they are set. The resource path stays in this command and is passed to the
 * builder only in execute.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppBuilder;
import com.sencha.util.PathUtil;

import java.io.File;

import org.slf4j.Logger;

public class DeltasCommand extends BaseAppCompileCommand {

    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _resourcePath;

    public DeltasCommand(CompileCommands commands){
        super(commands);
    }

    @Required
    @Doc("sets the directory to look for input resources to calculate deltas")
    public void setResourcePath(String path){
        _resourcePath = path;
    }

    @Required
    @Doc("sets the path to the archived versions directory")
    public void setArchivePath(String path){
        getAppBuilder().setDeltaArchivePath(path);
    }

    @Required
    @Doc("sets the output path to the calculated file deltas")
    public void setDeltaPath(String path){
        getAppBuilder().setDeltaOutputPath(path);
    }

    @Override
    public void execute() {
        AppBuilder builder = getAppBuilder();
        // Both directories are made to exist before the build starts, so a first run with no
        // archive folder yet still has directories to use.
        PathUtil.ensurePathExists(new File(builder.getDeltaArchivePath()), true);
        PathUtil.ensurePathExists(new File(builder.getDeltaOutputPath()), true);
        _logger.info("Generating file deltas to {}", builder.getDeltaOutputPath());
        builder.buildFileDeltas(_resourcePath);
    }
}
