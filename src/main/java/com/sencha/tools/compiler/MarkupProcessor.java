/*
 * Compiles markup pages: each compile call runs a page through a MarkupDirectiveProcessor
 * configured with the shared classes file, scripts and stylesheets. It writes the rewritten markup
 * to the output path and records a CompiledPage in _pages. The page's resources go through
 * extractResources, which spills inline script and style bodies into files under the temp
 * directory and normalises each resource's paths. It also writes a master script holding a //@tag
 * line and a //@require line for every local resource. Scripts, stylesheets and the classes file
 * must be set before compile, because each call reads them when it builds its processor.
 */
package com.sencha.tools.compiler;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.sources.MarkupDirectiveProcessor;
import com.sencha.util.CollectionUtil;
import com.sencha.util.FileUtil;
import com.sencha.util.PathUtil;
import com.sencha.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

public class MarkupProcessor {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Record of one compiled page, filled in by compile; its resources end with the generated
     * master script entry.
     */
    public class CompiledPage {
        public String name;
        public UUID uuid;
        public String originalPath;
        public String outputPath;
        public String tempDir;
        public String tagName;
        public List<MarkupDirectiveProcessor.PageResource> resources = new ArrayList<MarkupDirectiveProcessor.PageResource>();
        public String classesFileName;
        public boolean requiresBootstrap = false;
    }

    /**
     * Every page compiled by this instance, in call order; getPages returns this live list itself.
     */
    private List<CompiledPage> _pages = new ArrayList<CompiledPage>();
    /**
     * Applied to every later compile call; nothing in this class removes entries.
     */
    private List<String> _scriptsToAdd = new ArrayList<String>();
    private List<String> _stylesheetsToAdd = new ArrayList<String>();
    private String _classesFile;

    public MarkupProcessor() {
    }

    public List<CompiledPage> getPages() {
        return this._pages;
    }

    public void setAllClassesFile(String file) {
        this._classesFile = file;
    }

    public void addScript(String scriptPath) {
        this._scriptsToAdd.add(scriptPath);
    }

    public void addStylesheet(String stylesheet) {
        this._stylesheetsToAdd.add(stylesheet);
    }

    public void compile(String inputMarkupFile,String outputMarkupFile,String tempPath,String tagName) {
        MarkupDirectiveProcessor proc = new MarkupDirectiveProcessor();
        if(!StringUtil.isNullOrEmpty(this._classesFile)) {
            proc.setClassesFileName(this._classesFile);
        }
        for(String script : this._scriptsToAdd) {
            proc.addScript(script);
        }
        for(String stylesheet : this._stylesheetsToAdd) {
            proc.addStylesheet(stylesheet);
        }
        // With no tag given, the canonical input path becomes the tag, so every page still gets a
        // "page-" prefixed tag name.
        if(StringUtil.isNullOrEmpty(tagName)) {
            tagName = PathUtil.getCanonicalPath(inputMarkupFile);
        }
        UUID pageId = UUID.randomUUID();
        CompiledPage page = new CompiledPage();
        page.uuid = pageId;
        page.originalPath = PathUtil.getCanonicalPath(inputMarkupFile);
        page.tempDir = tempPath;
        page.tagName = "page-" + tagName;
        // The page is registered before the file is read, so it is already in _pages if reading or
        // parsing throws.
        this._pages.add(page);
        String data = FileUtil.readFile(inputMarkupFile);
        String parsedContent = proc.parse(data);
        File inFile = PathUtil.getCanonicalFile(inputMarkupFile);
        File inDir = inFile.getParentFile();
        File outFile = new File(outputMarkupFile);
        // Read after parse so that any values set while parsing are captured.
        page.classesFileName = proc.getClassesFileName();
        page.requiresBootstrap = proc.getBoostrapDetected();
        String inputPath = PathUtil.getCanonicalPath(inDir);
        // Resources are resolved against the input file's directory but written into the temp
        // path, and the master entry is requested so the page gets its require script.
        List<MarkupDirectiveProcessor.PageResource> resources = extractResources(inputPath,proc.getResources(),tempPath,page.tagName,true);
        for(MarkupDirectiveProcessor.PageResource res : resources) {
            page.resources.add(res);
        }
        _logger.info("writing html file output to {}",outFile.getAbsolutePath());
        FileUtil.writeFile(outFile,parsedContent);
        // outputPath is only filled in once the markup write has returned.
        page.outputPath = outFile.getAbsolutePath();
    }

    /**
     * Same as the full overload but writes no master script; inline bodies are still written to
     * disk.
     */
    public static List<MarkupDirectiveProcessor.PageResource> extractResources(String inputPath,List<MarkupDirectiveProcessor.PageResource> resources,String outputPath,String tagName) {
        return extractResources(inputPath,resources,outputPath,tagName,false);
    }

    @SuppressWarnings({ "SameParameterValue" })
    public static List<MarkupDirectiveProcessor.PageResource> extractResources(String inputPath,List<MarkupDirectiveProcessor.PageResource> resources,String outputPath,String tagName,boolean generateMasterEntry) {
        // The loop sets path and absolutePath on this list's entries, and the master entry is
        // appended to this list rather than to the caller's.
        List<MarkupDirectiveProcessor.PageResource> outResources = CollectionUtil.copy(resources);
        // Incremented only once below, so the master file is always named script-file-1.js.
        int scriptCount = 0;
        StringBuilder newContent = new StringBuilder();
        newContent.append(StringUtil.formatString("//@tag %s",tagName)).append(StringUtil.NewLine);
        for(MarkupDirectiveProcessor.PageResource res : outResources) {
            if(!StringUtil.isNullOrEmpty(res.data)) {
                //inline content is written out to its own file
                String extension = res.isJavascript() ? ".js" : ".css";
                String fileNameTemplate = "%s%s";
                String newFileName = StringUtil.formatString(fileNameTemplate,res.name,extension);
                File newFile = new File(outputPath,newFileName);
                FileUtil.writeFile(newFile,res.data);
                // path is relative to the markup's directory while absolutePath is canonical, so
                // the two differ even for the same file.
                res.path = PathUtil.getRelativePath(inputPath,PathUtil.getCanonicalPath(newFile));
                res.absolutePath = PathUtil.getCanonicalPath(newFile);
            } else {
                // Without inline data the resource is referenced by name, resolved against the
                // markup directory, unless it is remote, where the name itself serves as the
                // absolute path.
                File newFile = new File(inputPath,res.name);
                res.path = res.name;
                if(PathUtil.isRemote(res.path)) {
                    res.absolutePath = res.path;
                } else {
                    res.absolutePath = PathUtil.getCanonicalPath(newFile);
                }
            }
            // A trailing separator is dropped, e.g. "lib/" becomes "lib" where the separator is
            // "/".
            if(res.path.endsWith(File.separator)) { 
                res.path = res.path.substring(0,res.path.length() - File.separator.length());
            }

            //if the path is a relative resource then make it relative to our output dir
            if(!PathUtil.isRemote(res.path)) {
            String masterRelPath = PathUtil.getRelativePath(outputPath,res.absolutePath);
                // Separators are forced to "/" so the require directive reads the same on every
                // platform; remote resources get no require line.
                masterRelPath = PathUtil.convertPathCharsToUnix(masterRelPath);                
                newContent.append(StringUtil.formatString("//@require %s",masterRelPath)).append(StringUtil.NewLine);
            }
        }
        //if we wrote out a js file, we need to add it to the page resources
        if(generateMasterEntry) {
            // The master file sits in outputPath beside the spilled inline files, and both its
            // path fields are absolute, unlike the resource paths set above.
            File scriptFile = new File(outputPath,"script-file-" + (++scriptCount) + ".js");
            MarkupDirectiveProcessor.PageResource pageRes = new MarkupDirectiveProcessor.PageResource();
            pageRes.name = scriptFile.getName();
            pageRes.path = scriptFile.getAbsolutePath();
            pageRes.absolutePath = scriptFile.getAbsolutePath();
            // Its body is the //@tag line followed by one //@require per local resource, e.g.
            // "//@tag page-x" then "//@require inline-0.js".
            pageRes.data = newContent.toString();
            outResources.add(pageRes);
            _logger.debug("writing script output to {}",pageRes.absolutePath);
            FileUtil.writeFile(pageRes.absolutePath,pageRes.data);
        }
        return outResources;
    }
}
