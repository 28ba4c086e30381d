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
     * Lines inside a bootstrap block are dropped, lines inside a compile block are buffered, and
     * all other lines pass through.
     */
    private boolean _isBootstrap = false;
    private boolean _isCompileBlock = false;
    private StringBuilder _outbuffer = new StringBuilder();
    private StringBuilder _compileBuffer = new StringBuilder();
 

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

    public  List<JsResource> _resources = new ArrayList<JsResource>();
    public List<JsResource> getResources() {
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
            _logger.trace("checking ''{}'' for directives",StringUtil.escapeForLogging(line));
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
            _isCompileBlock = true;
        }
        else if("x-bootstrap".equals(name)) {
            _bootstrapDetected = true;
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

        if("x-compile".equals(name)) {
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
                    JsResource res = new JsResource();
                    res.name = src;
                    _resources.add(res);
                }

                if(!StringUtil.isNullOrEmpty(srcData)) {
                    String jsid = "embedded-script-tag-"+(++_embeddedScripTags);
                    JsResource res = new JsResource();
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
            _isBootstrap = false;
        }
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
        if(_isBootstrap) {
            return;
        }
        else if(_isCompileBlock) {
            _compileBuffer.append(line).append("\n");
        }
        else {
            _outbuffer.append(line).append("\n");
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
