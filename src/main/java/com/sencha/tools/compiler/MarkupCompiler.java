/*
 * Turns a markup page into processed markup plus a generated script file listing its JavaScript
 * dependencies. Each compile call configures a new directive processor from the classes file and
 * scripts set beforehand, parses the input, writes the output markup, and writes a file of //@tag
 * and //@require lines into the temp directory. Each call appends a CompiledPage, and all calls on
 * one instance share the script-file counter.
 */
package com.sencha.tools.compiler;

import com.sencha.exceptions.ExBuild;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.MarkupCompileDirectiveProcessor;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

public class MarkupCompiler {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Record of one compile call: its paths, generated tag, resolved resources, and what the
     * processor reported about the classes file and bootstrap.
     */
    public class CompiledPage {
        public String name;
        public UUID uuid;
        public String originalPath;
        public String outputPath;
        public String tempDir;
        public String tagName;
        public List<MarkupCompileDirectiveProcessor.JsResource> resources = new ArrayList<>();
        public String classesFileName;
        public boolean requiresBootstrap = false;
    }
    
    private List<CompiledPage> _pages = new ArrayList<>();
    
    private List<String> _scriptsToAdd = new ArrayList<>();
    
    private String _classesFile;
    
    public List<CompiledPage> getPages() {
        return _pages;
    }
    
    public void setAllClassesFile(String file) {
        _classesFile = file;
    }
    
    public void addScript(String scriptPath) {
        _scriptsToAdd.add(scriptPath);
    }
    
    /**
     * Pre-incremented per compile call, so the first script is script-file-1.js; it is never
     * reset, so names stay distinct within one instance.
     */
    private int _pageScriptFiles = 0; 
    
    /**
     * Process the input markup and write it to the output file. Also
     * adds a loader script for the page.
     */
    public void compile(String inputMarkupFile, String outputMarkupFile, String tempPath, String tagName) {
        MarkupCompileDirectiveProcessor proc = new MarkupCompileDirectiveProcessor();
        if (!StringUtil.isNullOrEmpty(_classesFile)) {
            proc.setClassesFileName(_classesFile);
        }
        
        for (String script : _scriptsToAdd) {
            proc.addScript(script);
        }
        
        // With no tag given, the absolute input path becomes the tag, giving for example
        // page-/site/index.html.
        if (StringUtil.isNullOrEmpty(tagName)) {
            tagName = new File(inputMarkupFile).getAbsolutePath();
        }
        
        UUID pageId = UUID.randomUUID();
        CompiledPage page = new CompiledPage();
        page.uuid = pageId;
        page.originalPath = new File(inputMarkupFile).getAbsolutePath();
        page.tempDir = tempPath;
        page.tagName = "page-" + tagName;
        
        // The page is listed before any file is read, so a failing compile still leaves this
        // partly filled entry in getPages.
        _pages.add(page);
        
        try {
            String data = FileUtil.readFile(inputMarkupFile);


            String parsedContent = proc.parse(data);
            List<MarkupCompileDirectiveProcessor.JsResource> resources = proc.getResources();

            File inFile = new File(inputMarkupFile);
            File inDir = inFile.getParentFile();

            File outFile = new File(outputMarkupFile);

            page.classesFileName = proc.getClassesFileName();
            page.requiresBootstrap = proc.getBoostrapDetected();

            StringBuilder newContent = new StringBuilder();
            
            newContent.append(StringUtil.formatString("//@tag %s", page.tagName)).append("\n");
            
            for (MarkupCompileDirectiveProcessor.JsResource res : resources) {
                // Resources with inline data are written to tempPath as name plus .js; others are
                // files beside the input, so app.js for /site/index.html resolves to /site/app.js;
                // either way path is relative to tempPath.
                if (!StringUtil.isNullOrEmpty(res.data)) {                    
                    File newFile = new File(tempPath, res.name + ".js");
                    FileUtil.writeFile(newFile, res.data);

                    res.path = PathUtil.getRelativePath(tempPath, newFile.getCanonicalPath());
                    res.absolutePath = newFile.getAbsolutePath();
                } else {
                    File newFile = new File(inDir, res.name);
                    res.path = PathUtil.getRelativePath(tempPath, newFile.getCanonicalPath()); 
                    res.absolutePath = newFile.getCanonicalPath();
                }
                
                page.resources.add(res);

                // Backslashes become forward slashes, so Windows-style relative paths appear with
                // forward slashes in the //@require line.
                newContent.append(StringUtil.formatString("//@require %s", res.path.replace("\\", "/"))).append("\n");
            }

            _logger.debug("writing html file output to {}", outFile.getAbsolutePath());

            FileUtil.writeFile(outFile, parsedContent);
            
            page.outputPath = outFile.getAbsolutePath();

            // Write the list of required resources.
            File scriptFile = new File(tempPath, "script-file-"+ (++_pageScriptFiles) + ".js");

            _logger.debug("writing script output to {}", scriptFile.getAbsolutePath());

            FileUtil.writeFile(scriptFile, newContent.toString());
        } catch (Exception e) {
            throw new ExBuild(e);
        }        
    }

}
