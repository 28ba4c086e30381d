/*
 * Configures the shared AppBuilder and then loads the app from the compiler context. Each setter
 * writes straight to the builder or to the page model builder it holds, so these options remain in
 * effect for later app commands that reuse the same builder. The tag name is required; the temp
 * directory and the three output resource names are optional.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppBuilder;

import java.io.File;

import org.slf4j.Logger;

public class LoadAppCommand extends BaseAppCompileCommand {

    private static final Logger _logger = SenchaLogManager.getLogger();


    public LoadAppCommand(CompileCommands commands){
        super(commands);
    }


    @Required
    @Doc("sets the tag name used to process bundle resources for this app")
    public void setTagName(String tag){
        getAppBuilder().setTagName(tag);
    }

    @Doc("controls the temp directory root location used to extract page resources")
    public void setTempDirectory(String dir){
        getAppBuilder().setTempDirectory(new File(dir));
    }

    @Doc("Sets the name of the output sdk resource (if the sdk is not included in the bundle)")
    public void setFrameworkFileName(String name){
        getAppBuilder().getBuilder().setJsFrameworkName(name);
    }

    @Doc("Sets the name of the output bundle js resource")
    public void setJsBundleFileName(String name){
        getAppBuilder().getBuilder().setJsBundleName(name);
    }

    @Doc("Sets the name of the output bundle css resource")
    public void setCssBundleFileName(String name){
        getAppBuilder().getBuilder().setCssBundleName(name);
    }

    @Override
    public void execute() {
        AppBuilder builder = getAppBuilder();
        _logger.info("Loading app json manifest...");
        // The load reads the compile context, so the setters above must already have been applied
        // when execute runs.
        builder.load(getCompileCommands().getContext());
    }
}
