/*
 * Adds a required output path and a text template to the shared app command base, for commands
 * that write one generated file.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;

public abstract class BaseAppOutputCommand extends BaseAppCompileCommand {
    private String _template;
    private String _outputPath;


    public BaseAppOutputCommand(CompileCommands commands){
        super(commands);
        // Unless setTpl replaces it, the template is only the {0} placeholder, which MarkupCommand
        // fills with its markup.
        _template = "{0}";
    }


    @Required
    @Doc("Sets the path to the output file.")
    public void setOutputPath(String path) {
        _outputPath = path;
    }

    public String getOutputPath(){
        return _outputPath;
    }

    @Doc("Sets the template to use to generate the text.")
    public void setTpl(String tpl){
        _template = tpl;
    }

    public String getTpl(){
        return _template;
    }

}
