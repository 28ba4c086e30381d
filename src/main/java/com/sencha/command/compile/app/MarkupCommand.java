/*
 * Produces the app's output markup file. The markup body is taken, in order of preference, from
 * text set directly, from a content file, or from tags generated by the page model builder. It is
 * then placed into the template, turned into final output according to the loader's page mode, and
 * written to the output path.
 */
package com.sencha.command.compile.app;

import com.sencha.command.compile.CompileCommands;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.page.AppBuilder;
import com.sencha.tools.page.PageModelBuilder;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;

import org.slf4j.Logger;

public class MarkupCommand extends BaseAppOutputCommand {
    private static final Logger _logger = SenchaLogManager.getLogger();
    private String _markup;

    private String _contentFile;

    public MarkupCommand(CompileCommands commands){
        super(commands);
    }


    public void setMarkup(String content){
        _markup = content;
    }

    public void setContentFile(String file){
        // The path is canonicalized here, so the existence check and the error message both use
        // the absolute form.
        _contentFile = PathUtil.getCanonicalPath(file);
    }

    @Override
    public void execute() {
        AppBuilder app = getAppBuilder();
        PageModelBuilder builder = app.getBuilder();

        // An empty string counts as unset, so setMarkup("") falls through to the content file or
        // to generated tags.
        if (StringUtil.isNullOrEmpty(_markup)){
            if (!StringUtil.isNullOrEmpty(_contentFile)){
                if (!new File(_contentFile).exists()){
                    _logger.error("Specified content file {} does not exist.", _contentFile);
                    // A missing content file is logged and raised as a build error; the command
                    // does not fall back to generated tags.
                    throw new ExBuild("File Not Found : "+_contentFile).raise();
                }
                _markup = FileUtil.readFile(_contentFile);
            } else {
                _markup = app.getBuilder().generateMarkupTags();
            }
        }

        _markup = StringUtil.formatTemplate(getTpl(), _markup);
        _logger.info("Building output markup to {}", getOutputPath());
        String output = builder.buildOutputMarkup(_markup, app.getLoader().getPageMode());

        FileUtil.writeFile(getOutputPath(), output);
    }

}
