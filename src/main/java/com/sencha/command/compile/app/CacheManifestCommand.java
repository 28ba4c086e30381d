/*
 * Writes an app cache manifest through the shared AppBuilder. The setter stores the path on the
 * builder itself rather than in a field, so it must be called before execute, which logs that path
 * and builds the manifest to it.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppBuilder;

import org.slf4j.Logger;

public class CacheManifestCommand extends BaseAppCompileCommand {

    private static final Logger _logger = SenchaLogManager.getLogger();

    public CacheManifestCommand(CompileCommands commands){
        super(commands);
    }

    @Required
    @Doc("sets the path to the output cache manifest file")
    public void setCacheManifestPath(String path){
        getAppBuilder().setCacheManifestPath(path);
    }

    @Override
    public void execute() {
        AppBuilder builder = getAppBuilder();
        _logger.info("generating cache manifest to {}", builder.getCacheManifestPath());
        builder.buildCacheManifest();
    }
}
