/*
 * Copies the app's page resources into an output directory, then registers each path the copy
 * returns with the compile commands so those paths can be watched later. The output path is
 * required; compression is optional and stays false unless setCompress turns it on.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.page.AppBuilder;
import com.sencha.util.PathUtil;

import java.util.Collection;

import org.slf4j.Logger;

public class AppResourcesCommand extends BaseAppCompileCommand {
    private static final Logger _logger = SenchaLogManager.getLogger();

    private String _outputPath;
    private boolean _compress;

    public AppResourcesCommand(CompileCommands commands){
        super(commands);
    }

    @Required
    @Doc("sets the target path for copying resources")
    public void setOutputPath(String path){
        _outputPath = path;
    }

    @Doc("enables compression of resources referenced in app.json")
    public void setCompress(boolean enable){
        _compress = enable;
    }

    public boolean getCompress(){
        return _compress;
    }

    @Override
    public void execute() {
        CompileCommands commands = getCompileCommands();
        CompilerContext context = commands.getContext();
        AppBuilder builder = context.getAppBuilder();

        // Canonicalizing first means the logged path and the path given to the copier are the same
        // absolute form.
        String outPath = PathUtil.getCanonicalPath(_outputPath);
        _logger.info("Copying page resources to {}", outPath);
        Collection<String> watchPaths = builder.getBuilder().copyResourcesToOutputDirectory(outPath, _compress);
        // Each returned path is registered one at a time, and an empty collection registers
        // nothing.
        for (String path : watchPaths) {
            commands.registerResourcePath(path);
        }
    }

}
