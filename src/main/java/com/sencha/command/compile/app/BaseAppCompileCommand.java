/*
 * Base class for app compile commands, which all share one AppBuilder kept in the compiler
 * context.
 */
package com.sencha.command.compile.app;

import com.sencha.command.compile.BaseCompileCommand;
import com.sencha.command.compile.CompileCommands;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.page.AppBuilder;

public abstract class BaseAppCompileCommand extends BaseCompileCommand {


    public BaseAppCompileCommand(CompileCommands commands){
        super(commands);
    }

    protected AppBuilder getAppBuilder() {
        CompileCommands compileCommands = getCompileCommands();
        CompilerContext context = compileCommands.getContext();
        AppBuilder builder = context.getAppBuilder();
        // On first use, the builder is created from the build environment and stored in the
        // context, so every later call from any subclass gets that same instance.
        if (builder == null){
            builder = new AppBuilder(getBuildEnvironment());
            context.setAppPage(builder);
        }
        return builder;
    }

}
