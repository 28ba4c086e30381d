/*
 * Rewrites an HTML page. Lines outside directive blocks pass through, lines inside x-bootstrap
 * blocks are dropped, and lines inside x-compile blocks are held back and searched for script
 * tags. When an x-compile block ends, each script src becomes a JsResource naming a file, and each
 * non-blank inline body becomes a numbered JsResource carrying its code. The block is replaced by
 * script tags for the scripts given to addScript, followed by one tag for the classes file.
 * Resources and counters are never reset, so a reused instance keeps earlier pages' resources.
 */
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

public class MarkupCompileDirectiveProcessor extends BaseDirectiveParser {

    private static final Logger _logger=SenchaLogManager.getLogger();

    private boolean _isBootstrap=false;
    private boolean _isCompileBlock=false;

    private StringBuilder _outbuffer=new StringBuilder();
    private StringBuilder _compileBuffer=new StringBuilder();
    
    private String _classesFileName="all-classes.js";

    private boolean _bootstrapDetected=false;

    private List<String> _scriptsToAdd = new ArrayList<String>();
    
    public boolean getBoostrapDetected(){
        return _bootstrapDetected;
    }
    
    public void setClassesFileName(String name){
        _classesFileName=name;
    }
    
    public String getClassesFileName(){
        return _classesFileName;
    }

    public void addScript(String scriptPath) {
    	_scriptsToAdd.add(scriptPath);
    }
    
    public static class JsResource {
        public String name;
        public String path;
        public String data;
        public String absolutePath;
    }
    
    public List<JsResource> _resources = new ArrayList<JsResource>();
    
    public List<JsResource> getResources() {
    	return _resources;
    }

    protected BaseDirective parseDirective(String line) {
        if(_logger.isTraceEnabled())
            _logger.trace("checking '{}' for directives",
                line);
        return MarkupDirective.parse(line);
    }

    protected void onBeginDirective( BaseDirective directive, Reader reader, Writer writer ) {
        // Pending pass-through text is handed to flushStringBuilder before a block starts, so text
        // ahead of the block is handled before anything the block's end writes; unknown directive
        // names only cause this flush.
        flushStringBuilder(_outbuffer, writer);
        String name = directive.getName();

        if ("x-compile".equals(name)) {
            _isCompileBlock = true;
        } else if ("x-bootstrap".equals(name)) {
            _bootstrapDetected=true;
            _isBootstrap = true;
        }
    }

    /**
     * Counts inline scripts across all x-compile blocks of this instance: two inline scripts in
     * the first block and one in the second get ids 1, 2 and 3.
     */
    private int _embeddedScripTags = 0;
    
    protected void onEndDirective(BaseDirective directive, Reader reader, Writer writer) {
        String name = directive.getName();
        if ("x-compile".equals(name)) {
            _isCompileBlock = false;
            // DOTALL lets script bodies span lines, and the lazy groups pair each opening tag with
            // the nearest closing tag; group 1 holds the attributes and group 2 the body.
            Pattern tagRe = RegexUtil.getInstance().get("<script(.*?)>(.*?)<\\/script>", Pattern.DOTALL);
            Pattern srcRe = RegexUtil.getInstance().get("src=\"(.*?)\"");
            String data = _compileBuffer.toString();
            _compileBuffer.setLength(0);
            
            //for each javascript resource found with in the x-compile block
            Matcher tagMatcher = tagRe.matcher(data);
            while(tagMatcher.find()) {
	            String attributes = tagMatcher.group(1);
	            String srcData = tagMatcher.group(2);
	            
	            //if any there is a src=
	          Matcher srcMatcher = srcRe.matcher(attributes);
	          // Only a double-quoted src is found; a tag with both a src and a non-blank body
	          // yields two resources, one named by the path and one carrying the code.
	          if( srcMatcher.find() ) {
	          	String src = srcMatcher.group(1);
                JsResource res = new JsResource();
	            res.name = src;
                _resources.add(res);
	          }
	          
	          //that actual embedded content within the script
	          if( !StringUtil.isNullOrEmpty(srcData.trim()) ) {

	        	  // assign an id to embedded scripts 
	        	  String jsid = "embedded-script-tag-" + (++_embeddedScripTags);

                  JsResource res = new JsResource();
                  res.name = jsid;
                  res.data = StringUtil.normalizeLineEndings(srcData);

                  _resources.add(res);
                }
            }
            
            // These tags are written at the end of every x-compile block: first the added scripts
            // in the order they were added, then the classes file.
            for (String script : _scriptsToAdd) {
            	writeData(
		        		StringUtil.formatString(
		        				"<script type=\"text/javascript\" src=\"%s\"></script>\n", 
		        				script), 
		        		writer);
            }
            
            // emit script tag for the classes file
            writeData(
        		StringUtil.formatString(
        				"<script type=\"text/javascript\" src=\"%s\"></script>\n", 
        				_classesFileName), 
        		writer);
            
        } else if ("x-bootstrap".equals( name )) {
            _isBootstrap = false;
        }
    }
    
    public String getScriptContentAsFile(){
        StringBuilder sb=new StringBuilder();
        for(JsResource res:_resources){
            if(StringUtil.isNullOrEmpty(res.data))
                sb.append(StringUtil.formatString("//@require %s",res.name)).append("\n");
        }
        for(JsResource res:_resources){
            if(!StringUtil.isNullOrEmpty(res.data))
                sb.append(res.data).append("\n");
        }
        return sb.toString();
        
    }
    
    protected void onContentLine(String line) {
        // Bootstrap content is dropped before the compile check, so it is never buffered even
        // inside an x-compile block.
        if (_isBootstrap)
            return;
    
        if (_isCompileBlock) {
            _compileBuffer.append(line).append("\n");
        } else {
            _outbuffer.append(line).append("\n");
        }
    }
    
    /**
     * Hands over any pass-through text left after the last directive.
     */
    protected void onComplete(Reader reader, Writer writer) {
        flushStringBuilder(_outbuffer, writer);
    }
    
    /**
     * Write failures are rethrown as ExParse, so callers see the same exception type as for other
     * parse errors.
     */
    private static final void writeData(String input,Writer writer) {
        char[] data=input.toCharArray();
        try{
            writer.write(data,0,data.length);
        }catch(Exception e){
            throw new ExParse(e).raise();
        }
           
    }
    
}
