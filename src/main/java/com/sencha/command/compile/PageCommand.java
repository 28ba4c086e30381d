/*
 * Compiles a markup page into an output page plus a concatenated JavaScript file. execute runs
 * MarkupProcessor over the input page into a fresh temp directory, loads the scripts it found into
 * a new classpath scope, and chains each script to the one loaded before it with a file-level
 * require so that their order is kept. It then either registers the first compiled page under the
 * given name for later use, or, with no name, narrows the page scope to what the page's tag needs
 * and reuses the inherited concatenate step to write the classes file. The setters fill the fields
 * that execute reads, so they take effect only when called before it.
 */
package com.sencha.command.compile;

import com.sencha.cli.annotations.Configures;
import com.sencha.cli.annotations.Doc;
import com.sencha.cli.annotations.Required;
import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.CompilerContext;
import com.sencha.tools.compiler.MarkupProcessor;
import com.sencha.tools.compiler.sources.ClassPathScope;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor;
import com.sencha.tools.compiler.sources.Reference;
import com.sencha.tools.compiler.sources.ReferenceType;
import com.sencha.tools.compiler.sources.SourceFile;
import com.sencha.tools.compiler.sources.filters.TagFilter;
import com.sencha.util.StringUtil;
import com.sencha.util.annotations.Alias;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

@Doc("Compiles the content of a page of markup (html, jsp, php, etc)")
public class PageCommand extends ConcatenateCommand {
    private static final Logger _logger = SenchaLogManager.getLogger();

    public PageCommand(CompileCommands compileCommands) {
        super(compileCommands);
    }

    @Doc("sets a reference name for the page")
    public void setName(String name) { _name = name; }

    @Doc("the html page to process")
    public void setInputFile(String filename) { _inputFile = filename; }

    @Required
    @Doc("the output html page")
    public void setOutputPage(String filename) { _outputPage = filename; }

    public String getOutputPage(){
        return _outputPage;
    }

    @Doc("the name of the js file containing the concatenated output")
    public void setClassesFile(String filename) { _allClassesFile = filename; }

    @Alias("all-classes-file")
    public void setOutputFile(String file){
        super.setOutputFile(file);
    }

    @Doc("inject the given script path into the generated markup ahead of the all classes file")
    public void setScripts(String scriptName){
        // Each call appends rather than replaces, so repeating the option injects several scripts
        // in the order given.
        _scriptsToAdd.add(scriptName);
    }

    public void setStylesheets(String stylesheets){
        _stylesheetsToAdd.add(stylesheets);
    }

    public void execute(
        @Configures("output-page") String name
        ){
        try {
            // A non-empty argument overrides any output page set earlier through setOutputPage.
            if(!StringUtil.isNullOrEmpty(name))
                setOutputPage(name);

            // A random UUID name gives each run its own subdirectory, which becomes both the
            // processor's work area and the root of the page scope.
            File temp = new File(getCompileCommands().getTempDir(), UUID.randomUUID().toString());
            temp.mkdir();

            MarkupProcessor compiler = new MarkupProcessor();
            if(!StringUtil.isNullOrEmpty(_allClassesFile))
                compiler.setAllClassesFile(_allClassesFile);

            for(String script : _scriptsToAdd)
                compiler.addScript(script);

            for(String stylesheet : _stylesheetsToAdd)
                compiler.addStylesheet(stylesheet);

            _logger.info("Compiling page {}", _name);
            compiler.compile(_inputFile, getOutputPage(), temp.getAbsolutePath(), _name);

            /***
             * We're going to be processing the compiled pages below
             */
            SourceFile fileWas = null;
            CompilerContext context = getCompileCommands().getContext();
            ClassPathScope curr = context.getCurrentScope();
            // The current scope is captured before the page scope is created and set back
            // afterwards, so curr stays the active scope while references are wired.
            ClassPathScope pageScope = context.createClassPathScope(temp.getAbsolutePath());
            context.setCurrentScope(curr);
            List<MarkupProcessor.CompiledPage> pages = compiler.getPages();

            // fileWas is kept across pages, so the first script of a later page requires the last
            // script of the page before it. With scripts a, b and c, b requires a and c requires
            // b, and only a can get the @core require.
            for(MarkupProcessor.CompiledPage page: pages) {
                for(MarkupDirectiveProcessor.JsResource res : page.resources){
                    if(_logger.isDebugEnabled())
                        _logger.debug("loading file {}", res.absolutePath);
                    SourceFile sf = pageScope.getSourceFile(res.absolutePath);
                    if(sf == null){
                        _logger.error("source file for {} was null", res.absolutePath);
                        // A resource that the page scope cannot resolve aborts the build, and the
                        // outer catch wraps this exception once more.
                        throw new ExBuild("source file was null").raise();
                    }
                    if(fileWas != null){
                        _logger.debug("adding reference from {} to {}", sf.getCanonicalPath(),fileWas.getCanonicalPath());
                        Reference ref = new Reference(fileWas.getCanonicalPath(), ReferenceType.DirectiveRequire, sf);
                        ref.setIsFileReference(true);
                        sf.addReference(ref);
                    }
                    else if(page.requiresBootstrap){
                        sf.addReference(new Reference("@core", ReferenceType.DirectiveRequire, sf));

                    }
                    fileWas = sf;
                }
            }

            // The page scripts now carry new references, so the current scope's sort is dropped
            // and its references are resolved again against the page scope.
            curr.invalidateSort();
            curr.reProcessReferences(pageScope);

            //build the compiled page
            MarkupProcessor.CompiledPage page = compiler.getPages().get(0);

            // Only the first compiled page is used from here on; with no pages at all, get(0)
            // throws and the outer catch turns that into an ExBuild.
            if(!StringUtil.isNullOrEmpty(_name)){
                //we have a name, we add it to the named set
                CompiledPage compPage = new CompiledPage(_name, pageScope, page);
                getCompileCommands().addNamedPage(_name, compPage);
            }
            else{
                _logger.debug("no name specified, compiling page immediately");
                //no name, we need to compile it
                File classesFile = new File(new File(getOutputPage()).getParentFile(), page.classesFileName);
                // The page scope is made current so that the inherited concatenate step reads its
                // files from it.
                getCompileCommands().getContext().setCurrentScope(pageScope);

                //exclude all files and re-enable only the application
                pageScope.excludeAll();
                // Every file is excluded first, then only the files reachable from the page's tag
                // are enabled again, so the classes file holds just what the page depends on.
                _logger.debug("enabling all dependencies for tag '{}'", page.tagName);
                pageScope.enableTransitiveDependencies(new TagFilter(page.tagName));

                super.execute(classesFile.getAbsolutePath());
                getCompileCommands().getContext().setCurrentScope(curr);
            }
        } catch (Exception e) {
            _logger.error("Error executing page compilation {}", e.getMessage());
            // Every failure in this method, including an ExBuild raised above, is logged and
            // rethrown wrapped in a new ExBuild.
            throw new ExBuild(e).raise();
        }
    }

    private String _inputFile;
    private String _allClassesFile;
    private String _name;
    /**
     * Filled by setScripts and setStylesheets and handed to the processor in insertion order.
     */
    private List<String> _scriptsToAdd = new ArrayList<String>();
    private List<String> _stylesheetsToAdd = new ArrayList<String>();
    private String _outputPage;
}
