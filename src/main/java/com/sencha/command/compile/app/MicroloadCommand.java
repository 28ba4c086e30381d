/*
 * Writes one of three kinds of app build content to an output file: the microloader JSON manifest,
 * the microloader script as read from disk, or generated page markup. Setters either keep options
 * in this command's fields or pass the microloader path and mode on to the app builder. The
 * execute method reads those options back, builds the content for the chosen operation, runs it
 * through the template from getTpl and writes or appends the result to the output path. The
 * operation is marked required.
 */
package com.sencha.command.compile.app;

import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.command.compile.CompileCommands;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppBuilder;
import com.sencha.tools.page.PageModel;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import org.slf4j.Logger;

public class MicroloadCommand extends BaseAppOutputCommand {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Each value selects one branch of the switch in execute, and the Doc text on each value
     * describes that choice.
     */
    public enum Operation {
        @Doc("Loads the microloader json manifest for output")
        Json,

        @Doc("Loads the specified microloader js code for output")
        Microloader,

        @Doc("Generates the output markup")
        Page
    }

    /**
     * Defaults are no bootstrap, overwrite rather than append, and the Json operation.
     */
    private boolean _bootstrap = false;
    private boolean _append;
    private Operation _operation = Operation.Json;


    public MicroloadCommand(CompileCommands commands){
        super(commands);
    }

    @Doc("Controls append / overwrite behavior to the specified output file.")
    public void setAppend(boolean enable){
        _append = enable;
    }

    public boolean getAppend(){
        return _append;
    }

    @Doc("enables / disables bootstrap json generation")
    public void setBootstrap(boolean enable){
        _bootstrap = enable;
    }

    public boolean getBootstrap() {
        return _bootstrap;
    }

    @Doc("the path to the microloader to embed")
    public void setMicroloaderPath(String path){
        // The path is not kept in this command; the app builder holds it, and the Microloader and
        // Page operations read it back from there.
        getAppBuilder().setMicroloaderPath(path);
    }

    @Doc("Set the resource load behavior of the microloader")
    public void setMode(PageModel.MicroloadMode mode){
        // Only the Page operation reads this mode back from the app builder.
        getAppBuilder().setMicroloaderMode(mode);
    }

    @Required
    @Doc("Sets the microload operation to perform")
    public void setOperation(Operation op){
        _operation = op;
    }

    public Operation getOperation(){
        return _operation;
    }


    @Override
    public void execute() {
        AppBuilder appBuilder = getAppBuilder();
        PageModelBuilder modelBuilder = appBuilder.getBuilder();

        Operation op = getOperation();

        // A null operation makes the switch below throw NullPointerException, so no file is
        // written.
        String content = null;
        String outputFile = getOutputPath();
        // Parent directory of the output file, passed in when the bootstrap model is built.
        String outputDirectory = PathUtil.getCanonicalFile(outputFile).getParent();

        switch (op){
            case Json:
                PageModel outModel;
                // The bootstrap model is built against the output directory; otherwise the model
                // for final output is used.
                if (getBootstrap()){
                    outModel = modelBuilder.buildBootstrapPageModel(outputDirectory);
                }else {
                    outModel = modelBuilder.buildOutputPageModel();
                }
                content = outModel.toJson();
                break;
            case Microloader:
                // The microloader file is read as is, with no processing beyond the template
                // below.
                content = FileUtil.readFile(appBuilder.getMicroloaderPath());
                break;
            case Page:
                // Page markup always uses the output page model, even when bootstrap is enabled,
                // because only the Json branch checks the bootstrap flag. The microload content
                // comes from the microloader path, that model and the mode, and is then wrapped
                // with the builder's page mode.
                content = modelBuilder.buildOutputMarkup(modelBuilder.generateMarkupMicroloadContent(
                        appBuilder.getMicroloaderPath(), modelBuilder.buildOutputPageModel(),
                        appBuilder.getMicroloaderMode()), modelBuilder.getPageMode());
                break;
        }

        // Every operation's content passes through the same template before it is written.
        String templateContent = StringUtil.formatTemplate(getTpl(), content);
        // Append lets successive runs write into one output file; otherwise the file is replaced.
        if (getAppend()){
            _logger.info("Appending content to {}", outputFile);
            FileUtil.appendFile(outputFile, templateContent);
        } else {
            _logger.info("Writing content to {}", outputFile);
            FileUtil.writeFile(outputFile, templateContent);
        }
    }
}
