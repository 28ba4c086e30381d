package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Processes markup files
 */
public class MarkupDirectiveProcessor extends BaseDirectiveParser {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Output modes
     */
    public enum Mode {
        /**
         * Add requires to markup document
         **/
        Compile,
        /**
         * Gather require information for manifest
         */
        Manifest,
        /**
         * Microloader mode. Markup documents will use the dynamic loader and require everything in the app content document.
         */
        Microload
    }

    /**
     * Creates a new MarkupDirectiveProcessor instance.
     */
    public MarkupDirectiveProcessor() {

    }

    /**
     * Creates a processor that, with gatherOnly, only reads an app page: the script and stylesheet
     * tags of its x-compile block and of x-bootstrap blocks (marked as bootstrap) are collected as
     * resources, the markup before and after the block is kept (getStartingMarkup,
     * getEndingMarkup), and nothing is written in place of the block.
     */
    public MarkupDirectiveProcessor(boolean gatherOnly) {
        _mode = gatherOnly ? Mode.Manifest : Mode.Compile;
    }

    private Mode _mode = Mode.Compile;

    /**
     * Lines inside a bootstrap block are dropped, lines inside a compile block are buffered, and
     * all other lines pass through.
     */
    private boolean _isBootstrap = false;
    private boolean _isCompileBlock = false;
    private StringBuilder _outbuffer = new StringBuilder();
    private StringBuilder _compileBuffer = new StringBuilder();
    private boolean _blockSeen = false;
    private StringBuilder _startingMarkup = new StringBuilder();
    private StringBuilder _endingMarkup = new StringBuilder();
    private StringBuilder _blockMarkup = new StringBuilder();
 

    /**
     * Stays true once any bootstrap block has been seen. _isBootstrap is cleared when the block
     * ends.
     */
    public boolean getBoostrapDetected() {
        return _bootstrapDetected;
    }

    /**
     * Written as the last script tag after each compile block.
     */
    private String _classesFileName = "all-classes.js";
    /**
     * Sets the file name for the classes file
     * @param name Name to use
     */
    public void setClassesFileName(String name) {
        _classesFileName = name;
    }

    /**
     * Gets the name of the classes file
     * @return Classes file name
     */
    public String getClassesFileName() {
        return _classesFileName;
    }

    private boolean _bootstrapDetected = false;

    private List<String> _scriptsToAdd = new ArrayList<String>();
    private List<String> _stylesheetsToAdd = new ArrayList<String>();

    public static class JsResource {
        public String name;
        public String path;
        public String data;
        public String absolutePath;
    }

    /**
     * A resource of a page: a script or stylesheet file (name) or an inline script (data).
     */
    public static class PageResource extends JsResource {
        public boolean isBootstrap;
        public boolean isMicroload;
        private boolean _javascript = true;

        public boolean isJavascript() {
            return _javascript;
        }
    }

    public  List<PageResource> _resources = new ArrayList<PageResource>();
    public List<PageResource> getResources() {
        return _resources;
    }

    public void addScript(String scriptPath) {
        _scriptsToAdd.add(scriptPath);
    }

    public void addStylesheet(String stylesheet) {
        _stylesheetsToAdd.add(stylesheet);
    }


    @Override
    protected BaseDirective parseDirective(String line) {
        if(_logger.isTraceEnabled()) {
            _logger.trace("checking '{}' for directives",line);
        }
        return MarkupDirective.parse(line);
    }

    /**
     * Content seen before the directive is flushed first, so it stays ahead of anything the block
     * writes.
     */
    @Override
    protected void onBeginDirective(BaseDirective directive,Reader reader,Writer writer) {
        // Flush the current data buffer
        flushStringBuilder(_outbuffer, writer);

        String name = directive.getName();
        if("x-compile".equals(name)) {
            _blockSeen = true;
            _isCompileBlock = true;
        }
        else if("x-bootstrap".equals(name)) {
            _blockSeen = true;
            _bootstrapDetected = true;
            if(_mode == Mode.Manifest) {
                collectPageResources(false);
            }
            _isBootstrap = true;
        }
    }

    /**
     * Numbers inline scripts across every compile block in this instance: embedded-script-tag-1,
     * -2, and so on.
     */
    private int _embeddedScripTags = 0;

    @Override
    protected void onEndDirective(BaseDirective directive,Reader reader,Writer writer) {
        String name = directive.getName();

        if("x-compile".equals(name) && _mode == Mode.Manifest) {
            collectPageResources(_isBootstrap);
            _isCompileBlock = false;
        }
        else if("x-compile".equals(name)) {
            _isCompileBlock = false;

            // DOTALL lets a script body span lines. The lazy groups stop each match at the first
            // closing tag.
            Pattern tagRe = RegexUtil.getInstance().get(
                    "<script(.*?)>(.*?)<\\/script>",
                    Pattern.DOTALL);

            // Only a double-quoted src attribute is found.
            Pattern srcRe = RegexUtil.getInstance().get(
                    "src=\"(.*?)\"");

            String data = _compileBuffer.toString();
            _compileBuffer.setLength(0);

            /*
             * Find all the script tags and output the source files
             * referenced in the tags in addition to the code contents
             * themselves (if any.)
             */
            Matcher tagMatcher = tagRe.matcher(data);
            while(tagMatcher.find()) {
                String attributes = tagMatcher.group(1);
                String srcData = tagMatcher.group(2);

                Matcher srcMatcher = srcRe.matcher(attributes);
                // One tag can yield two resources: its src file and its inline body.
                if(srcMatcher.find()) {
                    String src = srcMatcher.group(1);
                    PageResource res = new PageResource();
                    res.name = src;
                    _resources.add(res);
                }

                if(!StringUtil.isNullOrEmpty(srcData.trim())) {
                    String jsid = "embedded-script-tag-"+(++_embeddedScripTags);
                    PageResource res = new PageResource();
                    res.name = jsid;
                    res.data = StringUtil.normalizeLineEndings(srcData);
                    _resources.add(res);
                }
            }

            // Output the additional references
            for(String str :_stylesheetsToAdd) {
                writeData(StringUtil.formatString("<link rel=\"stylesheet\" href=\"%s\"/>\n",str),writer);
            }

            for(String str :_scriptsToAdd) {
                writeData(StringUtil.formatString("<script type=\"text/javascript\" src=\"%s\"></script>\n",str),writer);
            }

            // The classes file tag is written after the added stylesheets and scripts.
            writeData(StringUtil.formatString("<script type=\"text/javascript\" src=\"%s\"></script>\n",
                                              _classesFileName),writer);
        }
        else if("x-bootstrap".equals(name)) {
            if(_mode == Mode.Manifest) {
                collectPageResources(true);
            }
            _isBootstrap = false;
        }
    }

    /**
     * Gather-only mode: adds the script and stylesheet tags buffered so far as resources, in page
     * order, and empties the buffer. A script with id="microloader" is marked as the microloader.
     */
    private void collectPageResources(boolean bootstrap) {
        Pattern tagRe = RegexUtil.getInstance().get(
                "<script(.*?)>(.*?)<\\/script>|<link(.*?)>",
                Pattern.DOTALL);
        Pattern srcRe = RegexUtil.getInstance().get("src=\"(.*?)\"");
        Pattern hrefRe = RegexUtil.getInstance().get("href=\"(.*?)\"");
        Pattern microloaderRe = RegexUtil.getInstance().get("id=\"microloader\"");

        Matcher tagMatcher = tagRe.matcher(_compileBuffer.toString());
        while(tagMatcher.find()) {
            String linkAttributes = tagMatcher.group(3);
            if(linkAttributes != null) {
                Matcher hrefMatcher = hrefRe.matcher(linkAttributes);
                if(linkAttributes.contains("stylesheet") && hrefMatcher.find()) {
                    PageResource res = new PageResource();
                    res.name = hrefMatcher.group(1);
                    res.isBootstrap = bootstrap;
                    res._javascript = false;
                    _resources.add(res);
                }
                continue;
            }

            String attributes = tagMatcher.group(1);
            String srcData = tagMatcher.group(2);
            boolean microload = microloaderRe.matcher(attributes).find();
            Matcher srcMatcher = srcRe.matcher(attributes);
            if(srcMatcher.find()) {
                PageResource res = new PageResource();
                res.name = srcMatcher.group(1);
                res.isBootstrap = bootstrap;
                res.isMicroload = microload;
                _resources.add(res);
            }
            if(!StringUtil.isNullOrEmpty(srcData.trim())) {
                PageResource res = new PageResource();
                res.name = "embedded-script-tag-"+(++_embeddedScripTags);
                res.data = StringUtil.normalizeLineEndings(srcData);
                res.isBootstrap = bootstrap;
                res.isMicroload = microload;
                _resources.add(res);
            }
        }
        _compileBuffer.setLength(0);
    }

    /**
     * The page content before the first x-compile or x-bootstrap block (the whole page when it has
     * none).
     */
    public String getStartingMarkup() {
        return _startingMarkup.toString();
    }

    /**
     * The page content after the first block.
     */
    public String getEndingMarkup() {
        return _endingMarkup.toString();
    }

    /**
     * Writes the page as read, less its directive comment lines.
     */
    public void writeOutputContent(Writer out) {
        writeOutputContent(_blockMarkup, out);
    }

    /**
     * Writes the page with the given markup in place of its blocks: the starting markup, the
     * markup, then the ending markup.
     */
    public void writeOutputContent(StringBuilder markup, Writer out) {
        writeData(getStartingMarkup(), out);
        writeData(markup.toString(), out);
        writeData(getEndingMarkup(), out);
    }

    public String getScriptContentAsFile() {
        StringBuilder sb = new StringBuilder();

        for(JsResource res : _resources) {
            if(StringUtil.isNullOrEmpty(res.data)) {
                sb.append(StringUtil.formatString("//@require %s",res.name)).append("\n");
            }
        }

        for(JsResource res : _resources) {
            if(!StringUtil.isNullOrEmpty(res.data)) {
                sb.append(res.data).append("\n");
            }
        }

        return sb.toString();
    }

    @Override
    protected void onContentLine(String line) {
        // Bootstrap takes precedence, so its lines are dropped even inside a compile block.
        if(_isBootstrap && _mode != Mode.Manifest) {
            return;
        }
        else if(_isCompileBlock || _isBootstrap) {
            _compileBuffer.append(line).append("\n");
            _blockMarkup.append(line).append("\n");
        }
        else {
            _outbuffer.append(line).append("\n");
            (_blockSeen ? _endingMarkup : _startingMarkup).append(line).append("\n");
        }
    }

    @Override
    protected void onComplete(Reader reader,Writer writer) {
        // Writes any content left after the last directive.
        flushStringBuilder(_outbuffer,writer);
    }

    private static void writeData(String input,Writer writer) {
        char[] data = input.toCharArray();
        try {
            writer.write(data, 0, data.length);
        }
        catch(Exception e) {
            // Writer failures surface as ExParse.
            throw new ExParse(e).raise();
        }
    }
}
